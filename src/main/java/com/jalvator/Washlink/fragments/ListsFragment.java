/*
 * Shows every list in the shared app content JSON as a row with a title, an optional rounded image
 * and a grey chevron, over a background that Picasso loads and blurs unless the styles turn blur
 * off. onViewCreated turns the "lists" array into ListEntity objects and gives them to
 * ListsArrayAdapter. On a tap it packs the chosen list's id and this screen's menu title into a
 * parameters map and asks TabsActivity to show "ListItem". ListItemFragment reads that map both to
 * choose the list and to navigate back here. This screen's own back button opens "More".
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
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

public class ListsFragment extends Fragment {
    /**
     * Captured on attach and set to null in onDetach. The adapter built in onViewCreated keeps its
     * own copy.
     */
    Context context;
    /**
     * Shared by the adapter and the click listener, which looks up the tapped entry by position.
     * It is cleared before refilling so that a recreated view does not duplicate rows.
     */
    ArrayList<ListEntity> lists = new ArrayList<ListEntity>();

    /**
     * Set before the image load starts, because the Picasso callback writes the background onto
     * it.
     */
    FrameLayout frameLayout;

    // Override the onAttach(Context) Lifecycle Callback...
    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ListsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // Override the deprecated onAttach(Activity) Lifecycle Callback...
    @Override
    public void onAttach (Activity activity) {
        // Both overloads store the same context, so it does not matter which one the platform
        // calls, or whether it calls both.
        super.onAttach(activity);
        Log.i("INFO", "Inside ListsFragment onAttach(Activity)...");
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

        Log.i("INFO", "Inside ListsFragment onCreate...");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ListsFragment onCreateView...");

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_lists, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ListsFragment onViewCreated...");
        // Any JSONException, for example a missing "styles" object or "lists" array, ends the
        // setup here with only a log entry.
        try {

            // Load the Background Image and optionally blur it...
            String backgroundImageUrl = AppManager.getInstance().appContent
                    .getJSONObject("styles")
                    .optString("viewBackgroundImageUrl", null);

            // An off-screen ImageView that serves only as Picasso's target. Its drawable is copied
            // into the container background once loading finishes.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_lists_container);

            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            String viewBackgroundImageBlur = AppManager.getInstance().appContent
                                    .optJSONObject("styles")
                                    .optString("viewBackgroundImageBlur");

                            // An empty flag, meaning the key is absent, counts the same as "Y" and
                            // turns blur on. Any other value leaves the image sharp.
                            if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                                try {
                                    Bitmap largeBitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

                                    // The image is shrunk to a quarter before the blur and
                                    // enlarged four times after it. An 800x1200 image is blurred
                                    // at 200x300 and ends up at 800x1200. Truncation can trim a
                                    // pixel or so from an odd size.
                                    int scaledWidth = (int)((double)largeBitmap.getWidth() * .25);
                                    int scaledHeight = (int)((double)largeBitmap.getHeight() * .25);
                                    Bitmap smallBitmap =  Bitmap.createScaledBitmap(largeBitmap, scaledWidth, scaledHeight, false);

                                    smallBitmap = AppManager.getInstance().blurImage(smallBitmap);

                                    scaledWidth = (int)((double)smallBitmap.getWidth() * 4);
                                    scaledHeight = (int)((double)smallBitmap.getHeight() * 4);

                                    backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(smallBitmap, scaledWidth, scaledHeight, false));

                                    frameLayout.setBackground(backgroundImage.getDrawable());

                                } catch (OutOfMemoryError oome) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                                    // If the bitmap work runs out of memory, the container still
                                    // gets a background: the drawable the view holds at that
                                    // point, usually the unblurred image.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }

                            } else {
                                // Blur is turned off, so the downloaded image is used unchanged.
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }

                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            TextView title_text = (TextView)view.findViewById(R.id.top_toolbar_lists_title);
            title_text.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // This back button always leads to the "More" screen, whatever list was shown before.
            ImageView back_button = (ImageView)view.findViewById(R.id.img_lists_back_button);
            back_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    // Play Sound Effect for Button Click...
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // With INCLUDE_BACK_BUTTON false or missing, the button takes up no space (GONE).
            back_button.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            ListView listViewLists = (ListView)view.findViewById(R.id.listview_lists);

            // Empty the List of Lists...
            lists.clear();

            // Every entry becomes one row, in JSON order, so a row's position equals its index in
            // lists.
            JSONArray listArray = AppManager.getInstance().appContent.getJSONArray("lists");
            JSONObject listJSONObject;

            for (int i = 0; i < listArray.length(); i++) {
                listJSONObject = listArray.getJSONObject(i);

                // optString returns an empty string for a missing key, and toString on a String
                // returns the same text.
                lists.add(new ListEntity(listJSONObject.optString("listId").toString(),
                        listJSONObject.optString("title").toString(),
                        listJSONObject.optString("imageUrl").toString()));
            }

            // Create the List Array Adapter with the List of List Entities...
            ListsArrayAdapter listAdapter = new ListsArrayAdapter(context, R.layout.list_row_list_item, lists);

            // Update the List View Adapter with the Lists Array Adapter...
            listViewLists.setAdapter(listAdapter);

            listViewLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // position indexes lists directly because the adapter shows that same
                    // ArrayList, one row per entry.
                    Log.i("INFO", "Selected Item [" + position + "], List ID [" + lists.get(position).getListId() + "], List Title [" +
                            lists.get(position).getTitle() + "], List Image URL [" + lists.get(position).getImageUrl() + "]");

                    // Play Sound Effect for Button Click...
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String title = lists.get(position).getTitle();

                    String listId = lists.get(position).getListId();

                    HashMap<String,Object> parametersMap = new HashMap<String,Object>();

                    // These two keys are exactly the ones ListItemFragment reads. KEY_LIST_ID
                    // selects the list's items, and KEY_MENU_ITEM_TITLE is handed back when that
                    // screen's back button reopens "Lists".
                    parametersMap.put("com.jalvator.Washlink.KEY_LIST_ID", listId);
                    parametersMap.put("com.jalvator.Washlink.KEY_MENU_ITEM_TITLE", getArguments().getString("MENU_ITEM_TITLE"));

                    // Display the List Item Fragment within the TabsActivity...
                    ((TabsActivity) getActivity()).displayFragment("ListItem", title, true, parametersMap);
                }
            });

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach () {

        Log.i("INFO", "Inside ListsFragment onDetach...");

        // Call the Superclass Method onDetach()
        super.onDetach();

        // Release the Context reference...
        context = null;
    }

    /**
     * Each ListEntity becomes a row from the given layout, showing its title, a rounded image when
     * a usable URL exists, and a grey chevron.
     */
    public class ListsArrayAdapter extends ArrayAdapter<ListEntity> {
        private final Context context;
        private final int resourceId;
        private final List<ListEntity> values;

        public ListsArrayAdapter(Context context, int resourceId, List<ListEntity> values) {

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
            ListEntity listEntity = values.get(position);
            String title = listEntity.getTitle();

            String imageUrl = null;

            // An empty string or the literal text "null" counts as no image.
            if (listEntity.getImageUrl() != null && !listEntity.getImageUrl().isEmpty() && !"null".equals(listEntity.getImageUrl())) {
                imageUrl = listEntity.getImageUrl();
            }

            // Only a usable URL makes the image visible. Otherwise it is GONE and the title has
            // the row to itself.
            final ImageView listImage = (ImageView) rowView.findViewById(R.id.img_list_icon);

            if (imageUrl != null) {
                listImage.setVisibility(View.VISIBLE);
                listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // A 5 dp corner radius with oval off gives rounded-rectangle thumbnails.
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();

                Picasso.with(this.context)
                        .load(imageUrl)
                        .transform(transformation)
                        .into(listImage);

            } else {
                listImage.setVisibility(View.GONE);
            }

            TextView menuItemTitleText = (TextView) rowView.findViewById(R.id.text_list_title);
            menuItemTitleText.setText(title);

            ImageView chevron = (ImageView)rowView.findViewById(R.id.img_list_chevron);
            // The chevron is tinted a mid grey, RGB 160,160,160.
            chevron.setColorFilter(
                    Color.rgb(160, 160, 160));

            // Add a Global Layout Listener for the Loaded Image to adjust Layout based on size...
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Check Image Visibility
                    if (listImage.getVisibility() == View.VISIBLE) {

                        // Width and height both come from the row width, so the thumbnail is
                        // square. A 720 px row gives 180x180.
                        int width = (int)((double)rowView.getWidth() * .25);
                        int height = (int)((double)rowView.getWidth() * .25);

                        Log.i("INFO", "Setting Image Dimensions... Width [" + width + "], Height [" + height + "]... Parent Width [" +
                                rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        listImage.getLayoutParams().width = width;
                        listImage.getLayoutParams().height = height;
                    }

                    // Remove the Global Layout Listener so it is not repeatedly Called
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one list's id, title and image URL as read from the JSON. ListsFragment's click
     * listener uses listId and title to open the matching ListItem screen.
     */
    public class ListEntity {
        private String listId;
        private String title;
        private String imageUrl;

        public ListEntity(String listId, String title, String imageUrl) {

            Log.i("INFO", "Creating List Entity... List ID [" + listId + "], Title [" + title + "], Image URL [" + imageUrl + "]");

            this.listId = listId;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getListId() {

            return listId;
        }

        public String getTitle() {

            return title;
        }

        public String getImageUrl() {

            return imageUrl;
        }
    }
}
