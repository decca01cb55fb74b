/*
 * Builds and drives the More screen. Once the view exists, it loads a configured background image,
 * optionally blurs it, styles the toolbar, and assembles menu entries from AppManager's menu
 * configuration plus a fixed set of built-in entries controlled by style flags. The resulting
 * menuItems list is shared by the row adapter, which draws each entry's icon, title and colours,
 * and by the click listener. The listener either fires an action such as sharing, emailing, rating
 * or opening a web address, or asks the hosting TabsActivity to show the entry's fragment. Nearly
 * every setting comes from AppManager's appContent JSON, and the attached context is held from
 * onAttach until onDetach.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.NetworkAppSummaryActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.AppStoreReviewManager;
import com.jalvator.Washlink.utilities.Constants;
import com.jalvator.Washlink.utilities.GoogleReviewsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to display the More screen.
 */
public class MoreFragment extends Fragment {

    /**
     * Host context saved by onAttachToContext and set to null in onDetach; it is passed to the
     * toolbar styling, the adapter and the review managers built in onViewCreated, so those are
     * created while the fragment is attached.
     */
    Context context;

    /**
     * Entries shown in the list, rebuilt on every onViewCreated; the adapter and the click
     * listener read this same list, so a clicked position maps straight to the entry drawn in that
     * row.
     */
    ArrayList<MenuItem> menuItems = new ArrayList<>();

    /**
     * Container that receives the loaded image as its background; assigned before the Picasso load
     * starts so the asynchronous callback can reach it.
     */
    FrameLayout frameLayout;

    // ================================================================================================================
    // DEFAULT SYSTEM CALLBACK FUNCTIONS
    // ================================================================================================================

    /**
     * System callback function called when the fragment has been attached to its parent context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside MoreFragment onAttach(Context)...");

        // Both attach overloads store the same reference, so whichever one the platform invokes,
        // context ends up set.
        onAttachToContext(context);
    }

    /**
     * Overload taking an Activity; an Activity is a Context, so it goes through the same store
     * step as the Context overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside MoreFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Stores the context the fragment has been attached to.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * System callback function called when the fragment is being created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside MoreFragment onCreate...");
    }

    /**
     * System callback function called when the view associated with the fragment is being created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        Log.i("INFO", "Inside MoreFragment onCreateView...");

        // Return the layout resource to be displayed by the fragment.
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    /**
     * System callback function called when the view has been created for the fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MoreFragment onViewCreated...");

        // Every getJSONObject and getString below throws JSONException when its key is missing,
        // and the catch then skips everything after the failing call; a missing styles object, for
        // example, leaves the screen with no background, toolbar styling or list.
        try {
            /* BACKGROUND IMAGE */
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // Off-screen ImageView used only as the Picasso target; its drawable is later copied
            // onto the container background, and the view itself is never added to the layout.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_more_container);

