package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen showing the app name and slogan (or a configured home image), a list of quick links
 * built from the menu items flagged "quickLink" = "Y", a "More" button, and an optional free
 * reward reminder dialog.
 */
public class HomeQuickLinksFullScreenFragment extends Fragment {

  Context context;

  FrameLayout frameLayout;

  ImageView homeViewImage;
  ImageView homeViewFullScreenImage;

  TextView appName;

  TextView appSlogan;

  ArrayList<MenuItem> quickLinkMenuItems = new ArrayList<>();

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);

    Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onAttach(Context)...");

    this.onAttachToContext(context);

  }

  /**
   * Older platform versions call only this overload, and newer ones can call both, so each one
   * routes through onAttachToContext; storing the same context twice is harmless.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {

    super.onAttach(activity);

    Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onAttach(Activity)...");

    this.onAttachToContext(activity);

  }

  /**
   * The stored context is used for fonts, the adapter and the dialog, and onDetach resets it to
   * null, so it is valid only while the fragment is attached.
   */
  private void onAttachToContext(Context context) {

    this.context = context;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onCreate...");

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onCreateView...");

    // Inflate the layout for this fragment:
    View view = inflater.inflate(R.layout.fragment_home_quick_links_full_screen, container, false);

    return view;

  }

  /**
   * Every setting read with getJSONObject/getString throws JSONException when its key is missing,
   * which skips all the setup after that point; optString reads return "" instead, so they never
   * abort setup.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {

    Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onViewCreated...");

    try {

      // Retrieve the View Background Image from a URL and apply it to the View's main FrameLayout:

      final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

      final ImageView backgroundImage = new ImageView(view.getContext());

      frameLayout = (FrameLayout) view.findViewById(R.id.fragment_home_quick_links_full_screen_container);

      // Picasso loads asynchronously, so the background is applied in the callback, possibly after
      // the rest of this method has finished.
      Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

        @Override
        public void onSuccess() {

          Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

          // Apply blur effect unless it is explicitly disabled...

          String viewBackgroundImageBlurSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

          // Blur runs when the setting is empty (optString gives "" for a missing key) or exactly
          // "Y"; any other value, such as "N", skips it.
          if (viewBackgroundImageBlurSetting == null || viewBackgroundImageBlurSetting.isEmpty() || (!viewBackgroundImageBlurSetting.isEmpty() && viewBackgroundImageBlurSetting.equals("Y"))) {

            // Set the Background Image (from Drawable) with the blur effect applied:

            try {

              Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

              // Blurring a quarter-size copy and scaling it back up by 4 cuts the work and memory;
              // a 1080x1920 bitmap becomes 270x480 and then 1080x1920 again. Integer truncation
              // can lose up to 3 pixels per side.
              int scaledWidth = (int)(bitmap.getWidth() * 0.25);
              int scaledHeight = (int)(bitmap.getHeight() * 0.25);
              Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

              Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

              int rescaledWidth = (int)(blurredBitmap.getWidth() * 4.0);
              int rescaledHeight = (int)(blurredBitmap.getHeight() * 4.0);
              Bitmap rescaledBitmap = Bitmap.createScaledBitmap(blurredBitmap, rescaledWidth, rescaledHeight, false);

              backgroundImage.setImageBitmap(rescaledBitmap);

              frameLayout.setBackground(backgroundImage.getDrawable());

            } catch (OutOfMemoryError error) {

              // If memory runs out at any step, the drawable Picasso loaded (or the rescaled
              // bitmap, if it was already set) is used as the background unblurred.
              Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

              frameLayout.setBackground(backgroundImage.getDrawable());

            }

          } else {

            // Blur effect is not configured... Simply Set the Background Image (from Drawable):

            frameLayout.setBackground(backgroundImage.getDrawable());

          }

        }

        @Override
        public void onError() {

          // On failure the frame keeps the background from its layout.
          Log.i("INFO", "Failed to Load Background Image with Picasso...");

        }

      });

      // Retrieve the App Name from the JSONObject and set the associated Text View:

      String appNameText = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");

      appName = (TextView) view.findViewById(R.id.text_home_app_name);
      appName.setText(appNameText);

      // Set Font for the App Name (if configured):
      String appNameFontSetting = AppManager.getInstance().appContent.getJSONObject("styles").optString("appNameFont");
      // The font is applied only when getFontFileName returns non-null; its result is read from
      // the app's "fonts/" asset folder.
      String appNameFontTypeFaceName = AppManager.getInstance().getFontFileName(appNameFontSetting);
      if (appNameFontTypeFaceName != null) {
        Typeface appNameFontTypeFace = Typeface.createFromAsset(this.context.getAssets(), "fonts/" + appNameFontTypeFaceName);
        appName.setTypeface(appNameFontTypeFace);
      }
      
      // Retrieve the App Slogan from the JSONObject and set the associated Text View:

      String sloganText = AppManager.getInstance().appContent.getJSONObject("app").getString("slogan");

      appSlogan = (TextView) view.findViewById(R.id.text_home_app_slogan);
      appSlogan.setText(sloganText);

      // Retrieve the Home View Image URL from the JSONObject... if found, retrieve the image from the URL and set the associated Image View:

        String homeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");

      homeViewImage = (ImageView) view.findViewById(R.id.img_home_view);

      homeViewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

      // A URL counts as configured only if it contains "http" anywhere in the string, so an empty
      // or relative value leaves the inflated image and the name/slogan overlay in place.
      if (homeViewImageUrl != null && !homeViewImageUrl.isEmpty() && homeViewImageUrl.indexOf("http") >= 0) {

        Log.i("INFO", "Got Home View Image URL [" + homeViewImageUrl + "]");

        Picasso.with(view.getContext()).load(homeViewImageUrl).into(homeViewImage);

        RelativeLayout appNameSlogan = (RelativeLayout) view.findViewById(R.id.container_app_name_slogan);
        appNameSlogan.setVisibility(View.GONE); // Hide these overlay containers if the Home View Image is enabled!

      }

      // Retrieve the Home View Full Screen Image URL from the JSONObject... if found, retrieve the image from the URL and set the associated Image View:

      String homeViewFullScreenImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewFullScreenImageUrl");

      homeViewFullScreenImage = (ImageView) view.findViewById(R.id.img_home_view_full_screen);

      homeViewFullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

      // The full-screen image takes precedence over the home view image: when it is set, both the
      // overlay and the smaller image are hidden.
      if (homeViewFullScreenImageUrl != null && !homeViewFullScreenImageUrl.isEmpty() && homeViewFullScreenImageUrl.indexOf("http") >= 0) {

        Log.i("INFO", "Got Home View Full Screen Image URL [" + homeViewFullScreenImageUrl + "]");

        Picasso.with(view.getContext()).load(homeViewFullScreenImageUrl).into(homeViewFullScreenImage);

        RelativeLayout appNameSlogan = (RelativeLayout) view.findViewById(R.id.container_app_name_slogan);
        appNameSlogan.setVisibility(View.GONE); // Hide these overlay containers if the Home View Full Screen Image is enabled!

        homeViewImage.setVisibility(View.GONE); // Hide the Home View Image if the Home View Full Screen Image is enabled!
        homeViewFullScreenImage.setVisibility(View.VISIBLE); // Show the Home View Full Screen Image if the Home View Full Screen Image is enabled!

      } else {

        homeViewFullScreenImage.setVisibility(View.GONE); // Hide the Home View Full Screen Image if not configured!

      }

      // Configure the Quick Links Buttons for the Home View:

      final ListView quickLinksListView = (ListView) view.findViewById(R.id.listview_quick_links);

      // Load up the Quick Links from the "menuItems" JSONArray object in the AppManager into the quickLinkMenuItems ArrayList.

      quickLinkMenuItems.clear();

      // Assumes menuItems is non-null and each entry is a JSONObject; optJSONObject returns null
      // for a non-object entry, and the next call would then fail.
      JSONArray menuItems = AppManager.getInstance().menuItems;

      for (int i = 0; i < menuItems.length(); i++) {

        JSONObject menuItem = menuItems.optJSONObject(i);

        String quickLink = menuItem.optString("quickLink");
        // Only menu items flagged exactly "Y" become quick links, and they keep their order in
        // menuItems, so list positions map one-to-one onto quickLinkMenuItems.
        if (quickLink.equals("Y")) {
          MenuItem quickLinkMenuItem = new MenuItem(menuItem.optString("id"), menuItem.optString("quickLinkName"), menuItem.optString("featureName"), menuItem.optString("quickLinkImageUrl"), menuItem.optString("fragmentId"));
          quickLinkMenuItems.add(quickLinkMenuItem);
        }

      }

      // Create a MenuItemArrayAdapter (extends ArrayAdapter) to translate the quickLinkMenuItems ArrayList
      // into the appropriate row layout item in the Quick Links List View in the Home View.

      MenuItemArrayAdapter adapter = new MenuItemArrayAdapter(this.context, R.layout.list_row_quick_link, quickLinkMenuItems);

      // Finally, set the adapter to the Quick Links List View in the Home View.

      quickLinksListView.setAdapter(adapter);

      // Set the ListView ItemClickListener to handle when the user selects a quick link menu item:

      quickLinksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        // The position indexes quickLinkMenuItems directly; this holds because the adapter is
        // backed by the same list.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

          Log.i("INFO", "Selected Item [" + position + "], ID [" + quickLinkMenuItems.get(position).getId() + "]" + ", Feature Name [" + quickLinkMenuItems.get(position).getFeatureName() + "]" + ", Image URL [" + quickLinkMenuItems.get(position).getImageUrl() + "]");

          view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

          String selectedId = quickLinkMenuItems.get(position).getId();

          String fragmentId = quickLinkMenuItems.get(position).getFragmentId();

          String selectedFeatureName = quickLinkMenuItems.get(position).getFeatureName();

          // Highlight the appropriate tab in the tab widget for the selected quick link menu item:

          ((TabsActivity)getActivity()).highlightSelectedTab(selectedId);

          // Display the fragment for the selected quick link menu item:

          ((TabsActivity)getActivity()).displayFragment(fragmentId, selectedFeatureName, false, null);

        }

      });

      // Set the ClickListener for the "More" button the Home View:

      Button moreButton = (Button) view.findViewById(R.id.button_quick_link_more);

      // The target title is "More", or "MORE" when the menuItemTitleAllCaps setting is "Y".
      moreButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {

          Log.i("INFO", "Pressed MORE Button");

          String menuItemTitleAllCapsSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");

          String menuItemMoreTitleMixedCase = "More";

          boolean isAllCaps = (menuItemTitleAllCapsSetting != null && "Y".equals(menuItemTitleAllCapsSetting));

          String menuItemMoreTitle = (isAllCaps ? menuItemMoreTitleMixedCase.toUpperCase() : menuItemMoreTitleMixedCase);

          // Highlight the "more" tab in the tab widget:

          ((TabsActivity)getActivity()).highlightSelectedTab("more");

          // Display the "More" fragment:

          ((TabsActivity)getActivity()).displayFragment("More", menuItemMoreTitle, false, null);

        }

      });

      // Determine if Free Reward feature is enabled, and if so display a reminder dialog to the user:

      String freeRewardActiveSetting = AppManager.getInstance().appContent.getJSONObject("freereward").getString("active");

      // The dialog appears every time this view is created while the reward is active. If no menu
      // item has fragmentId "Loyalty", the text names "Loyalty"; if several do, the last one wins.
      if ("Y".equals(freeRewardActiveSetting)) {

        String freeRewardTitle = AppManager.getInstance().appContent.getJSONObject("freereward").getString("title");

        String loyaltyFeatureName = "Loyalty";

        for (int i = 0; i < menuItems.length(); i++) {

          JSONObject menuItem = menuItems.optJSONObject(i);

          String fragmentId = menuItem.optString("fragmentId");

          if (fragmentId.equals("Loyalty")) {

            loyaltyFeatureName = menuItem.optString("featureName");

          }

        }

        AlertDialog dialog = new AlertDialog.Builder(this.context).create();
        dialog.setTitle("Your Free Reward Is Waiting!");
        dialog.setMessage("Are you ready to redeem your " + freeRewardTitle + "?\n\nJust click on the \"" + loyaltyFeatureName + "\" menu button for your instructions.");
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }

        });

        dialog.show();

      }

    } catch (JSONException e) {

      Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

    }

  }

  @Override
  public void onDetach() {

    Log.i("INFO", "Inside HomeQuickLinksFullScreenFragment onDetach...");

    super.onDetach();

    context = null;

  }

  /**
   * The adapter inflates a new row for every call instead of reusing convertView, and reads from
   * the same list it was constructed with.
   */
  public class MenuItemArrayAdapter extends ArrayAdapter<MenuItem> {

    private final Context context;

    private final int resourceId;

    private final List<MenuItem> values;

    public MenuItemArrayAdapter(Context context, int resourceId, List<MenuItem> values) {

      super(context, resourceId, values);

      this.context = context;

      this.resourceId = resourceId;

      this.values = values;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      View rowView = inflater.inflate(resourceId, parent, false);

      // Get the quick link menu item name and image url strings at the specified position:

      MenuItem menuItem = values.get(position);

      String quickLinkMenuItemName = menuItem.getQuickLinkName();
      String quickLinkMenuItemImageUrl = menuItem.getImageUrl();

      // Set quick link menu item icon image:

      ImageView imageView = (ImageView) rowView.findViewById(R.id.img_quick_link_icon);

      // Each row icon is drawn with rounded corners of 5dp (not an oval).
      Transformation transformation = new RoundedTransformationBuilder()
      .cornerRadiusDp(5)
      .oval(false)
      .build();

      Picasso.with(this.context)
      .load(quickLinkMenuItemImageUrl)
      .transform(transformation)
      .into(imageView);

      // Set quick link menu item name:

      TextView textView = (TextView) rowView.findViewById(R.id.text_quick_link_name);

      textView.setText(quickLinkMenuItemName);

      return rowView;

    }

  }

  /**
   * Immutable holder for the quick-link fields read from one menu item; missing fields become ""
   * because they are read with optString.
   */
  public class MenuItem {

    private String id;
    private String quickLinkName;
    private String featureName;
    private String imageUrl;
    private String fragmentId;

    public MenuItem(String id, String quickLinkName, String featureName, String imageUrl, String fragmentId) {

      Log.i("INFO", "Creating Menu Item... ID [" + id + "], Quick Link Name [" + quickLinkName + "], Feature Name [" + featureName + "], Image URL [" + imageUrl + "], Fragment ID [" + fragmentId + "]");

      this.id = id;
      this.quickLinkName = quickLinkName;
      this.featureName = featureName;
      this.imageUrl = imageUrl;
      this.fragmentId = fragmentId;

    }

    public String getId() {

      return this.id;

    }

    public String getQuickLinkName() {

      return this.quickLinkName;

    }

    public String getFeatureName() {

      return this.featureName;

    }

    public String getImageUrl() {

      return this.imageUrl;

    }

    public String getFragmentId() {

      return this.fragmentId;

    }

  }

}
