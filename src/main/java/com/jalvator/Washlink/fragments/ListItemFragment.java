/*
 * Shows the items of one list, picked by id from the shared app content JSON, over a background
 * image that Picasso loads and blurs unless the styles turn blur off. onAttach stores the context
 * and onCreateView inflates the layout. onViewCreated does the real work: it starts the background
 * load, then fills the toolbar title and back button from the fragment arguments. It then finds
 * the list whose listId matches the one in BUNDLE_PARAMETERS_MAP and copies that list's listItems
 * into ListItemEntity objects. ListItemArrayAdapter builds one row per entity, and the back button
 * reopens "Lists" with the menu title carried in the same map.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListItemFragment extends Fragment {
    /**
     * Set when the fragment attaches and cleared in onDetach. It is handed to the row adapter,
     * which keeps its own reference.
     */
    Context context;
    /**
     * Rebuilt from the JSON on every onViewCreated, and cleared first so that a recreated view
     * does not append a second copy of the items.
     */
    ArrayList<ListItemEntity> listItems = new ArrayList<ListItemEntity>();

    /**
     * Assigned in onViewCreated before the image load starts, so the Picasso callback can set the
     * loaded or blurred drawable as its background.
     */
    FrameLayout frameLayout;

    // Override the onAttach(Context) Lifecycle Callback...
    @Override
    public void onAttach (Context context) {
        // Storing the same context twice does no harm, so it does not matter whether one or both
        // onAttach overloads run.
        super.onAttach(context);
        Log.i("INFO", "Inside ListItemFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // Override the deprecated onAttach(Activity) Lifecycle Callback...
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ListItemFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Called when the onAttach Methods have been called...
     * @param context the Context
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ListItemFragment onCreate...");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ListItemFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_list_item, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ListItemFragment onViewCreated...");
        // A JSONException from any getJSONObject or getJSONArray call below stops the rest of this
        // setup and is only logged. Anything set before the failing call stays as it was.
        try {

            // Load the Background Image and optionally blur it...
            String backgroundImageUrl = AppManager.getInstance().appContent
                    .getJSONObject("styles")
                    .optString("viewBackgroundImageUrl", null);

            // This ImageView is never added to the layout. It only serves as a Picasso target,
            // whose drawable is read afterwards and set as the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_list_item_container);

            // The load is asynchronous, so onSuccess usually runs after the list below is already
            // built. On error only a log line is written and the container keeps the background
            // from its layout.
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            String viewBackgroundImageBlur = AppManager.getInstance().appContent
                                    .optJSONObject("styles")
                                    .optString("viewBackgroundImageBlur");

                            // Blur runs when the flag is missing, because optString then gives an
                            // empty string, or when it is exactly "Y". Any other value, such as
                            // "N", uses the image as loaded.
                            if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                                try {
                                    // The drawable Picasso set on success is read as a
                                    // BitmapDrawable to get at the decoded pixels.
                                    Bitmap largeBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

                                    // The image is blurred at quarter size to save work and
                                    // memory, then scaled back up. A 1080x1920 image becomes
                                    // 270x480 for the blur and 1080x1920 again afterwards. The int
                                    // casts truncate, so a width of 1081 becomes 270 and comes
                                    // back as 1080.
                                    int scaledWidth = (int)((double)largeBitmap.getWidth() * .25);
                                    int scaledHeight = (int)((double)largeBitmap.getHeight() * .25);
                                    Bitmap smallBitmap =  Bitmap.createScaledBitmap(largeBitmap, scaledWidth, scaledHeight, false);

                                    smallBitmap = AppManager.getInstance().blurImage(smallBitmap);

                                    scaledWidth = (int)((double)smallBitmap.getWidth() * 4);
                                    scaledHeight = (int)((double)smallBitmap.getHeight() * 4);

                                    backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(smallBitmap, scaledWidth, scaledHeight, false));

                                    // By this point backgroundImage holds the blurred, re-enlarged
                                    // copy, and that copy becomes the container background.
                                    frameLayout.setBackground(backgroundImage.getDrawable());

                                } catch (OutOfMemoryError oome) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                                    // If scaling or blurring runs out of memory, the fallback is
                                    // whatever drawable backgroundImage holds at that moment,
                                    // normally the unblurred original.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }

                            } else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }

                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            TextView title_text = (TextView)view.findViewById(R.id.top_toolbar_list_item_title);
            // The toolbar title comes from the MENU_ITEM_TITLE argument.
            title_text.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Get Parameters Hash Map from the Bundle from the Arguments...
            @SuppressWarnings("unchecked")
            final HashMap<String,Object> parametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            // Back reopens the "Lists" screen. It passes the menu title that ListsFragment put
            // into the parameters map when this list was tapped.
            ImageView back_button = (ImageView)view.findViewById(R.id.img_list_item_back_button);
            back_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    // Play Sound Effect for Button Click...
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("Lists",
                            (String)parametersMap.get("com.jalvator.Washlink.KEY_MENU_ITEM_TITLE"), true, null);
                }
            });

            // getBoolean returns false for an absent key, so the button is GONE unless
            // INCLUDE_BACK_BUTTON is true. GONE also frees its space in the toolbar.
            back_button.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // The id of the list that was tapped in ListsFragment. It is compared as a string with
            // each list's listId.
            String listId = (String)parametersMap.get("com.jalvator.Washlink.KEY_LIST_ID");

            ListView listViewLists = (ListView)view.findViewById(R.id.listview_list_items);

            // Empty the List of List Items...
            listItems.clear();

            JSONArray listArray = AppManager.getInstance().appContent.getJSONArray("lists");
            JSONObject listJSONObject;
            JSONObject listItemJSONObject;

            // A linear scan. The first list with a matching id supplies the items and the break
            // ends the search, so later duplicates are ignored. If no list matches, listItems
            // stays empty and the ListView shows no rows.
            for (int i = 0; i < listArray.length(); i++) {
                listJSONObject = listArray.getJSONObject(i);

                if (listId.equals(listJSONObject.optString("listId"))) {

                    for (int j = 0; j < listJSONObject.getJSONArray("listItems").length(); j++) {
                        listItemJSONObject = listJSONObject.getJSONArray("listItems").getJSONObject(j);

                        // optString turns a missing key into an empty string and a JSON null into
                        // the text "null". The adapter treats both of these cases for the image
                        // URL, and "null" for the description.
                        listItems.add(new ListItemEntity(listItemJSONObject.optString("title"),
                                listItemJSONObject.optString("description"),
                                listItemJSONObject.optString("imageUrl")));
                    }

                    break;
                }
            }

            // Create the List Item Array Adapter with the List of List Item Entities...
            ListItemArrayAdapter listAdapter = new ListItemArrayAdapter(context, R.layout.list_row_list_item_item, listItems);

            // Update the List View Adapter with the List Item Array Adapter...
            listViewLists.setAdapter(listAdapter);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach () {

        Log.i("INFO", "Inside ListItemFragment onDetach...");

        // Call the Superclass Method onDetach()
        super.onDetach();

        // Release the Context reference...
        context = null;
    }

    /**
     * Each row is built from one ListItemEntity by inflating the row layout. A rounded image is
     * loaded when a usable URL exists, and the image or description view is hidden when its value
     * is absent.
     */
    public class ListItemArrayAdapter extends ArrayAdapter<ListItemEntity> {
        private final Context context;
        private final int resourceId;
        private final List<ListItemEntity> values;

        public ListItemArrayAdapter(Context context, int resourceId, List<ListItemEntity> values) {

            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Get a reference to the View based on the specified Resource ID for the Row
            final View rowView = inflater.inflate(resourceId, parent, false);

            // Get the Item's Title...
            ListItemEntity listItemEntity = values.get(position);
            String title = listItemEntity.getTitle();

            String imageUrl = null;

            // The literal text "null" and an empty string are both filtered out, so neither
            // reaches Picasso.
            if (listItemEntity.getImageUrl() != null && !listItemEntity.getImageUrl().isEmpty() && !"null".equals(listItemEntity.getImageUrl())) {
                imageUrl = listItemEntity.getImageUrl();
            }

            String description = null;

            // Only null or the text "null" hides the description. An empty string keeps the view
            // visible with no text in it.
            if (listItemEntity.getDescription() != null && !"null".equals(listItemEntity.getDescription())) {
                description = listItemEntity.getDescription();
            }

            TextView menuItemTitleText = (TextView) rowView.findViewById(R.id.text_list_item_title);
            menuItemTitleText.setText(title);

            final ImageView listItemImage = (ImageView) rowView.findViewById(R.id.img_list_item_icon);

            if (imageUrl != null) {
                listItemImage.setVisibility(View.VISIBLE);
                listItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Corners of 5 dp with oval off, so the thumbnail is a rounded rectangle rather
                // than a circle.
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();

                Picasso.with(this.context)
                        .load(imageUrl)
                        .transform(transformation)
                        .into(listItemImage);

            } else {
                listItemImage.setVisibility(View.GONE);
            }

            TextView menuItemDescriptionText = (TextView) rowView.findViewById(R.id.text_list_item_description);

            if (description != null) {
                menuItemDescriptionText.setVisibility(View.VISIBLE);
                menuItemDescriptionText.setText(description);
            } else {
                menuItemDescriptionText.setVisibility(View.GONE);
            }

            // Add a Global Layout Listener for the Loaded Image to adjust Layout based on size...
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Check Image Visibility
                    if (listItemImage.getVisibility() == View.VISIBLE) {

                        // Both sides are taken from the row width, which makes the image a square
                        // a quarter as wide as the row. For example, a 1080 px row gives a 270x270
                        // image.
                        int width = (int)((double)rowView.getWidth() * .25);
                        int height = (int)((double)rowView.getWidth() * .25);

                        Log.i("INFO", "Setting Image Dimensions... Width [" + width + "], Height [" + height + "]... Parent Width [" +
                                rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        listItemImage.getLayoutParams().width = width;
                        listItemImage.getLayoutParams().height = height;
                    }

                    // Remove the Global Layout Listener so it is not repeatedly Called
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one item's title, description and image URL exactly as read from the JSON, including
     * empty or "null" text. The adapter decides how to show them.
     */
    public class ListItemEntity {
        private String title;
        private String description;
        private String imageUrl;

        public ListItemEntity(String title, String description, String imageUrl) {

            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {

            return title;
        }

        public String getDescription() {

            return description;
        }

        public String getImageUrl() {

            return imageUrl;
        }
    }
}
