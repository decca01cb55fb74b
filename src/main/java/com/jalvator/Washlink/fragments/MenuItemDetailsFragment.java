/*
 * Shows one menu item, found in the shared app content by category id and item id, and lets the
 * user choose option values and add the item to the basket. onViewCreated reads the argument map
 * and deserializes any option values already chosen. It then finds the item JSON, fills the views
 * and builds one row per option group with getOptionRow. Tapping a row writes the option id, the
 * current selections and the typed comments into the argument map before opening MenuItemOptions,
 * so the screen can be rebuilt from that map later. Add to Basket turns the item and its
 * selections into an entry on AppManager's shared cart, and both it and Back return to MenuItems
 * through displayMenuItems.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.MenuItemOptionValue;
import com.jalvator.Washlink.utilities.ShoppingCartItem;
import com.jalvator.Washlink.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One menu item of a category: its picture, name, description and price, its option groups (each
 * opens MenuItemOptions, which comes back here with the chosen values), a comments field and Add to
 * Basket.
 */
public class MenuItemDetailsFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach; getOptionRow inflates rows with it, so rows can only
     * be built while the fragment is attached.
     */
    Context context;
    /**
     * The argument map, kept as a field because the option rows add the option id, selections and
     * comments to it before handing it on, and displayMenuItems reads the category title back from
     * it.
     */
    HashMap<String, String> bundleParametersMap;
    String sSelectedMenuCategoryId = null;
    String sSelectedMenuItemId = null;
    /**
     * Starts as an empty object, so if no item matches the ids every lookup falls back to its
     * default: an empty title and description, a price of "0.00", and no option rows.
     */
    JSONObject menuItemJSONObject = new JSONObject();
    /**
     * Every chosen value of every option group of this item; each row shows only the values whose
     * option id matches its own group.
     */
    ArrayList<MenuItemOptionValue> selectedMenuItemOptionValues = new ArrayList<>();
    /**
     * Kept as a field so the option rows and addToBasket read the text at tap time, not when the
     * view was built.
     */
    EditText commentsEditText;

    public MenuItemDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Both onAttach overloads route to onAttachToContext, so context is set whichever one the
     * platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MenuItemDetailsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MenuItemDetailsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MenuItemDetailsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemDetailsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_menu_item_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MenuItemDetailsFragment onViewCreated...");

        // Opened by MenuItems (category id, item id, MenuItems' title) and by MenuItemOptions on
        // Save/Cancel (the same map, plus the option id and the serialized option values).
        bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        sSelectedMenuCategoryId = bundleParametersMap.get("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID");
        sSelectedMenuItemId = bundleParametersMap.get("com.jalvator.Washlink.KEY_MENU_ITEM_ID");
        String sSerializedMenuItemOptionValues = bundleParametersMap.get("com.jalvator.Washlink.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES");
        // An absent key is passed as an empty string, so deserializeMenuItemOptionValues never
        // receives null.
        selectedMenuItemOptionValues = AppManager.getInstance().deserializeMenuItemOptionValues(
                sSerializedMenuItemOptionValues != null ? sSerializedMenuItemOptionValues : "");

        // The item, from the same app content path MenuItems lists: menu[categoryId].menuItems[itemId]
        JSONArray menuCategoriesJSONArray = AppManager.getInstance().appContent.optJSONArray("menu");
        // The null check in the loop condition makes a missing "menu" array skip the search
        // entirely.
        for (int i = 0; menuCategoriesJSONArray != null && i < menuCategoriesJSONArray.length(); i++) {
            JSONObject menuCategoryJSONObject = menuCategoriesJSONArray.optJSONObject(i);
            // Neither loop breaks, so if two items in the category share an itemId the later one
            // is used; with no match menuItemJSONObject stays empty.
            if (menuCategoryJSONObject.optString("categoryId").equals(sSelectedMenuCategoryId)) {
                JSONArray menuItemsJSONArray = menuCategoryJSONObject.optJSONArray("menuItems");
                for (int j = 0; menuItemsJSONArray != null && j < menuItemsJSONArray.length(); j++) {
                    if (menuItemsJSONArray.optJSONObject(j).optString("itemId").equals(sSelectedMenuItemId)) {
                        menuItemJSONObject = menuItemsJSONArray.optJSONObject(j);
                    }
                }
            }
        }

        TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_menu_item_details_title);
        // The toolbar reads MENU_ITEM_TITLE as a separate Bundle string, not as an entry of the
        // parameter map.
        titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

        ImageView backButton = (ImageView) view.findViewById(R.id.img_menu_item_details_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                displayMenuItems();
            }
        });
        // Hidden without taking space unless the caller set INCLUDE_BACK_BUTTON; a missing flag
        // reads as false.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        // optString gives the text "null" for a JSON null, which is treated as no image (as MenuItems does).
        String imageUrl = menuItemJSONObject.optString("imageUrl");
        ImageView itemImageView = (ImageView) view.findViewById(R.id.img_menu_item_details_image);
        if (!imageUrl.isEmpty() && !"null".equals(imageUrl)) {
            Picasso.with(view.getContext()).load(imageUrl).into(itemImageView);
        } else {
            itemImageView.setVisibility(View.GONE);
        }

        TextView itemTitleTextView = (TextView) view.findViewById(R.id.text_menu_item_details_title);
        itemTitleTextView.setText(menuItemJSONObject.optString("title"));

        String description = menuItemJSONObject.optString("description");
        TextView descriptionTextView = (TextView) view.findViewById(R.id.text_menu_item_details_description);
        descriptionTextView.setText(description);
        // An empty description collapses its view instead of leaving a blank gap.
        descriptionTextView.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);

        TextView priceTextView = (TextView) view.findViewById(R.id.text_menu_item_details_price);
        // The price text is shown as given, without number formatting: "4.50" with a symbol such
        // as "$" reads "$4.50", and a missing price shows the symbol followed by "0.00".
        priceTextView.setText(AppManager.getInstance().getCurrencySymbol() + menuItemJSONObject.optString("price", "0.00"));

        commentsEditText = (EditText) view.findViewById(R.id.edit_text_menu_item_details_comments);
        // Present when the map comes back from MenuItemOptions, because getOptionRow stored the
        // typed text before leaving this screen.
        String comments = bundleParametersMap.get("com.jalvator.Washlink.KEY_MENU_ITEM_COMMENTS");
        if (comments != null) {
            commentsEditText.setText(comments);
        }

        // One row per option group of the item: the item's "options" entries are option ids (or
        // objects with an optionId) of the content's menuOptions[].
        LinearLayout optionsContainer = (LinearLayout) view.findViewById(R.id.container_menu_item_details_options);
        JSONArray itemOptionsJSONArray = menuItemJSONObject.optJSONArray("options");
        JSONArray menuOptionsJSONArray = AppManager.getInstance().appContent.optJSONArray("menuOptions");
        // A missing options array on the item or a missing menuOptions array in the content builds
        // no rows.
        for (int i = 0; itemOptionsJSONArray != null && menuOptionsJSONArray != null && i < itemOptionsJSONArray.length(); i++) {
            // An entry that is a JSON object gives its optionId; any other entry, such as a plain
            // number or string, is read as text.
            String sOptionId = itemOptionsJSONArray.optJSONObject(i) != null
                    ? itemOptionsJSONArray.optJSONObject(i).optString("optionId")
                    : itemOptionsJSONArray.optString(i);
            // Rows follow the order of the item's options. Every menuOptions entry with the id
            // adds a row, so a duplicated id shows the group twice, and an id with no match adds
            // nothing.
            for (int j = 0; j < menuOptionsJSONArray.length(); j++) {
                JSONObject menuOptionJSONObject = menuOptionsJSONArray.optJSONObject(j);
                if (menuOptionJSONObject.optString("optionId").equals(sOptionId)) {
                    optionsContainer.addView(getOptionRow(menuOptionJSONObject, optionsContainer));
                }
            }
        }

        Button addToBasketButton = (Button) view.findViewById(R.id.button_menu_item_details_add_to_basket);
        addToBasketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ADD TO BASKET");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                addToBasket();
            }
        });
        // The basket is only offered (by Menu and MenuItems) when a Stripe publishable key is configured.
        addToBasketButton.setVisibility(!AppManager.getInstance().getStripePublishableKey().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MenuItemDetailsFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Builds one option group row: its title, the chosen value titles joined by commas, and a
     * click handler that opens MenuItemOptions for that group.
     */
    private View getOptionRow(JSONObject menuOptionJSONObject, ViewGroup parent) {
        final String sOptionId = menuOptionJSONObject.optString("optionId");
        final String sOptionTitle = menuOptionJSONObject.optString("title");

        // Inflated with attachToRoot false; the caller adds the returned view to the container
        // itself.
        View rowView = LayoutInflater.from(context).inflate(R.layout.list_row_menu_item_details_option, parent, false);

        TextView optionTitleTextView = (TextView) rowView.findViewById(R.id.text_menu_item_details_option_title);
        optionTitleTextView.setText(sOptionTitle);

        // The values chosen for this group, e.g. "Large, Extra Cheese"
        ArrayList<String> selectedTitles = new ArrayList<>();
        for (MenuItemOptionValue selectedMenuItemOptionValue : selectedMenuItemOptionValues) {
            if (selectedMenuItemOptionValue.getOptionId().equals(sOptionId)) {
                selectedTitles.add(selectedMenuItemOptionValue.getTitle());
            }
        }
        TextView optionValuesTextView = (TextView) rowView.findViewById(R.id.text_menu_item_details_option_values);
        // With no value chosen for this group the row reads "Select".
        optionValuesTextView.setText(selectedTitles.isEmpty() ? "Select" : TextUtils.join(", ", selectedTitles));

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed OPTION [" + sOptionId + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The keys MenuItemOptions reads; it hands this map back on Save and Cancel.
                bundleParametersMap.put("com.jalvator.Washlink.KEY_MENU_ITEM_OPTION_ID", sOptionId);
                // The selections of all groups are serialized here, not only this group's.
                bundleParametersMap.put("com.jalvator.Washlink.KEY_SERIALIZED_MENU_ITEM_OPTION_VALUES",
                        AppManager.getInstance().serializeMenuItemOptionValues(selectedMenuItemOptionValues));
                // The typed comments go into the map because leaving the screen discards the
                // EditText; onViewCreated writes them back from the map.
                bundleParametersMap.put("com.jalvator.Washlink.KEY_MENU_ITEM_COMMENTS", commentsEditText.getText().toString());
                ((TabsActivity) getActivity()).displayFragment("MenuItemOptions", sOptionTitle, true, bundleParametersMap);
            }
        });
        return rowView;
    }

    private void addToBasket() {
        // Each chosen value keeps only its title and price in the cart entry; its option id is not
        // carried over.
        ArrayList<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = new ArrayList<>();
        for (MenuItemOptionValue selectedMenuItemOptionValue : selectedMenuItemOptionValues) {
            shoppingCartItemOptionValues.add(new ShoppingCartItemOptionValue(selectedMenuItemOptionValue.getTitle(), selectedMenuItemOptionValue.getPrice()));
        }

        // Each addition is its own line of quantity 1, as the basket's own "+" button does.
        ShoppingCartItem shoppingCartItem = new ShoppingCartItem(
                menuItemJSONObject.optString("imageUrl"),
                menuItemJSONObject.optString("title"),
                menuItemJSONObject.optString("description"),
                menuItemJSONObject.optString("price", "0.00"),
                commentsEditText.getText().toString(),
                shoppingCartItemOptionValues);
        // The cart is AppManager's shared list, so the new entry outlives this fragment once it is
        // replaced.
        AppManager.getInstance().shoppingCartItems.add(shoppingCartItem);
        Log.i("INFO", "Added [" + shoppingCartItem.getTitle() + "] to Basket... Basket Items [" + AppManager.getInstance().shoppingCartItems.size() + "]");

        // After adding, the user goes back to the category list, just as with Back.
        displayMenuItems();
    }

    /**
     * Back to the item's category, with MenuItems' own title (which it passed as KEY_MENU_ITEM_TITLE).
     */
    private void displayMenuItems() {
        // A fresh map holding only the category id, so the option selections and comments in
        // bundleParametersMap are not carried back to MenuItems.
        HashMap<String, String> menuItemsMap = new HashMap<>();
        menuItemsMap.put("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID", sSelectedMenuCategoryId);
        ((TabsActivity) getActivity()).displayFragment("MenuItems",
                bundleParametersMap.get("com.jalvator.Washlink.KEY_MENU_ITEM_TITLE"), true, menuItemsMap);
    }
}
