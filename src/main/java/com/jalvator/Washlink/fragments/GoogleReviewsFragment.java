/*
 * Shows the Google reviews screen: a toolbar styled from app content, a background image loaded
 * with Picasso and optionally blurred, and a continue label. Once the view is created, the views
 * are set up and continueTapped runs at once, handing off to a GoogleReviewsManager built from
 * this fragment and its attached context. Tapping the label runs the same hand-off again. The
 * styles section of the app content decides both the blur and whether the manager shows a ratings
 * prompt or the reviews page. If that section is missing, getJSONObject throws, the rest of the
 * setup is skipped, and the error is only logged.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.GoogleReviewsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleReviewsFragment extends Fragment {

    /**
     * Held between onAttach and onDetach; the toolbar helpers and GoogleReviewsManager receive it,
     * so they get null if used while detached.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GoogleReviewsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside GoogleReviewsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GoogleReviewsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GoogleReviewsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_google_reviews, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside GoogleReviewsFragment onViewCreated...");

        try {

            // Background Image
            JSONObject appContentStylesJSONObject = AppManager.getInstance().appContent.getJSONObject("styles");
            final String backgroundImageUrl = appContentStylesJSONObject.optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it only holds the loaded bitmap, which
            // becomes the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_google_reviews_container);

            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {

                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // Blur Flag
                            String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // Blurs when the flag is empty or exactly Y; any other value, such as
                            // N, sets the image unblurred.
                            if (blurBackgroundImage.isEmpty() || (!blurBackgroundImage.isEmpty() && blurBackgroundImage.equals("Y"))) {

                                try {

                                    // Blur Image
                                    Bitmap bkg = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                                    int originalWidth = bkg.getWidth();
                                    int originalHeight = bkg.getHeight();
                                    // The blur runs on a quarter-size copy that is then scaled
                                    // back up. A 1000x800 image is blurred at 250x200 and returned
                                    // at 1000x800, and truncation can drop pixels, so 1001 wide
                                    // becomes 250 and then 1000.
                                    double scaleFactorPercentage = 0.25;
                                    int blurWidth = (int)(originalWidth * scaleFactorPercentage);
                                    int blurHeight = (int)(originalHeight * scaleFactorPercentage);
                                    bkg = Bitmap.createScaledBitmap(bkg, blurWidth, blurHeight, false);
                                    bkg = AppManager.getInstance().blurImage(bkg);
                                    int scaledWidth = (int)((1.0 / scaleFactorPercentage) * bkg.getWidth());
                                    int scaledHeight = (int)((1.0 / scaleFactorPercentage) * bkg.getHeight());
                                    bkg = Bitmap.createScaledBitmap(bkg, scaledWidth, scaledHeight, false);
                                    backgroundImage.setImageBitmap(bkg);
                                    frameLayout.setBackground(backgroundImage.getDrawable());

                                } catch (OutOfMemoryError ex) {

                                    // Default to No Background Blur
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");
                                    // Falls back to whatever drawable the image view holds,
                                    // normally the unblurred image Picasso loaded.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            } else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            // On failure no background is set, so the container keeps the
                            // background from its layout.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // Top Toolbar Title
            TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_google_reviews_title);
            // The arguments must include MENU_ITEM_TITLE; a missing INCLUDE_BACK_BUTTON reads as
            // false below and hides the back button.
            toolbarTitle.setText(this.getArguments().getString("MENU_ITEM_TITLE"));

            // Top Toolbar Back Button
            final ImageView btnBack = (ImageView)view.findViewById(R.id.img_google_reviews_back_button);
            // Back always shows the More screen through the activity instead of popping the
            // fragment back stack.
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            int btnBackVisibility = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE;
            btnBack.setVisibility(btnBackVisibility);
            AppManager.getInstance().configureBackButtonImage(context, btnBack);

            // Top Toolbar
            final RelativeLayout topToolbar = (RelativeLayout)view.findViewById(R.id.top_toolbar_google_reviews);

            // Configure Navigation Bar's General Appearance
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolbar, toolbarTitle, btnBack);

            TextView textContinueMessage = (TextView)view.findViewById(R.id.text_google_reviews_continue_message);
            textContinueMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Tapped on Google Reviews Continue Button!");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    continueTapped();
                }
            });

            // Running the hand-off right away opens the prompt or page as soon as the screen
            // appears; the continue label lets the user open it again afterwards.
            continueTapped();

        } catch (JSONException ex) {
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside GoogleReviewsFragment onDetach...");
        super.onDetach();
        context = null;
    }


    /**
     * Builds a new GoogleReviewsManager on every call, so no manager state carries over between
     * taps. Only the exact value Y for includeGoogleReviewsFilter selects the ratings prompt; an
     * empty or other value opens the reviews page.
     */
    private void continueTapped() {

        Log.i("INFO", "Continue Tapped");

        GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);

        String featureGoogleReviewsFilter = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeGoogleReviewsFilter");
        if (featureGoogleReviewsFilter.equals("Y")) {
            googleReviewsManager.displayGoogleReviewsRatingsPrompt();
        } else {
            googleReviewsManager.displayGoogleReviewsPage();
        }
    }
}
