/*
 * Builds the home dashboard screen from the JSON configuration held by AppManager. It fills in a
 * background image (blurred by default), a header logo, a greeting, a two-part summary box, a grid
 * of quick-link images two per row, and an optional free-reward alert. The view is only inflated
 * in onCreateView; all population happens in onViewCreated, which reads the appContent sections,
 * the menuItems array and shared preferences. Taps on the summary halves and on the quick links
 * call the hosting TabsActivity to highlight a tab and show another fragment, so this fragment
 * must be hosted by a TabsActivity. The context captured at attach time is used to build the
 * quick-link views, animations and dialog, and it is cleared again on detach.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeDashboardFragment extends Fragment {

    /**
     * Host context stored by onAttachToContext and set to null in onDetach. onViewCreated builds
     * its dynamic views, dialog and animations from it, so it relies on attach having run before
     * the view is created.
     */
    Context context;
    /**
     * Kept as a field rather than a local because the Picasso callback sets its background later,
     * after the asynchronous image load finishes.
     */
    FrameLayout frameLayout;
    /**
     * Quick-link entries filtered from AppManager.menuItems. The list is rebuilt on every
     * onViewCreated, and that method clears it first so a recreated view does not collect
     * duplicates.
     */
    ArrayList<MenuItem> quickLinkMenuItems = new ArrayList<MenuItem>();

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside HomeDashboardFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    /**
     * Single place where the context field is assigned.
     */
    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside HomeDashboardFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside HomeDashboardFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home_dashboard, container, false);

        return view;

    }

    /**
     * All screen setup happens here. Every styles lookup below requires appContent to contain a
     * "styles" object, because optJSONObject returns null for an absent key and the chained
     * optString call would then fail.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside HomeDashboardFragment onViewCreated...");

        // Get Shared Preferences
        SharedPreferences appSharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Configure Background Image
        final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
        // This ImageView is never added to the layout. It only serves as a Picasso target, so the
        // loaded drawable can be copied into the container's background.
        final ImageView backgroundImage = new ImageView(view.getContext());
        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_home_dashboard_container);

        // An empty URL is passed as null because Picasso rejects an empty path string, while a
        // null path simply produces a request with nothing to load.
        Picasso.with(view.getContext()).load(backgroundImageUrl.isEmpty() ? null : backgroundImageUrl).into(backgroundImage, new Callback() {
            @Override public void onSuccess() {

                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                // Blur setting from styles. An empty value counts the same as "Y".
                String sSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                // Blur runs when the value is empty or "Y". Any other non-empty value, such as
                // "N", uses the image unchanged.
                if ((sSetting.isEmpty()) || ((!sSetting.isEmpty()) && (sSetting.equals("Y")))) {

                    try {

                        // Takes the bitmap from the drawable Picasso just installed in the
                        // offscreen view.
                        Bitmap image = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                        // Shrinks to a quarter per side so the blur works on one sixteenth of the
                        // pixels; for example, 1080x1920 becomes 270x480.
                        int scaledWidth = (int) (image.getWidth() * 0.25);
                        int scaledHeight = (int) (image.getHeight() * 0.25);

                        // Filtering is off, so both the downscale and the later upscale use
                        // nearest-neighbour sampling.
                        image = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, false);
                        image = AppManager.getInstance().blurImage(image);

                        // Scales the blurred result back up by 4. Because of int truncation, a
                        // 1081-pixel side becomes 270 and then 1080, so each dimension can lose up
                        // to 3 pixels.
                        scaledWidth = (int) (image.getWidth() * 4.0);
                        scaledHeight = (int) (image.getHeight() * 4.0);

                        image = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, false);

                        // Replaces the offscreen view's drawable with the blurred bitmap, so the
                        // next line copies the blurred version.
                        backgroundImage.setImageBitmap(image);
                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }

                    catch (OutOfMemoryError error) {

                        // If memory runs out before setImageBitmap, the view still holds the
                        // original drawable, so the unblurred image becomes the background
                        // instead.
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }

                }

                else {

                    // Blur is turned off in the settings, so the loaded image is used directly.
                    frameLayout.setBackground(backgroundImage.getDrawable());

                }

            }
            @Override public void onError() {

                // On failure the container keeps whatever background the layout defines.
                Log.i("INFO", "Failed to Load Background Image with Picasso...");

            }
        });

        // An empty string is stored when no email has been saved, so the crash key is then blank.
        String sEmailAddress = appSharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Attaches the user's email and a device id to later crash reports as custom keys.
        FirebaseCrashlytics.getInstance().setCustomKey("emailAddress", sEmailAddress);
        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", AppManager.getInstance().getDeviceId_2());

        // Configure Home View Image
        String sHomeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
        // The layout's own logo stays in place unless a usable URL is found below.
        ImageView imgHomeViewLogo = (ImageView) view.findViewById(R.id.img_home_view_logo);
        imgHomeViewLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The URL only needs to contain "http" somewhere, since indexOf >= 0 matches any position.
        // Otherwise no load is started.
        if ((!sHomeViewImageUrl.isEmpty()) && (sHomeViewImageUrl.indexOf("http") >= 0)) {

            Log.i("INFO", "Got Home View Image URL [" + sHomeViewImageUrl + "]");

            Picasso.with(view.getContext())
                    .load(sHomeViewImageUrl)
                    .into(imgHomeViewLogo);

        }

        // Configure Welcome Message
        TextView txtHomeWelcomeMessage = (TextView) view.findViewById(R.id.text_home_welcome);

        // First name from preferences, defaulting to an empty string.
        String sFirstName = appSharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
        String sWelcomeMessage = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME");

        // With a localized value of "Hello", the greeting becomes "Hello!" with no name, or
        // "Hello, <first name>!" with one.
        if (sFirstName.isEmpty()) {

            sWelcomeMessage += "!";

        }

        else {

            sWelcomeMessage += ", " + sFirstName + "!";

        }

        txtHomeWelcomeMessage.setText(sWelcomeMessage);

        // Default Summary Descriptions
        String sTextSummaryLeftDescription = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE");
        // Same default mechanism as the left label, for the right side of the summary box.
        String sTextSummaryRightDescription = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS");

        // Configure Summary View Background
        LinearLayout layoutSummary = (LinearLayout) view.findViewById(R.id.container_summary);

        // Both gradient colours must contain "rgb". If either one does not, the layout's own
        // summary background is kept.
        String sTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryContainerTopColor");
        String sBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryContainerBottomColor");

        if ((!sTopColor.isEmpty()) && (sTopColor.indexOf("rgb") >= 0)) {

            if ((!sBottomColor.isEmpty()) && (sBottomColor.indexOf("rgb") >= 0)) {

                // Colour strings are converted by AppManager; the first colour is the top of the
                // gradient and the second is the bottom.
                int[] colors = {AppManager.getInstance().getColorWithRGB(sTopColor), AppManager.getInstance().getColorWithRGB(sBottomColor)};
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                // An 8 dp corner radius, converted to pixels for the current screen density.
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);
                layoutSummary.setBackground(gradient);

            }

        }

        // Summary View Left
        String sSummaryLeftMenuId = "balance";

        // The left menu id defaults to "balance". It is used only to pick which tab to highlight
        // when the left half is tapped.
        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuId").isEmpty() == false) {

            sSummaryLeftMenuId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuId");

        }

        // Final copy for the click listener, because the variable it copies is reassigned and so
        // cannot be captured.
        final String sHomeSummaryLeftMenuId = sSummaryLeftMenuId;

        // Currency symbol followed by the raw balance text. This is read even when the id is
        // overridden, so appContent needs a "balance" object in every case.
        String sTextSummaryLeft = AppManager.getInstance().getCurrencySymbol() + AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");

        // For this menu id the total shows subscription state instead of money.
        if (sSummaryLeftMenuId.equals("carwashmemberclub")) {

            String sActiveSubscription = AppManager.getInstance().appContent.optJSONObject("settings").optString("activeSubscription");

            // Only an exact "N" shows "None"; any other value, including an empty one, shows
            // "Active".
            if (sActiveSubscription.equals("N")) {

                sTextSummaryLeft = "None";

            } else {

                sTextSummaryLeft = "Active";

            }

        }

        TextView txtSummaryLeftTotal = (TextView) view.findViewById(R.id.text_summary_left_total);
        txtSummaryLeftTotal.setText(sTextSummaryLeft);

        // A non-empty styles description overrides the localized default label.
        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftDescription").isEmpty() == false) {

            sTextSummaryLeftDescription = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftDescription");

        }

        TextView txtSummaryLeftDescription = (TextView) view.findViewById(R.id.text_summary_left_description);
        txtSummaryLeftDescription.setText(sTextSummaryLeftDescription);

        // Summary View Right
        String sSummaryRightMenuId = "loyaltypoints";

        // The right menu id defaults to "loyaltypoints" and selects which count is shown.
        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuId").isEmpty() == false) {

            sSummaryRightMenuId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuId");

        }

        final String sHomeSummaryRightMenuId = sSummaryRightMenuId;

        // Loyalty balance is the fallback for any other id. It is always read first, so a
        // "loyaltypoints" object is required in appContent.
        String sTextSummaryRight = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

        if (sSummaryRightMenuId.equals("referralcode")) {

            // Referral count replaces the points for the referral code summary.
            sTextSummaryRight = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCount");

        } else if (sSummaryRightMenuId.equals("messages")) {

            // For messages, the total is the number of stored push notifications, or "0" when no
            // history has been loaded.
            if (AppManager.getInstance().pushNotificationHistory == null) {

                sTextSummaryRight = "0";

            } else {

                sTextSummaryRight = String.valueOf(AppManager.getInstance().pushNotificationHistory.length());

            }

        }

        TextView txtSummaryRightTotal = (TextView) view.findViewById(R.id.text_summary_right_total);
        txtSummaryRightTotal.setText(sTextSummaryRight);

        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightDescription").isEmpty() == false) {

            sTextSummaryRightDescription = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightDescription");

        }

        TextView txtSummaryRightDescription = (TextView) view.findViewById(R.id.text_summary_right_description);
        txtSummaryRightDescription.setText(sTextSummaryRightDescription);

        // Configure Summary View Controls
        LinearLayout layoutSummaryLeft = (LinearLayout) view.findViewById(R.id.container_summary_left);

        // On tap, the fragment id and title are read fresh from appContent, while the tab to
        // highlight uses the menu id captured when the view was built. Both calls cast the host to
        // TabsActivity.
        layoutSummaryLeft.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i("INFO", "Clicked Summary Left");

                // Play Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Fragment id defaults to "Balance", overridable by homeSummaryLeftFragmentId.
                String sSelectedFragmentId = "Balance";

                if (AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftFragmentId").isEmpty() == false) {

                    sSelectedFragmentId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftFragmentId");

                }

                // Title passed to the activity, defaulting to "Balance" unless
                // homeSummaryLeftMenuTitle is set.
                String sSelectedFeatureName = "Balance";

                if (AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuTitle").isEmpty() == false) {

                    sSelectedFeatureName = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryLeftMenuTitle");

                }

                // Highlight the Selected Item
                ((TabsActivity) getActivity()).highlightSelectedTab(sHomeSummaryLeftMenuId);
                ((TabsActivity) getActivity()).displayFragment(sSelectedFragmentId, sSelectedFeatureName, false, null);

            }

        });

        LinearLayout layoutSummaryRight = (LinearLayout) view.findViewById(R.id.container_summary_right);

        // Mirrors the left listener, with defaults of "LoyaltyPoints" for the fragment and
        // "Loyalty Points" for the title.
        layoutSummaryRight.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i("INFO", "Clicked Summary Right");

                // Play Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                String sSelectedFragmentId = "LoyaltyPoints";

                if (AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightFragmentId").isEmpty() == false) {

                    sSelectedFragmentId = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightFragmentId");

                }

                String sSelectedFeatureName = "Loyalty Points";

                if (AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuTitle").isEmpty() == false) {

                    sSelectedFeatureName = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeSummaryRightMenuTitle");

                }

                // Highlight the Selected Item
                ((TabsActivity) getActivity()).highlightSelectedTab(sHomeSummaryRightMenuId);
                ((TabsActivity) getActivity()).displayFragment(sSelectedFragmentId, sSelectedFeatureName, false, null);

            }

        });

        // Clears entries from an earlier view creation before the list is refilled.
        quickLinkMenuItems.clear();

        JSONArray jsonArray = AppManager.getInstance().menuItems;

        if (jsonArray != null) {

            // Every entry must be a JSON object, since optJSONObject yields null otherwise and
            // optString would then fail.
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject object = jsonArray.optJSONObject(i);
                String sQuickLink = object.optString("quickLink");

                // Only entries whose quickLink is exactly "Y" become quick links, and they keep
                // their array order.
                if (sQuickLink.equals("Y" )) {

                    // Missing keys come through as empty strings, because optString returns "" for
                    // absent names.
                    MenuItem menuItem = new MenuItem(object.optString("id"), object.optString("quickLinkName"), object.optString("featureName"), object.optString("quickLinkImageUrl"), object.optString("fragmentId"));
                    quickLinkMenuItems.add(menuItem);

                }

            }

        }

        // Quick Links
        LinearLayout layoutQuickLinks = (LinearLayout) view.findViewById(R.id.container_quick_links);
        // Empties the container so it holds only the rows built below.
        layoutQuickLinks.removeAllViews();

        // Each pass builds one row from items i and i+1; the extra increment at the end of the
        // body makes i advance by two. For example, five items give rows (0,1), (2,3) and (4,
        // spacer).
        for (int i = 0; i < quickLinkMenuItems.size(); i++) {

            final MenuItem menuItemLeft = quickLinkMenuItems.get(i);

            LinearLayout layoutQuickLinkHorizontal = new LinearLayout(context);
            layoutQuickLinkHorizontal.setOrientation(LinearLayout.HORIZONTAL);

            // Full-width row with an 18 dp gap below it.
            LinearLayout.LayoutParams paramsLayoutQuickLinkHorizontal = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            paramsLayoutQuickLinkHorizontal.setMargins(0, 0, 0, AppManager.getInstance().getPixelValueFromDpValue(18));
            layoutQuickLinkHorizontal.setLayoutParams(paramsLayoutQuickLinkHorizontal);

            ImageView imgQuickLinkLeft = new ImageView(context);
            imgQuickLinkLeft.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Zero width with weight 1 splits the row evenly with the right slot. adjustViewBounds
            // with wrap-content height lets the height follow the image's aspect ratio.
            LinearLayout.LayoutParams paramsImgQuickLinkLeft = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            imgQuickLinkLeft.setLayoutParams(paramsImgQuickLinkLeft);
            imgQuickLinkLeft.setAdjustViewBounds(true);

            // Empty image URLs become null, for the same reason as the background load.
            Picasso.with(context)
                    .load(menuItemLeft.getImageUrl().isEmpty() ? null : menuItemLeft.getImageUrl())
                    .into(imgQuickLinkLeft);

            imgQuickLinkLeft.setClickable(true);

            imgQuickLinkLeft.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Log.i("INFO", "Selected Quick Link ID [" + menuItemLeft.getId() + "]");

                    // Play Sound Effect
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    String sSelectedId = menuItemLeft.getId();
                    String sSelectedFragmentId = menuItemLeft.getFragmentId();
                    String sSelectedFeatureName = menuItemLeft.getFeatureName();

                    // A "Contact" fragment id is shown as the "Locations" fragment; the
                    // highlighted tab still uses the item's own id.
                    if (sSelectedFragmentId.equals("Contact")) {

                        sSelectedFragmentId = "Locations";

                    }

                    // Highlight the Selected Item
                    ((TabsActivity) getActivity()).highlightSelectedTab(sSelectedId);
                    ((TabsActivity) getActivity()).displayFragment(sSelectedFragmentId, sSelectedFeatureName, false, null);

                }

            });

            layoutQuickLinkHorizontal.addView(imgQuickLinkLeft);

            // Fixed 18 dp transparent gutter with weight 0, so it keeps its size between the two
            // images.
            View viewSpacer = new View(context);

            int iMenuMargin = AppManager.getInstance().getPixelValueFromDpValue(18);
            LinearLayout.LayoutParams paramsViewSpacer = new LinearLayout.LayoutParams(iMenuMargin, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            viewSpacer.setLayoutParams(paramsViewSpacer);
            viewSpacer.setBackgroundColor(Color.TRANSPARENT);

            layoutQuickLinkHorizontal.addView(viewSpacer);

            // Fills the right slot only when a next item exists.
            if (i + 1 < quickLinkMenuItems.size()) {

                final MenuItem menuItemRight = quickLinkMenuItems.get(i + 1);

                ImageView imgQuickLinkRight = new ImageView(context);
                imgQuickLinkRight.setScaleType(ImageView.ScaleType.CENTER_CROP);

                LinearLayout.LayoutParams paramsImgQuickLinkRight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                imgQuickLinkRight.setLayoutParams(paramsImgQuickLinkRight);
                imgQuickLinkRight.setAdjustViewBounds(true);

                Picasso.with(context)
                        .load(menuItemRight.getImageUrl().isEmpty() ? null : menuItemRight.getImageUrl())
                        .into(imgQuickLinkRight);

                imgQuickLinkRight.setClickable(true);

                imgQuickLinkRight.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        Log.i("INFO", "Selected Quick Link ID [" + menuItemRight.getId() + "]");

                        // Play Sound Effect
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        String sSelectedId = menuItemRight.getId();
                        String sSelectedFragmentId = menuItemRight.getFragmentId();
                        String sSelectedFeatureName = menuItemRight.getFeatureName();

                        // Same "Contact" to "Locations" redirection as the left image.
                        if (sSelectedFragmentId.equals("Contact")) {

                            sSelectedFragmentId = "Locations";

                        }

                        // Highlight the Selected Item
                        ((TabsActivity) getActivity()).highlightSelectedTab(sSelectedId);
                        ((TabsActivity) getActivity()).displayFragment(sSelectedFragmentId, sSelectedFeatureName, false, null);

                    }

                });

                layoutQuickLinkHorizontal.addView(imgQuickLinkRight);

            } else {

                // With an odd item count, this weighted empty spacer holds the last image at half
                // width instead of letting it stretch across the row.
                View viewRightSpacer= new View(context);

                LinearLayout.LayoutParams paramsViewRightSpacer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                viewRightSpacer.setLayoutParams(paramsViewRightSpacer);
                viewRightSpacer.setBackgroundColor(Color.TRANSPARENT);

                layoutQuickLinkHorizontal.addView(viewRightSpacer);

            }

            layoutQuickLinks.addView(layoutQuickLinkHorizontal);
            // Second increment that skips the item already placed on the right.
            i++;

        }

        // Calling equals on the literal handles an absent value, but appContent must still contain
        // a "freereward" object.
        if ("Y".equals(AppManager.getInstance().appContent.optJSONObject("freereward").optString("active"))) {

            String sFeatureName = AppManager.getInstance().appContent.optJSONObject("freereward").optString("title");
            String sFragmentName = "Loyalty";

            // Looks up the menu label of the Loyalty fragment for the dialog text, falling back to
            // "Loyalty".
            if (jsonArray!=null) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject object = jsonArray.optJSONObject(i);
                    String sFragmentId = object.optString("fragmentId");

                    // If several entries match, the last one wins, because the loop does not stop
                    // at the first match.
                    if (sFragmentId.equals("Loyalty")) {

                        sFragmentName = object.optString("featureName");

                    }

                }

            }

            // Built from the attached context, so it appears over the host every time the view is
            // created while the reward is active.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setTitle("Your Free Reward Is Waiting!");

            // For example, a title "Free Wash" and label "Rewards" give "Are you ready to redeem
            // your Free Wash?" followed by an instruction to tap the "Rewards" menu button.
            alertDialog.setMessage("Are you ready to redeem your " + sFeatureName +"?" + "\n\nJust click on the \"" + sFragmentName + "\" menu button for your instructions.");

            // The single button only closes the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                }

            });

            alertDialog.show();

        }

        // Check Display Download App Credit Prompt
        AppManager.getInstance().checkDisplayDownloadCreditPrompt(context);

        // Get Animated Controls
        Animation slideDownFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One animation instance drives both the greeting and the summary box, so those two views
        // slide in together.
        Animation slideRightFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideUpFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Animate Controls
        imgHomeViewLogo.startAnimation(slideDownFadeIn);
        txtHomeWelcomeMessage.startAnimation(slideRightFadeIn);
        layoutSummary.startAnimation(slideRightFadeIn);
        // The quick-link rows rise from the bottom while the logo drops from the top.
        layoutQuickLinks.startAnimation(slideUpFadeIn);

        // Configure Header Font Properties
        AppManager.getInstance().configureHeaderFont(context, txtHomeWelcomeMessage);

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside HomeDashboardFragment onDetach...");

        super.onDetach();
        // Cleared after the superclass detaches. The click listeners use getActivity rather than
        // this field.
        context = null;

    }

    /**
     * Holds the five string values copied from one quick-link menu entry. They are set only by the
     * constructor and read through the getters.
     */
    public class MenuItem {

        private String id;
        private String quickLinkName;
        private String featureName;
        private String imageUrl;
        private String fragmentId;

        /**
         * Logs every value, then stores them unchanged; any of them may be empty.
         */
        public MenuItem(String id, String quickLinkName, String featureName, String imageUrl, String fragmentId) {

            Log.i("INFO", "Creating Menu Item... ID [" + id + "], Quick Link Name [" + quickLinkName + "], Feature Name [" + featureName + "], Image URL [" + imageUrl + "], Fragment ID [" + fragmentId + "]");

            this.id = id;
            this.quickLinkName = quickLinkName;
            this.featureName = featureName;
            this.imageUrl = imageUrl;
            this.fragmentId = fragmentId;

        }

        public String getId() {

            return id;

        }

        public String getQuickLinkName() {

            return quickLinkName;

        }

        public String getFeatureName() {

            return featureName;

        }

        public String getImageUrl() {

            return imageUrl;

        }

        public String getFragmentId() {

            return fragmentId;

        }

    }

}
