/*
 * Shows the menu items of one category, taken from the app content JSON held by AppManager, over a
 * blurred background image, with a back button, a shopping cart badge and a pickup location entry.
 * onAttach stores the host context, which the list adapter needs later. onViewCreated reads the
 * fragment arguments and fills menuItems from the "menu" array. It also sets up click handlers
 * that pass string maps to TabsActivity.displayFragment, so other screens can return here. It ends
 * with refreshView, which reads the two labels that onViewCreated has just looked up.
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
import android.widget.RelativeLayout;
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

public class MenuItemsFragment extends Fragment {
  /** The Context. */
  Context context = null;
  
  /** The Frame Layout. */
  FrameLayout frameLayout;
  
  /**
   * The category id read from the parameters map; each entry of the "menu" array is compared to it
   * by its "categoryId".
   */
  String sSelectedMenuCategoryId = null;
  
  /**
   * The same list backs the adapter and the click handler's position lookups; it is cleared before
   * each refill so a recreated view shows no duplicate rows.
   */
  ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
  
  /**
   * Looked up in onViewCreated and written by refreshView, so it is null until the view exists.
   */
  TextView shoppingCartItemCountLabel;
  
  TextView pickupLocationText;
  
  /**
   * Holds the four strings read with optString for one row; categoryId comes from the item object,
   * not from the enclosing category.
   */
  public class MenuItem {

      private String categoryId;
      private String itemId;
      private String title;    
      private String imageUrl;
      
      public MenuItem(String _categoryId, String _itemId, String _title, String _imageUrl) {
          categoryId = _categoryId;
          itemId = _itemId;
          title = _title;
          imageUrl = _imageUrl;
      }
      
      public String getCategoryId() {
          return categoryId;
      }
    
      public String getItemId() {
          return itemId;
      }

      public String getTitle() {
          return title;
      }
      
      public String getImageUrl() {
          return imageUrl;
      }
      
  }

  /**
   * Builds rows from the values list, where position indexes values directly; the resource id must
   * be a layout containing the icon, title and chevron views.
   */
  public class MenuItemsArrayAdapter extends ArrayAdapter<MenuItem> {
      private final Context context;
      private final List<MenuItem> values;
      private final int resourceId;
      
      public MenuItemsArrayAdapter(Context context, int _resourceId, List<MenuItem> values) {
        super(context, _resourceId, values);
        this.context = context;
        this.resourceId = _resourceId;
        this.values = values;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          // convertView is ignored, so each call inflates a new row and starts a new image load.
          final View rowView = inflater.inflate(resourceId, parent, false);
          MenuItem item = values.get(position);
        
          
          String title = item.getTitle();
          final String imageUrl;
          // A null, empty or literal "null" URL counts as no image; the icon is then GONE and the
          // title takes its space.
          if (item.getImageUrl() != null && !item.getImageUrl().isEmpty() && !"null".equals(item.getImageUrl())) {
              imageUrl = item.getImageUrl();
          } else {
              imageUrl = null;
          }
        
          final ImageView menuItemImage = (ImageView) rowView.findViewById(R.id.img_menu_item_icon);
          if (imageUrl != null) {
            menuItemImage.setVisibility(View.VISIBLE);
            menuItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Rounds the icon corners by 5dp and keeps the shape rectangular rather than oval.
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();
            // Picasso loads asynchronously, so the image may appear after the row is already
            // shown.
            Picasso.with(getContext()).load(imageUrl).transform(transformation).into(menuItemImage);
          } else {
            menuItemImage.setVisibility(View.GONE);
          }
          
          TextView textTitle = (TextView) rowView.findViewById(R.id.text_menu_item_title);
          textTitle.setText(title);
          
          ImageView chevronImage = (ImageView) rowView.findViewById(R.id.img_menu_item_chevron);
          chevronImage.setColorFilter(Color.rgb(160, 160, 160));
          
          // Size the icon to a quarter of the row width once the row has been laid out.
        rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                  if (menuItemImage.getVisibility() == View.VISIBLE) {
                      // The icon becomes square at a quarter of the row width; for example, an
                      // 800px row gives a 200x200 icon.
                      int newWidth = (int) (0.25 * rowView.getWidth());
                      Log.i("INFO", "Setting Image Dimensions... Width [" + newWidth + "], Height [" + newWidth + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                      menuItemImage.getLayoutParams().width = newWidth;
                      menuItemImage.getLayoutParams().height = newWidth;
                  }
                  // Removing the listener after its first call sizes each row once; without this,
                  // the resize would run again on every layout pass.
                  rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              }
          });
          return rowView;
      }
  }
  
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    
    Log.i("INFO", "Inside MenuItemsFragment onAttach(Context)...");
    
    onAttachToContext(context);
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    
    Log.i("INFO", "Inside MenuItemsFragment onAttach(Activity)...");
    
    onAttachToContext(activity);
  }
  
  private void onAttachToContext(Context c) {
    context = c;
  }
  
  /**
   * Instantiates this Fragment.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("INFO", "Inside MenuItemsFragment onCreate...");
  }
  
  /**
   * Inflates the view for this Fragment.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i("INFO", "Inside MenuItemsFragment onCreateView...");
    return inflater.inflate(R.layout.fragment_menu_items, container, false);
  }
  
  /**
   * The View has been successfully created.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.i("INFO", "Inside MenuItemsFragment onViewCreated...");
    
    try {
      // getJSONObject throws JSONException when "styles" is missing, which sends control to the
      // catch at the end and skips all remaining setup. The URL falls back to null when the key is
      // absent.
      final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
      
      // This ImageView is never added to the layout; it only receives the Picasso bitmap, whose
      // drawable then becomes the frame's background.
      final ImageView backgroundImage = new ImageView(view.getContext());
  
      frameLayout = (FrameLayout) view.findViewById(R.id.fragment_menu_items_container);
      
      Picasso.with(view.getContext())
        .load(backgroundImageUrl)
        .into(backgroundImage,
          new Callback() {
            @Override
            public void onSuccess()
            {
              Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
      
              String sImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
              // The blur runs when the flag is empty or "Y"; any other value, such as "N", uses
              // the image as loaded.
              if (sImageBlur.isEmpty() || (!sImageBlur.isEmpty() && sImageBlur.equals("Y"))) {
                try {
                  // The cast assumes Picasso put a BitmapDrawable into the view.
                  Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
  
                  // Shrinks to a quarter, blurs, then scales up by four, so blurImage handles a
                  // sixteenth of the pixels. Integer truncation can lose edge pixels: a width of
                  // 1081 becomes 270, then 1080.
                  int newWidth = (int) (bitmap.getWidth() * 0.25);
                  int newHeight = (int) (bitmap.getHeight() * 0.25);
  
                  // Resize
                  Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    newWidth,
                    newHeight,
                    false);
  
                  // Blur
                  Bitmap blurredBitmap = AppManager.getInstance().blurImage(resizedBitmap);
  
                  newWidth = (int) (blurredBitmap.getWidth() * 4.0);
                  newHeight = (int) (blurredBitmap.getHeight() * 4.0);
  
                  resizedBitmap = Bitmap.createScaledBitmap(
                    blurredBitmap,
                    newWidth,
                    newHeight,
                    false);
  
                  backgroundImage.setImageBitmap(resizedBitmap);
                  frameLayout.setBackground(backgroundImage.getDrawable());
                } catch (OutOfMemoryError oom) {
                  // If memory runs out during resizing or blurring, the unblurred drawable is used
                  // as the background instead.
                  Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oom.getMessage() + "]");
                  frameLayout.setBackground(backgroundImage.getDrawable());
                }
          
              } else {
                frameLayout.setBackground(backgroundImage.getDrawable());
              }
            }
    
            @Override
            public void onError() {
              // On failure no background is set, so the frame keeps its layout default.
              Log.i("INFO", "Failed to Load Background Image with Picasso...");
            }
          }
        );
  
      // Get the ID of the menu category selected.
      final HashMap<String, String> parametersMap = (HashMap<String, String>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
      
      TextView textMenuItemsTitle = (TextView) view.findViewById(R.id.top_toolbar_menu_items_title);
      textMenuItemsTitle.setText(this.getArguments().getString("MENU_ITEM_TITLE"));
      
      // Back button.
      ImageView backButton = (ImageView) view.findViewById(R.id.img_menu_items_back_button);
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.i("INFO", "Pressed BACK");
          v.playSoundEffect(SoundEffectConstants.CLICK);
  
          // The title defaults to "Menu" and takes the featureName of the entry whose id is
          // "menu"; if several match, the last one wins.
          JSONArray menuItems = AppManager.getInstance().menuItems;
          String title = "Menu";
          for (int i = 0; i < menuItems.length(); i++) {
            JSONObject menuItem = menuItems.optJSONObject(i);
            if (menuItem.optString("id").equals("menu")) {
              title = menuItem.optString("featureName");
            }
          }
          
          ((TabsActivity) getActivity()).displayFragment("Menu", title, false, null);
        }
      });
      // A missing INCLUDE_BACK_BUTTON reads as false, which hides the button.
      int visibility = (
        this.getArguments().getBoolean("INCLUDE_BACK_BUTTON") ?
          View.VISIBLE : View.GONE);
      backButton.setVisibility(visibility);
      
      RelativeLayout containerShoppingCart = (RelativeLayout) view.findViewById(R.id.container_menu_items_shopping_cart);
      // Copied into finals so the cart and location listeners can capture them.
      final String finalMenuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
      final boolean finalIncludeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");
      shoppingCartItemCountLabel = (TextView) view.findViewById(R.id.text_shopping_cart_item_count);
      ImageView shoppingCartImage = (ImageView) view.findViewById(R.id.img_menu_items_shopping_cart);
      shoppingCartImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.i("INFO", "Pressed SHOPPING CART");
          v.playSoundEffect(SoundEffectConstants.CLICK);
          
          // Records how to rebuild this screen: the fragment id, the title, the back flag as
          // "Y"/"N" and the category id.
          HashMap<String, String> bundleMap = new HashMap<String, String>();
          bundleMap.put("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID", "MenuItems");
          bundleMap.put("com.jalvator.Washlink.KEY_PREVIOUS_MENU_ITEM_TITLE", finalMenuItemTitle);
          bundleMap.put("com.jalvator.Washlink.KEY_PREVIOUS_INCLUDE_BACK_BUTTON",
            (finalIncludeBackButton ? "Y" : "N"));
          
          // Preserve this menu category.
          bundleMap.put("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID", parametersMap.get("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID"));
          
          ((TabsActivity) getActivity()).displayFragment("ShoppingCart", "My Basket", true, bundleMap);
        }
      });
      // The cart entry is shown only when AppManager returns a non-empty Stripe publishable key.
      containerShoppingCart.setVisibility(
        !AppManager.getInstance().getStripePublishableKey().isEmpty() ? View.VISIBLE : View.GONE);
      
      RelativeLayout containerPickUpLocation = (RelativeLayout) view.findViewById(R.id.button_pickup_location);
      pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);
      containerPickUpLocation.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.i("INFO", "Pressed PICKUP LOCATION");
          v.playSoundEffect(SoundEffectConstants.CLICK);
          
          HashMap<String, String> bundleMap = new HashMap<String, String>();
          // Carries the same return state as the cart, but under the CONFIRM_LOCATION keys.
          bundleMap.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "MenuItems");
          bundleMap.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", finalMenuItemTitle);
          bundleMap.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON",
            (finalIncludeBackButton ? "Y" : "N"));
          
          // Preserve this menu category.
          bundleMap.put("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID", parametersMap.get("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID"));
  
          ((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, bundleMap);
        }
      });
  
      sSelectedMenuCategoryId = parametersMap.get("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID");
      ListView listView = (ListView) view.findViewById(R.id.listview_menu_items);
      // Clearing first prevents duplicate rows when the view is created again over the same list.
      menuItems.clear();
      JSONArray appMenuCategories = AppManager.getInstance().appContent.getJSONArray("menu");
      JSONObject menuCategory;
      for (int i = 0; i < appMenuCategories.length(); i++) {
        menuCategory = appMenuCategories.getJSONObject(i);
        // Every category whose id matches adds its items. If none match, or the selected id is
        // null, the list stays empty. A missing "menuItems" array throws and ends setup.
        if (menuCategory.optString("categoryId").equals(sSelectedMenuCategoryId)) {
          JSONArray appMenuItems = menuCategory.getJSONArray("menuItems");
          JSONObject menuItem;
          for (int j = 0; j < appMenuItems.length(); j++) {
            menuItem = appMenuItems.getJSONObject(j);
            menuItems.add(new MenuItem(
              menuItem.optString("categoryId"),
              menuItem.optString("itemId"),
              menuItem.optString("title"),
              menuItem.optString("imageUrl")));
          }
        }
      }
      // Uses the context stored in onAttach, not the view's own context.
      MenuItemsArrayAdapter adapter = new MenuItemsArrayAdapter(context, R.layout.list_row_menu_item, menuItems);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> listAdapter, View view, int selectedItem, long id) {
          // The click position is used directly as an index into menuItems.
          Log.i("INFO", "Selected Item [" + selectedItem + "], Item ID [" + menuItems.get(selectedItem).getItemId() +
            "], Menu Item Title [" + menuItems.get(selectedItem).getTitle() + "]");
          view.playSoundEffect(SoundEffectConstants.CLICK);
          String selectedItemTitle = menuItems.get(selectedItem).getTitle();
          String selectedMenuCategoryId = menuItems.get(selectedItem).getCategoryId();
          String selectedMenuItemId = menuItems.get(selectedItem).getItemId();
  
          HashMap<String, String> bundleMap = new HashMap<String, String>();
  
          bundleMap.put("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID", selectedMenuCategoryId);
          bundleMap.put("com.jalvator.Washlink.KEY_MENU_ITEM_ID", selectedMenuItemId);
  
          // The item title key carries this screen's MENU_ITEM_TITLE argument; the tapped item is
          // identified by its category and item ids.
          bundleMap.put("com.jalvator.Washlink.KEY_MENU_ITEM_TITLE",
            getArguments().getString("MENU_ITEM_TITLE"));
  
          ((TabsActivity) getActivity()).displayFragment("MenuItemDetails", "Item Details", true, bundleMap);
        }
      });
      
      // Runs last because it writes to the labels looked up above; it is skipped if a
      // JSONException occurs earlier.
      refreshView();
    } catch (JSONException jsone) {
      Log.e("ERROR", "Exception Occurred... Message [" + jsone.getMessage() + "]");
    }
  }
  
  /**
   * Detaches this Fragment.
   */
  @Override
  public void onDetach() {
    Log.i("INFO", "Inside MenuItemsFragment onDetach...");
    super.onDetach();
    // Clearing context here means a view created after detaching would build its adapter with a
    // null context.
    context = null;
  }
  
  private void refreshView() {
    Log.i("INFO", "Refresh View...");
    
    // A count of 3 shows "3"; a count of 0 hides the badge.
    int shoppingBasketCount = AppManager.getInstance().shoppingCartItems.size();
    
    int visibility = (shoppingBasketCount > 0 ? View.VISIBLE : View.GONE);
    shoppingCartItemCountLabel.setText("" + shoppingBasketCount);
    shoppingCartItemCountLabel.setVisibility(visibility);
      
    String pickupLocationName = AppManager.getInstance().getFavoriteLocationName();
    // An empty favourite name shows the placeholder "[...]".
    if (pickupLocationName.equals("")) {
      pickupLocationName = "[...]";
    }
    pickupLocationText.setText(pickupLocationName);
  }
  
}
