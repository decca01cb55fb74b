/*
 * Shows a list of documents read from the shared app content JSON, with an optional blurred
 * background image and a toolbar whose back button returns to the "More" screen. onAttach stores
 * the host context, onViewCreated hands it to the row adapter, and onDetach clears it.
 * onViewCreated starts an asynchronous Picasso load for the background, fills documentsList from
 * the "documents" array, and binds that list through DocumentArrayAdapter. Tapping a row asks
 * TabsActivity to show a "Document" fragment, passing the PDF URL along with this screen's title
 * and back-button flag. The fragment's arguments must carry "MENU_ITEM_TITLE" and
 * "INCLUDE_BACK_BUTTON".
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsFragment extends Fragment {

    Context context;
    FrameLayout frameLayout;
    /**
     * The adapter and the row click listener share this list, so a click position indexes the same
     * entries that were drawn on screen.
     */
    ArrayList<Document> documentsList = new ArrayList<>();

    /**
     * Both attach overloads route into onAttachToContext, so context is set whichever one the
     * platform invokes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside DocumentsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside DocumentsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside DocumentsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO","Inside DocumentsFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_documents, container, false);
        return view;
    }

    /*
     * Every time a fragment is created, this method gets called so the object
     * variables for the layout can be set and any UI initialization can be done here
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside DocumentsFragment onViewCreated...");

        /*
         * Try to display the background image
         */

        try {

            JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
            // If "styles" or its "viewBackgroundImageUrl" key is absent, the URL is empty and the
            // Picasso load below is skipped entirely.
            String backgroundImageUrl = styles != null ? styles.optString("viewBackgroundImageUrl") : "";

            /*
             * Get a reference to the FrameLayout object
             */
            final ImageView backgroundImage = new ImageView(view.getContext());
            // Kept in a field because the Picasso callback reads it later, after this method has
            // returned.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_documents_container);

            /*
             * Use Picasso to download the image to the ImageView (backgroundImage)
             * and include a Callback variable implemented to detect when the
             * image has been successfully loaded and then insert the ImageView
             * image into the layout background
             */
            if (!backgroundImageUrl.isEmpty())
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        // The ImageView is never added to the layout; it only receives the
                        // downloaded image so its drawable can become the FrameLayout background.
                        @Override
                        public void onSuccess() {

                            Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // Blurring is the default: an empty or missing flag, or "Y", blurs the
                            // image, while any other value such as "N" uses the image as
                            // downloaded.
                            String background_image_blur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            if(background_image_blur.isEmpty() || (!background_image_blur.isEmpty() && background_image_blur.equals("Y"))) {

                                try {

                                    /*
                                     * Shrink the image to a quarter of its size before the blur
                                     * is applied, then scale it back up
                                     */
                                    Drawable drawable = backgroundImage.getDrawable();
                                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                    // Integer truncation can lose a few pixels: a 1001x801 image
                                    // becomes 250x200 here and 1000x800 after scaling back up, so
                                    // the blur works on one sixteenth of the pixels.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                    bitmap = AppManager.getInstance().blurImage(bitmap);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                                    backgroundImage.setImageBitmap(bitmap);

                                    frameLayout.setBackground(backgroundImage.getDrawable());

                                } catch (java.lang.OutOfMemoryError e) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                    // Falls back to the drawable the ImageView still holds, which
                                    // is the unblurred download unless the error came after
                                    // setImageBitmap.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            // On failure no background is set, so the layout keeps whatever
                            // background it already has.
                            Log.i("INFO","Failed to Load Background Image with Picasso...");
                        }
                    });

            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_documents_title);
            // getArguments() is used without a null check, so the fragment must be created with an
            // arguments bundle.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView toolbarBackButton = (ImageView)view.findViewById(R.id.img_documents_back_button);
            toolbarBackButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Going back always asks TabsActivity for the "More" fragment rather than
                    // popping a back stack.
                    Log.i("INFO",  "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // getBoolean returns false for a missing key, so the back button is hidden unless the
            // caller asks for it.
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            toolbarBackButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);

            ListView documentListView = (ListView) view.findViewById(R.id.listview_documents);

            // Clearing first keeps a recreated view from appending a second copy of every
            // document.
            documentsList.clear();

            // getJSONArray throws if "documents" is missing; the catch below then skips the list
            // setup, but the title, back button and background load are already in place.
            JSONArray documentsArray = AppManager.getInstance().appContent.getJSONArray("documents");

            for(int i=0; i < documentsArray.length(); i++) {

                // optString yields an empty string for a missing field, so an entry without
                // "pdfUrl" is still listed, with an empty URL.
                JSONObject documentObj = documentsArray.getJSONObject(i);

                documentsList.add(new DocumentsFragment.Document(
                        documentObj.optString("documentTitle").toString(),
                        documentObj.optString("pdfUrl").toString()));
            }

            /*
             * Initiate the ArrayAdapter to provide value mapping to ListView
             */
            ArrayAdapter<Document> adapter = new DocumentArrayAdapter(context, R.layout.list_row_document_item, documentsList);
            // The adapter wraps documentsList itself, so the list and the adapter have to change
            // together.
            documentListView.setAdapter(adapter);

            documentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Log.i("INFO",
                            "Selected Item [" + position + "]" +
                            ", Document Title [" + documentsList.get(position).getDocumentTitle() + "]" +
                            ", PDF URL [" + documentsList.get(position).getPdfUrl() + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String title = documentsList.get(position).getDocumentTitle();
                    String pdf_url = documentsList.get(position).getPdfUrl();

                    HashMap<String,String> filterMap = new HashMap<String, String>();
                    // These previous-screen values are passed along, presumably so the opened
                    // document can return here with the same title and back-button setting.
                    filterMap.put("com.jalvator.Washlink.KEY_PREVIOUS_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));
                    // The map holds only strings, so the boolean travels as "Y" or "N".
                    filterMap.put("com.jalvator.Washlink.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", getArguments().getBoolean("INCLUDE_BACK_BUTTON")?"Y":"N");
                    filterMap.put("com.jalvator.Washlink.KEY_PDF_URL", pdf_url);
                    ((TabsActivity)getActivity()).displayFragment("Document", title, true, filterMap);
                }

            });

        } catch (JSONException e) {
            // Any JSONException stops the remaining setup at the point where it was thrown.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside DocumentsFragment onDetach...");
        super.onDetach();
        // Only the fragment's reference is cleared; an adapter created earlier keeps its own
        // context.
        this.context = null;
    }

    /**
     * Builds each row from resourceId, showing the document title, a grey chevron and an icon that
     * is resized once the row's width is known.
     */
    public class DocumentArrayAdapter extends ArrayAdapter<Document> {
        private final Context context;
        private final int resourceId;
        private final List<Document> values;

        public DocumentArrayAdapter(Context context, int resourceId, List<Document> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Uses the context captured at construction, which is the fragment's context from when
            // the view was created.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call to getView.
            final View rowView = inflater.inflate(resourceId, parent, false);
            final Document document = values.get(position);
            TextView nameLabel = (TextView) rowView.findViewById(R.id.text_document_title);
            nameLabel.setText(document.getDocumentTitle());
            ImageView documentChevron = (ImageView) rowView.findViewById(R.id.img_document_chevron);
            // Tints the chevron a fixed mid grey (160, 160, 160) whatever colour the image has.
            documentChevron.setColorFilter(Color.rgb(160, 160, 160));

            final ImageView documentIcon = (ImageView) rowView.findViewById(R.id.img_document_icon);
            documentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Row width is zero until layout has run, so sizing waits for the first global layout
            // pass.
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(documentIcon.getVisibility() == View.VISIBLE) {
                        // The icon becomes a square 8% of the row width on each side; a 1080-pixel
                        // row gives 1080 * 0.08 = 86.4, truncated to 86 by 86.
                        int image_width = (int) ((double) rowView.getWidth() * 0.08);
                        int image_height = (int) ((double) rowView.getWidth() * 0.08);
                        Log.i("INFO", "Setting Image Dimensions... Width [" + image_width + "], Height [" + image_height + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        documentIcon.getLayoutParams().width = image_width;
                        documentIcon.getLayoutParams().height = image_height;
                    }
                    // Removing the listener makes the resize run only once per row instead of on
                    // every later layout pass.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;

        }
    }

    /*
     * Class to hold the document title & PDF url
     */
    public class Document {
        /**
         * These defaults are always replaced, because the only constructor assigns both fields.
         */
        private String documentTitle = "";
        private String pdfUrl = "";

        /**
         * The strings are stored as given, so an empty title or URL from the JSON stays empty
         * here.
         */
        public Document(String documentTitle, String pdfUrl) {
            this.documentTitle = documentTitle;
            this.pdfUrl = pdfUrl;
        }
        public String getDocumentTitle() {
            return documentTitle;
        }
        public String getPdfUrl() {
            return pdfUrl;
        }
    }
}
