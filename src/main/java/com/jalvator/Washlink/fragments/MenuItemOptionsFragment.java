/*
 * Shows the values of one menu option for a chosen menu item, lets the user pick or unpick them,
 * and hands the result back to the item details screen. onViewCreated reads the category, item and
 * option ids and the serialized current selection from the arguments map. It builds the list from
 * the matching "menuOptions" entry of the app content and wires the Cancel and Save controls. Each
 * Add or Remove press in a row built by the inner adapter edits selectedMenuItemOptionValues,
 * enables saving and calls refreshView, which rebuilds the list and the summary. Save serializes
 * the selection back into the same map and asks TabsActivity to show MenuItemDetails, while Cancel
 * passes the map on without writing the selection.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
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
import com.jalvator.Washlink.utilities.MenuItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItemOptionsFragment extends Fragment {

    ListView listView;
    FrameLayout frameLayout;
    TextView optionsSummary;
    Button saveButton;
    /**
     * Set by either onAttach overload and cleared in onDetach; refreshView passes it to each new
     * adapter it creates.
     */
    Context context;

    /**
     * Every value of the one option shown, rebuilt from app content in each onViewCreated; the
     * adapter reads this same list directly.
     */
    ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<>();
    MenuItemOptionValuesArrayAdapter menuItemOptionValuesArrayAdapter;

    /**
     * Starts false, so Save stays disabled until the user presses an Add or Remove control in any
     * row; nothing sets it back to false.
     */
    boolean saveButtonEnabled = false;

    String sSelectedMenuCategoryId = null;
    String sSelectedMenuItemId = null;
    String sSelectedMenuItemOptionId = null;
    /**
     * Copied from the matching option's "multiSelect" field: "Y" allows several values, "N" keeps
     * one, and it stays null when no option id matches, in which case the list is empty and no row
     * reads it.
     */
    String sOptionMultiSelect = null;

    /**
     * Holds selections for the item across all its options, not only the one shown; Add and Remove
     * edit it in place and Save serializes all of it.
     */
    ArrayList<MenuItemOptionValue> selectedMenuItemOptionValues = new ArrayList<>();

    public MenuItemOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MenuItemOptionsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MenuItemOptionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The platform calls one or both onAttach overloads depending on its API level; both route
     * here, so context is set either way.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MenuItemOptionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemOptionsFragment onCreateView...");

        return layoutInflater.inflate(R.layout.fragment_menu_item_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemOptionsFragment onViewCreated...");

        // Set background image using view background image url from app content
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);

        // An off-screen ImageView that only serves as Picasso's target; once loaded, its drawable
        // becomes the container's background.
        final ImageView backgroundImage = new ImageView(view.getContext());

        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_menu_item_options_container);

        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

            @Override
            public void onSuccess() {
                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                // Do background image blur if required (depending on settings in application content objet)
                String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                boolean bRequiresBlur = true;
                // Blur is skipped only when the style value is non-empty and not "Y", so both "Y"
                // and a missing or empty value lead to blurring.
                if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                    bRequiresBlur = false;
                }

                if (bRequiresBlur) {
                    try {
                        Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                        // Blurring a quarter-size copy and scaling it back up by four keeps the
                        // work small; e.g. a 1000x800 image is blurred at 250x200 and returned to
                        // 1000x800, while a 1001-pixel side truncates to 250 and comes back as
                        // 1000.
                        int width = (int) (bitmap.getWidth() * 0.25);
                        int height = (int) (bitmap.getHeight() * 0.25);
                        Bitmap bitmapSmall = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        Bitmap bitmapBlur = AppManager.getInstance().blurImage(bitmapSmall);
                        width = (int) (bitmapBlur.getWidth() * 4.0);
                        height = (int) (bitmapBlur.getHeight() * 4.0);
                        bitmapBlur = Bitmap.createScaledBitmap(bitmapBlur, width, height, false);
                        backgroundImage.setImageBitmap(bitmapBlur);
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    catch (OutOfMemoryError e) {
                        // If memory runs out partway, the ImageView still holds the unblurred
                        // download, because setImageBitmap runs only after every allocation has
                        // succeeded.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                        // Blurring failed, so just show non-blurred image
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                } else {
                    frameLayout.setBackground(backgroundImage.getDrawable());
                }
            }

            @Override
            public void onError() {
                // On failure the container keeps its layout background; the rest of the screen is
                // set up regardless, since the load completes asynchronously.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
        });

        /*
         * Retrieve selected category id, item id and option id from bundle arguments
         */
        final HashMap bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Keys are strings and values are cast to String; this same map is passed back to
        // TabsActivity on Cancel or Save, so the details screen gets its ids again.
        sSelectedMenuCategoryId = (String)bundleParametersMap.get("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID");
        sSelectedMenuItemId = (String)bundleParametersMap.get("com.jalvator.Washlink.KEY_MENU_ITEM_ID");
        sSelectedMenuItemOptionId = (String)bundleParametersMap.get("com.jalvator.Washlink.KEY_MENU_ITEM_OPTION_ID");
        String sSerializedMenuItemOptionValues = (String)bundleParametersMap.get("com.jalvator.Washlink.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES");
        selectedMenuItemOptionValues = AppManager.getInstance().deserializeMenuItemOptionValues(sSerializedMenuItemOptionValues);

        /*
         * Set menuItemOptionValues member variable using values from the Menu Options object in the Application Content
         */
        menuItemOptionValues.clear();
        JSONArray menuOptionsJSONArray = AppManager.getInstance().appContent.optJSONArray("menuOptions");
        // Every entry whose optionId matches adds its values, and the multiSelect flag of the last
        // such entry wins; optString yields "" for absent fields. Each value is tagged with the
        // current category, item and option ids so refreshView can match it against stored
        // selections.
        for (int i = 0; i < menuOptionsJSONArray.length(); i++) {
            JSONObject menuOptionJSONObject = menuOptionsJSONArray.optJSONObject(i);
            String sOptionId = menuOptionJSONObject.optString("optionId");
            if (sOptionId.equals(sSelectedMenuItemOptionId)) {
                sOptionMultiSelect = menuOptionJSONObject.optString("multiSelect");
                JSONArray valuesJSONArray = menuOptionJSONObject.optJSONArray("values");
                for (int j = 0; j < valuesJSONArray.length(); j++) {
                    JSONObject valuesJSONObject = valuesJSONArray.optJSONObject(j);
                    MenuItemOptionValue menuItemOptionValue = new MenuItemOptionValue(
                            sSelectedMenuCategoryId,
                            sSelectedMenuItemId,
                            sSelectedMenuItemOptionId,
                            valuesJSONObject.optString("valueId"),
                            valuesJSONObject.optString("title"),
                            valuesJSONObject.optString("price")
                    );
                    menuItemOptionValues.add(menuItemOptionValue);
                }
            }
        }

        /*
         * Set main Header title using value passed in bundle parameters map
         */
        String sTitle = getArguments().getString("MENU_ITEM_TITLE");
        final TextView headerTitleTextView = (TextView) view.findViewById(R.id.top_toolbar_menu_item_options_title);
        headerTitleTextView.setText(sTitle);

        /*
         * Add listener for Cancel text view
         */
        TextView cancelTextView = (TextView) view.findViewById(R.id.text_menu_item_options_cancel);
        cancelTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL");
                // Returns with the map as it arrived, so changes made here to
                // selectedMenuItemOptionValues are dropped.
                v.playSoundEffect(SoundEffectConstants.CLICK);
                TabsActivity mainActivity = (TabsActivity) MenuItemOptionsFragment.this.getActivity();
                mainActivity.displayFragment("MenuItemDetails", "Item Details", true, bundleParametersMap);
            }
        });

        listView = (ListView) view.findViewById(R.id.listview_menu_item_option_values);

        optionsSummary = (TextView) view.findViewById(R.id.text_menu_item_options_summary);

        saveButton = (Button) view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Overwrites the serialized entry with the whole edited selection, including
                // values of the item's other options carried over from the arguments.
                String sSerializedMenuItemOptionValues = AppManager.getInstance().serializeMenuItemOptionValues(selectedMenuItemOptionValues);
                bundleParametersMap.put("com.jalvator.Washlink.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES", sSerializedMenuItemOptionValues);
                Log.i("INFO", "Pressed SAVE... Serialized Option Values [" + sSerializedMenuItemOptionValues + "]");
                TabsActivity mainActivity = (TabsActivity) MenuItemOptionsFragment.this.getActivity();
                mainActivity.displayFragment("MenuItemDetails", "Item Details", true, bundleParametersMap);
            }
        });

        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside MenuItemOptionsFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside MenuItemOptionsFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MenuItemOptionsFragment onDetach...");
        super.onDetach();
        context = null;
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // The scroll offset is captured before the adapter is replaced and restored after, so
        // rebuilding on each press keeps the list where the user was; top is the first child's
        // offset inside the padding, or 0 when no rows are laid out.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // A fresh adapter over the same menuItemOptionValues list; each row re-reads
        // selectedMenuItemOptionValues to decide its bold text and which control shows.
        menuItemOptionValuesArrayAdapter = new MenuItemOptionValuesArrayAdapter(context, R.layout.list_row_menu_item_option, menuItemOptionValues);
        listView.setAdapter(menuItemOptionValuesArrayAdapter);
        menuItemOptionValuesArrayAdapter.notifyDataSetChanged();

        listView.setSelectionFromTop(index, top);

        /*
         * Set the options summary text using the number of selected values for this option
         */
        int nSummaryCount = 0;
        // Only values carrying the same category, item and option ids count; e.g. two stored
        // values for this option and one for another option give "2 option(s) added".
        for (MenuItemOptionValue selectedMenuItemOptionValue: selectedMenuItemOptionValues) {

            if (selectedMenuItemOptionValue.getCategoryId().equals(sSelectedMenuCategoryId) &&
                    selectedMenuItemOptionValue.getItemId().equals(sSelectedMenuItemId) &&
                    selectedMenuItemOptionValue.getOptionId().equals(sSelectedMenuItemOptionId)) {

                nSummaryCount++;
            }
        }

        String optionsSummaryText = "" + nSummaryCount + " option(s) added";
        optionsSummary.setText(optionsSummaryText);

        // Before Lollipop the one-argument getDrawable is used, and later versions pass a null
        // theme; the disabled background applies until saveButtonEnabled is set.
        Drawable drawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled): AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (saveButtonEnabled) {
            drawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
        }
        saveButton.setEnabled(saveButtonEnabled);
        saveButton.setBackground(drawable);
    }

    private void removeMenuItemOptionValue(MenuItemOptionValue menuItemOptionValueForRemoval) {

        // Removes the first equal entry only; the break leaves the for-each loop right after the
        // removal, so its iterator is never advanced over the changed list.
        for (MenuItemOptionValue selectedMenuItemOptionValue : selectedMenuItemOptionValues) {

            if (menuItemOptionValueForRemoval.equals(selectedMenuItemOptionValue)) {

                selectedMenuItemOptionValues.remove(selectedMenuItemOptionValue);
                break;
            }
        }
    }

    /**
     * Relies on MenuItemOptionValue.equals, the same test removeMenuItemOptionValue uses, so a
     * value shown as added can be removed by that method.
     */
    private boolean isOptionValueAdded(MenuItemOptionValue menuItemOptionValue) {

        for (MenuItemOptionValue selectedMenuItemOptionValue: selectedMenuItemOptionValues) {

            if (menuItemOptionValue.equals(selectedMenuItemOptionValue)) {
                return true;
            }
        }
        return false;
    }

    public class MenuItemOptionValuesArrayAdapter extends ArrayAdapter<MenuItemOptionValue> {

        private final Context context;
        private final int resourceId;
        private final List<MenuItemOptionValue> values;

        public MenuItemOptionValuesArrayAdapter(Context context, int resourceId, List<MenuItemOptionValue> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = layoutInflater.inflate(resourceId, parent, false);

            Typeface typeface = Typeface.SANS_SERIF;
            final MenuItemOptionValue menuItemOptionValue = values.get(position);
            // Passed below as the typeface style, so selected values appear in bold.
            int nOptionValueTypefaceStyle = Typeface.NORMAL;
            // Selection state comes from the live selectedMenuItemOptionValues, so rows reflect
            // every press made since the arguments were read.
            if (isOptionValueAdded(menuItemOptionValue)) {
                nOptionValueTypefaceStyle = Typeface.BOLD;
            }
            // Add shows for unselected values and Remove shows for selected ones.
            int nFlagAddButtonVisibility = View.VISIBLE;
            int nFlagRemoveButtonVisibility = View.GONE;
            if (nOptionValueTypefaceStyle == Typeface.BOLD) {
                nFlagAddButtonVisibility = View.GONE;
                nFlagRemoveButtonVisibility = View.VISIBLE;
            }

            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            TextView textViewOptionValue = (TextView) rowView.findViewById(R.id.text_menu_item_option_title);
            textViewOptionValue.setText(menuItemOptionValue.getTitle());
            textViewOptionValue.setTypeface(typeface, nOptionValueTypefaceStyle);

            TextView textViewOptionPrice = (TextView) rowView.findViewById(R.id.text_menu_item_option_price);
            // The price is the raw "price" string from app content appended to the currency
            // symbol, with no number formatting.
            textViewOptionPrice.setText("" + currencySymbol + menuItemOptionValue.getPrice());

            TextView textViewOptionAdd = (TextView) rowView.findViewById(R.id.text_menu_item_option_add);
            // Any flag other than "Y" labels the control "Select", and the Remove control below
            // likewise reads "Selected".
            textViewOptionAdd.setText(sOptionMultiSelect.equals("Y") ? "Add" : "Select");
            textViewOptionAdd.setVisibility(nFlagAddButtonVisibility);
            textViewOptionAdd.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Log.i("INFO", "Pressed ADD for Option Value [" + menuItemOptionValue.getTitle() + "]");
                    saveButtonEnabled = true;

                    // In single-select mode the value chosen before for this option is replaced;
                    // values stored for the item's other options stay.
                    if (sOptionMultiSelect.equals("N")) {
                        // The match is on option id alone, so stored values with this option id
                        // under another category or item id are removed as well. A flag other than
                        // "Y" or "N" skips this step and appends like multi-select.
                        selectedMenuItemOptionValues.removeIf(value -> value.getOptionId().equals(menuItemOptionValue.getOptionId()));
                    }
                    // No duplicate check here; the Add control is hidden for values already added,
                    // which keeps the same value from being appended twice through the list.
                    selectedMenuItemOptionValues.add(menuItemOptionValue);

                    refreshView();
                }
            });

            TextView textViewOptionRemove = (TextView) rowView.findViewById(R.id.text_menu_item_option_remove);
            textViewOptionRemove.setText(sOptionMultiSelect.equals("Y") ? "Remove" : "Selected");
            textViewOptionRemove.setVisibility(nFlagRemoveButtonVisibility);
            textViewOptionRemove.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Log.i("INFO", "Pressed REMOVE for Option Value [" + menuItemOptionValue.getTitle() + "]");
                    saveButtonEnabled = true;

                    // In single-select mode the control reads "Selected" and pressing it leaves
                    // the selection unchanged, though it still enables Save and refreshes the
                    // view.
                    if (sOptionMultiSelect.equals("Y")) {
                        removeMenuItemOptionValue(menuItemOptionValue);
                    }
                    refreshView();
                }
            });

            return rowView;
        }
    }
}