            // The load is asynchronous, so this callback runs after onViewCreated has returned and
            // reads the image back out of backgroundImage.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur applies when the flag is missing or empty (optString then gives an
                    // empty string) or exactly Y; any other value sets the image unblurred.
                    if (viewBackgroundImageBlur == null || viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        /* APPLY BLUR AND SCALING */
                        try {

                            // The blur runs on a quarter-size copy, and whatever blurImage returns
                            // is then scaled up by four. For a 1001 by 800 bitmap, 1001 * 0.25 =
                            // 250.25 truncates to 250 and 800 becomes 200; a 250 by 200 blurred
                            // result then becomes 1000 by 800, so truncation can lose up to three
                            // pixels per dimension.
                            int originalWidth = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap().getWidth();
                            originalWidth = (int) (originalWidth * 0.25);

                            int originalHeight = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap().getHeight();
                            originalHeight = (int) (originalHeight * 0.25);

                            Bitmap smushedBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) backgroundImage.getDrawable()).getBitmap(), originalWidth, originalHeight, false);
                            Bitmap bluredBitmap = AppManager.getInstance().blurImage(smushedBitmap);

                            int scaledWidth = bluredBitmap.getWidth();
                            scaledWidth = (int) (scaledWidth * 4.0);

                            int scaledHeight = bluredBitmap.getHeight();
                            scaledHeight = (int) (scaledHeight * 4.0);

                            bluredBitmap = Bitmap.createScaledBitmap(bluredBitmap, scaledWidth, scaledHeight, false);

                            backgroundImage.setImageBitmap(bluredBitmap);

                            // At this point the ImageView's drawable wraps the blurred, enlarged
                            // bitmap.
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError oome) {
                            // Scaling or blurring a large image can exhaust memory. Since
                            // setImageBitmap is the last step that could have changed it, the
                            // drawable still on backgroundImage here is the unblurred original,
                            // which becomes the background instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure the container keeps whatever background the layout defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
            /* END BACKGROUND IMAGE */

            /*
            TOOLBAR
             */
            TextView textView = (TextView) view.findViewById(R.id.top_toolbar_more_title);
            textView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_MORE"));

            RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.top_toolbar_more);
            // Styles the toolbar layout and title from app settings using the attached context.
            AppManager.getInstance().configureNavigationBarAppearance(context, layout, textView, null);
            /*
            END TOOLBAR
             */

            final ListView listView = (ListView)view.findViewById(R.id.listview_more);

            // Cleared first because the fragment instance, and so this list, can outlive its view,
            // and onViewCreated runs again each time the view is recreated.
            menuItems.clear();
            final JSONArray itemsMenu = AppManager.getInstance().menuItems;
            // Starts at index 3, so the first three configured menu entries never appear in this
            // list; an array of three or fewer entries leaves only the built-in rows added below.
            for (int i = 3; i < itemsMenu.length(); i++) {
                JSONObject itemObj = itemsMenu.optJSONObject(i);

                String fragmentName;

                // A Contact entry is served by the fragment named Locations.
                if (itemObj.optString("fragmentId").equals("Contact")) {
                    fragmentName = "Locations";
                } else {
                    fragmentName = itemObj.optString("fragmentId");
                }

                // These three features have one fragment per payment processor, chosen by
                // Constants.PAYMENT_PROCESSOR: with STRIPE, Balance becomes BalanceStripe, and the
                // class name built below ends in .fragments.BalanceStripeFragment. For any
                // processor other than the three checked, the name stays unchanged.
                if (fragmentName.equals("Balance") || fragmentName.equals("GiftCard") || fragmentName.equals("NayaxMachines")) {
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
                        fragmentName += "Stripe";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                        fragmentName += "Realex";
                    }
                    if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                        fragmentName += "Moneris";
                    }
                }

                String className = getActivity().getPackageName() + ".fragments." + fragmentName + "Fragment";
                try {
                    // Probes whether the fragment class exists; an entry whose class cannot be
                    // loaded is logged and skipped, so only entries backed by a loadable fragment
                    // class are listed.
                    Class.forName(className);
                } catch (Exception e) {
                    Log.e("ERROR", "-----------------------\nMissing Fragment Class [" + className + "]\n-----------------------");
                    continue;
                }

                // The configured id decides click handling below, featureName becomes the row
                // title, and imageUrl replaces the drawable icon when it contains http.
                menuItems.add(new MenuItem(itemObj.optString("id"), itemObj.optString("featureName"), fragmentName, itemObj.optString("imageUrl")));
            }

            /*
            SPECIAL - ONLY APPEARS ON MORE MENU
             */
            // Text Appearance
            boolean uppercase = false;
            // Only an exact Y upper-cases titles, and only the built-in titles below; configured
            // featureName titles keep their case.
            String menuItemTitleAllCaps = AppManager.getInstance().appContent.optJSONObject("styles").optString("menuItemTitleAllCaps");
            if (menuItemTitleAllCaps != null && !menuItemTitleAllCaps.isEmpty() && menuItemTitleAllCaps.equals("Y")) {
                uppercase = true;
            }

            // Built-in rows are appended after the configured ones in a fixed order: usage
            // history, messages, rate, tell a friend, contact us, and finally settings, which is
            // always present and always last.
            String menuItemTitleUsageHistory = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_USAGE_HISTORY");
            String menuItemTitleMessages = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_MESSAGES");
            String menuItemTitleRateThisApp = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_RATE_THIS_APP");
            String menuItemTitleTellAFriend = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_TELL_FRIEND");
            String menuItemTitleSettings = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_SETTINGS");

            if (uppercase) {
                menuItemTitleUsageHistory = menuItemTitleUsageHistory.toUpperCase();
                menuItemTitleMessages = menuItemTitleMessages.toUpperCase();
                menuItemTitleRateThisApp = menuItemTitleRateThisApp.toUpperCase();
                menuItemTitleTellAFriend = menuItemTitleTellAFriend.toUpperCase();
                menuItemTitleSettings = menuItemTitleSettings.toUpperCase();
            }

            /* Car Wash Usage */
            if (AppManager.getInstance().appContent.optJSONObject("styles").optString("includeCarWashUsage").equals("Y")) {
                menuItems.add(new MenuItem("carwashusage", menuItemTitleUsageHistory, "CarWashUsage", null));
            }
            /* User To Client Messages */
            boolean addedMessagesMenuItem = false;
            // Scans the whole menu array from index 0, including the three entries skipped above,
            // so a messages entry anywhere in the configuration suppresses the built-in one.
            for (int i = 0; i < itemsMenu.length(); i++) {
                JSONObject obj = itemsMenu.optJSONObject(i);
                if (obj.optString("id").equals("messages")) {
                    addedMessagesMenuItem = true;
                    break;
                }
            }
            if (!addedMessagesMenuItem) {
                // Force include Messages tab/More Menu Item
                menuItems.add(new MenuItem("messages", menuItemTitleMessages, "Messages", null));
            }
            /* Rate this App */
            String hideRateApp = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideRateApp");
            // Rate this App is shown unless the flag is exactly Y; a missing flag shows it.
            if (hideRateApp == null || hideRateApp.isEmpty() || (!hideRateApp.isEmpty() && !hideRateApp.equals("Y"))) {
                // Action-only entries carry no fragment id, so their clicks are handled only by
                // the matching id branch in the listener.
                menuItems.add(new MenuItem("rate", menuItemTitleRateThisApp, null, null));
            }
            /* Tell a Friend */
            String hideTellFriend = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideTellFriend");
            // Same rule as rating: shown unless hideTellFriend is exactly Y.
            if (hideTellFriend == null || hideTellFriend.isEmpty() || (!hideTellFriend.isEmpty() && !hideTellFriend.equals("Y"))) {
                menuItems.add(new MenuItem("tellfriend", menuItemTitleTellAFriend, null, null));
            }
            /* Contact Us */
            String includeMoreMenuEmail = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeMoreMenuEmail");
            // Contact Us appears only when the flag is exactly Y; its title is a fixed English
            // string, not a localized one.
            if (includeMoreMenuEmail != null && !includeMoreMenuEmail.isEmpty() && includeMoreMenuEmail.equals("Y")) {
                String menuItemTitleContactUs = "Contact Us";
                if (uppercase) {
                    menuItemTitleContactUs = menuItemTitleContactUs.toUpperCase();
                }
                menuItems.add(new MenuItem("email", menuItemTitleContactUs, null, null));
            }
            /* Settings */
            menuItems.add(new MenuItem("settings", menuItemTitleSettings, "Settings", null));

            // appName and both store URLs use getString, so a missing key in the app object
            // throws, and the adapter and click listener below are never set.
            final String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            final String appStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("appStoreUrl");
            final String googlePlayStoreUrl = AppManager.getInstance().appContent.getJSONObject("app").getString("googlePlayStoreUrl");
            // One review manager is built per view and reused by every Rate this App click.
            final AppStoreReviewManager appStoreRatingsManager = new AppStoreReviewManager(this, context);

            // The adapter is given the menuItems list itself, so its positions match those the
            // listener reads.
            listView.setAdapter(new MoreMenuItemArrayAdapter(context, R.layout.list_row_more_menu_item, menuItems));

            // Captured because inside the listener this refers to the anonymous class, while
            // GoogleReviewsManager needs the fragment.
            final MoreFragment fragment = this;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i("INFO", "Selected Item [" + position + "], Fragment [" + menuItems.get(position).getFragmentId() + "], Title [" + menuItems.get(position).getMenuItemName() + "]");

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Dispatch checks menuItemId first. A configured entry whose id matches one of
                    // the action ids below runs that action even when it has a fragment id; only
                    // an unmatched entry with a non-null fragmentId is shown as a fragment.
                    String fragmentId = menuItems.get(position).getFragmentId();
                    String menuItemId = menuItems.get(position).getMenuItemId();

                    if (menuItemId.equals("rate")) {
                        appStoreRatingsManager.displayAppStoreRatingsPrompt();
                    } else if (menuItemId.equals("tellfriend")) {
                        // Set the default email body text.
                        String defaultEmailBodyText = "<br />" + AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SHARE_EMAIL_BODY") + ":<br /><br /><strong>iOS</strong> - <a href='" + appStoreUrl + "'>" + appStoreUrl + "</a><br /><br /><strong>Android</strong> - <a href='" + googlePlayStoreUrl + "'>" + googlePlayStoreUrl + "</a>";

                        // Check whether we need to override it with a different body.
                        String managerSpecifiedEmailBodyText = AppManager.getInstance().appContent.optJSONObject("styles").optString("tellFriendEmailBodyAndroid");
                        // A non-empty tellFriendEmailBodyAndroid style replaces the whole default
                        // text, including both store links, and is likewise parsed as HTML below.
                        if (managerSpecifiedEmailBodyText != null && !managerSpecifiedEmailBodyText.isEmpty()) {
                            // Use the Manager-Specified Body
                            defaultEmailBodyText = managerSpecifiedEmailBodyText;
                        }

                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/email");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " App");
                        // Html.fromHtml turns the markup into styled text, so the strong labels
                        // and anchors carry into mail apps that accept styled text.
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(defaultEmailBodyText));
                        startActivity(Intent.createChooser(sharingIntent, "Send Email"));
                    } else if (menuItemId.equals("facebook")) {
                        String fbUrl = AppManager.getInstance().appContent.optJSONObject("facebook").optString("facebookUrl");
                        if (!fbUrl.startsWith("http")) {
                            fbUrl = "https://" + fbUrl;
                        }
                        Log.i("INFO", "Open Browser to Facebook Web Address [" + fbUrl + "]");
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(fbUrl));
                        startActivity(intent);
                    } else if (menuItemId.equals("instagram")) {
                        // The address is built from the configured username behind a fixed https
                        // prefix, so no scheme check is needed.
                        String instagramUrl = "https://www.instagram.com/" + AppManager.getInstance().appContent.optJSONObject("instagram").optString("instagramUsername");

                        Log.i("INFO", "Open Browser to Instagram Web Address [" + instagramUrl + "]");
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(instagramUrl));
                        startActivity(intent);
                    } else if (menuItemId.equals("googlereviews")) {
                        GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(fragment, context);

                        String includeGoogleReviewsFilter = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeGoogleReviewsFilter");
                        // Y routes through a rating prompt first; any other value, including a
                        // missing flag, opens the reviews page directly.
                        if (includeGoogleReviewsFilter.equals("Y"))
                            googleReviewsManager.displayGoogleReviewsRatingsPrompt();
                        else
                            googleReviewsManager.displayGoogleReviewsPage();
                    } else if (menuItemId.equals("weblink")) {
                        String url = AppManager.getInstance().appContent.optJSONObject("weblink").optString("webLinkUrl");
                        if (!url.startsWith("http")) {
                            url = "http://" + url;
                        }
                        Log.i("INFO", "Open Browser to Web Address [" + url + "]");
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else if (menuItemId.equals("changecarwash")) {
                        // Opens NetworkAppSummaryActivity on top of the current screen without
                        // passing any extras.
                        Intent intent = new Intent(context, NetworkAppSummaryActivity.class);
                        startActivity(intent);
                    } else if (menuItemId.equals("email")) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/email");
                        sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});

                        // The leading blank lines leave room above the device details for the
                        // user's own message; the details give manufacturer, model, OS release and
                        // a fixed version label.
                        String messageDetails = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2";

                        // Get the App User Email Address and Add to Message Details, If Available
                        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // The empty-string default means no email line is appended when no address
                        // has been stored.
                        String userEmailAddress = settings.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
                        if (!userEmailAddress.isEmpty()) {
                            messageDetails += "\nApp User Email: " + userEmailAddress;
                        }

                        sharingIntent.putExtra(Intent.EXTRA_TEXT, messageDetails);
                        startActivity(Intent.createChooser(sharingIntent, "Send Email"));
                    } else if (fragmentId != null) {
                        ((TabsActivity) getActivity()).displayFragment(fragmentId, menuItems.get(position).getMenuItemName(), true, null);
                    }
                }
            });
        } catch (JSONException je) {
            // Any JSONException ends setup at the failing call; parts already configured before it
            // keep their state.
            Log.e("ERROR", "Exception Occurred... Message [" + je.getMessage() + "]");
        }
    }

    /**
     * System callback function called when the fragment is being detached from its parent context.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MoreFragment onDetach...");

        super.onDetach();

        // Anything that reads the fragment's context after detach gets null.
        context = null;
    }

    // ================================================================================================================
    // END DEFAULT SYSTEM CALLBACK FUNCTIONS
    // ================================================================================================================

    public class MoreMenuItemArrayAdapter extends ArrayAdapter<MenuItem> {
        /**
         * Renders each menu entry as a row with an icon, title and chevron, styled from appContent
         * settings. It inflates a new row on every call and does not use convertView.
         */
        private final Context context;
        private final int resourceId;
        /**
         * Same list object as the fragment's menuItems, so row positions line up with the click
         * listener.
         */
        private final List<MenuItem> values;

        public MoreMenuItemArrayAdapter(Context context, int resourceId, List<MenuItem> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This adapter field shadows the fragment's context. If it is null, the inflater comes
            // from the hosting activity, or from the AppManager instance when the fragment has no
            // activity.
            Context currContext = context;
            if (currContext == null) {
                if (getActivity() == null) {
                    currContext = AppManager.getInstance();
                } else {
                    currContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) currContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            MenuItem item = values.get(position);

            // Set the icon.
            ImageView imageView = (ImageView) rowView.findViewById(R.id.img_more_menu_item_icon);

            /* Display dynamic imageUrl </> imageId */
            if (item.getImageUrl() != null && item.getImageUrl().indexOf("http") >= 0) {
                // Any imageUrl containing http is loaded remotely and cropped to fill the icon
                // area.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                Picasso.with(getContext()).load(item.getImageUrl()).into(imageView);
            } else {
                // Otherwise the icon is the drawable resource named after menuItemId: an entry
                // with id settings shows R.drawable.settings, and getIdentifier returns 0 when no
                // such drawable exists. This lookup uses the adapter's context field, not
                // currContext.
                imageView.setImageResource(context.getResources().getIdentifier(item.getMenuItemId(), "drawable", context.getPackageName()));
            }
            // The grey tint applies to both remote and resource icons.
            imageView.setColorFilter(Color.rgb(80, 80,80));

            String hideMoreViewIcons = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideMoreViewIcons");
            // Icons stay visible unless hideMoreViewIcons is exactly Y, which removes them from
            // the row layout with GONE.
            if (hideMoreViewIcons == null || hideMoreViewIcons.isEmpty() || (!hideMoreViewIcons.isEmpty() && !hideMoreViewIcons.equals("Y"))) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }

            TextView textView = (TextView) rowView.findViewById(R.id.text_more_menu_item_title);
            textView.setText(item.getMenuItemName());

            imageView = (ImageView) rowView.findViewById(R.id.img_more_menu_item_chevron);
            // The chevron gets a lighter grey tint than the icon.
            imageView.setColorFilter(Color.rgb(160, 160, 160));

            String moreTableRowBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("moreTableRowBackgroundColor");
            // A row colour is applied only when the style value contains rgb, and getColorWithRGB
            // parses it; otherwise the layout's background stays.
            if (moreTableRowBackgroundColor != null && !moreTableRowBackgroundColor.isEmpty() && moreTableRowBackgroundColor.indexOf("rgb") >= 0) {
                rowView.setBackgroundColor(AppManager.getInstance().getColorWithRGB(moreTableRowBackgroundColor));
            }

            return rowView;
        }
    }

    // ----------------------------------------------------------------------
    // CLASSES
    // ----------------------------------------------------------------------
    public class MenuItem {

        // ==============================================
        // DECLARATIONS
        // ==============================================
        private String menuItemId;    // Specific to the App
        /**
         * Row title; for built-in entries it is already upper-cased when menuItemTitleAllCaps is
         * Y.
         */
        private String menuItemName;
        /**
         * Fragment name passed to TabsActivity.displayFragment; null for rate, tell a friend and
         * contact us, which are handled only as actions.
         */
        private String fragmentId;
        /**
         * Remote icon address; null for built-in entries, whose icon comes from the drawable named
         * by menuItemId.
         */
        private String imageUrl;
        // ==============================================


        // ==============================================
        // CONSTRUCTORS
        // ==============================================
        public MenuItem(String menuItemId, String menuItemName, String fragmentId, String imageUrl) {
            this.menuItemId = menuItemId;
            this.menuItemName = menuItemName;
            this.fragmentId = fragmentId;
            this.imageUrl = imageUrl;
        }
        // ==============================================


        // ==============================================
        // GETTERS
        // ==============================================
        public String getMenuItemId() {
            return menuItemId;
        }
        public String getMenuItemName() {
            return menuItemName;
        }
        public String getFragmentId() {
            return fragmentId;
        }
        public String getImageUrl() {
            return imageUrl;
        }
        // ==============================================

    }
    // ----------------------------------------------------------------------
}
