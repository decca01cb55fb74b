/*
 * Shows the second onboarding screen of the car wash membership flow, filled from AppManager's
 * appContent JSON. onViewCreated sets a background image, blurred by default, on the container
 * FrameLayout, loads the logo and welcome text, and shows the monthly price of the primary
 * subscription plan. It then applies colours from "styles" and starts the entrance animations. The
 * Continue button calls swipeLeft, which tells the host TabsActivity to display
 * "CarWashMembershipOnboarding3". cx lives from onAttach to onDetach and is used for logo loading
 * and animation inflation.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipOnboarding2Fragment extends Fragment {

    /**
     * Host context, valid only between onAttach and onDetach.
     */
    Context cx;

    /**
     * Background container; assigned before the Picasso request so the asynchronous callback finds
     * it set.
     */
    FrameLayout flBackground;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Whichever onAttach overload runs, cx ends up as the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        cx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onCreateView...");
        // Not attached to container here; the fragment manager inserts the returned view.
        return inflater.inflate(R.layout.fragment_car_wash_membership_onboarding2, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onViewCreated...");

        // Missing "styles", "carwashmembership", "carWashWelcomeText2" or "subscriptions" throws,
        // and every step after the failing lookup is skipped.
        try {
            //--- DISPLAY BACKGROUND IMAGE SECTION ---------------------------------------------
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // Off-screen target view used only to receive Picasso's decoded drawable.
            final ImageView imgBackground = new ImageView(view.getContext());
            flBackground = view.findViewById(R.id.fragment_car_wash_membership_onboarding2_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imgBackground
                    , new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // The effective rule is to blur when the flag is empty or missing, or
                            // equals "Y", and otherwise to show the image as loaded.
                            if (viewBackgroundImageBlur.isEmpty() == true || (viewBackgroundImageBlur.isEmpty() == false && viewBackgroundImageBlur.equals("Y") == true)) {
                                try {
                                    // Blur a quarter-size copy, then scale it back up
                                    Bitmap blurredSource;
                                    BitmapDrawable drawable = (BitmapDrawable) imgBackground.getDrawable();
                                    Bitmap bitmap = drawable.getBitmap();

                                    // The image is shrunk to a quarter size, blurred, then
                                    // enlarged ×4. A 1080x1920 bitmap becomes 270x480 and then
                                    // 1080x1920 again, and sizes not divisible by 4 lose up to 3
                                    // pixels.
                                    int scaleWidth = (int)((double)bitmap.getWidth() * 0.25);
                                    int scaleHeight = (int)((double)bitmap.getHeight() * 0.25);
                                    Bitmap scaledSource = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);

                                    blurredSource = AppManager.getInstance().blurImage(scaledSource);
                                    int newWidth = (int) ((double) blurredSource.getWidth() * 4);
                                    int newHeight = (int) ((double) blurredSource.getHeight() * 4);
                                    Bitmap backgroundBmp = Bitmap.createScaledBitmap(blurredSource, newWidth, newHeight, false);

                                    imgBackground.setImageBitmap(backgroundBmp);

                                    flBackground.setBackground(imgBackground.getDrawable());
                                }
                                catch (OutOfMemoryError oomErr) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oomErr.getMessage() + "]");
                                    flBackground.setBackground(imgBackground.getDrawable());
                                }
                            }
                            else {
                                flBackground.setBackground(imgBackground.getDrawable());
                            }
                        }
                        // No background is set on error; the layout default stays.
                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                }
                );
            //----------------------------------------------------------------------------------
            //--- CARWASH LOGO IMAGE --------------------------------------------------------------
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");

            ImageView imgCarWashMembershipAppLogo = view.findViewById(R.id.img_car_wash_membership_app_logo);
            // A blank URL skips the request, so the layout's logo stays.
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(cx).load(carWashLogoImageUrl).into(imgCarWashMembershipAppLogo);
            }
            //--- CARWASH LOGO IMAGE --------------------------------------------------------------
            //--- CARWASH WELCOME TEXT ------------------------------------------------------------
            String carWashWelcomeText2 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText2");

            TextView txtCarWashMembershipWelcome2 = view.findViewById(R.id.text_car_wash_membership_welcome_2);
            txtCarWashMembershipWelcome2.setText(carWashWelcomeText2);
            //--- CARWASH WELCOME TEXT ------------------------------------------------------------
            //--- CARWASH SUBSCRIPTION PRICING ----------------------------------------------------
            JSONArray subscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");

            String monthlyPricing = "";

            // Takes the first plan whose primaryPlan is exactly "Y"; the break ignores any later
            // duplicates. With no match, monthlyPricing stays "" and the label reads "Just " plus
            // the currency symbol, then " Per Month" with no amount.
            for (int i=0; i < subscriptions.length(); ++i) {
                JSONObject subscription = subscriptions.getJSONObject(i);
                if ("Y".equals(subscription.optString("primaryPlan"))) {
                    monthlyPricing = subscription.optString("monthlyAmountUSD");
                    break;
                }
            }

            // Removes every ".00": "29.00" becomes "29", "100.00" becomes "100", and "29.99" is
            // unchanged.
            monthlyPricing = monthlyPricing.replace(".00", "");

            TextView txtCarWashMembershipPricing = view.findViewById(R.id.text_car_wash_membership_pricing);
            // Built as "Just " plus AppManager's currency symbol, the amount and " Per Month",
            // e.g. "Just " plus symbol plus "29 Per Month".
            txtCarWashMembershipPricing.setText("Just " + AppManager.getInstance().getCurrencySymbol() + monthlyPricing + " Per Month");
            //--- CARWASH SUBSCRIPTION PRICING ----------------------------------------------------

            Button btnContinue = view.findViewById(R.id.button_car_wash_membership_continue);
            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTINUE...");

                    swipeLeft();
                }
            });

            //--- STYLES -----------------------------------------------------------------------------
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Only colours containing "rgb" are used, and only the welcome text is recoloured; the
            // pricing text keeps its layout colour.
            if (carWashMembershipTextColor.isEmpty() == false && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                // Set text color...
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                txtCarWashMembershipWelcome2.setTextColor(textColor);
            }
            if (carWashMembershipButtonColor.isEmpty() == false && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                // Set button color...
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable shape = new GradientDrawable();
                // Corner radius is in pixels, hence the 8dp conversion.
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(buttonColor);

                btnContinue.setBackground(shape);
            }
            //--- STYLES -----------------------------------------------------------------------------

            //--- LOAD ANIMATIONS --------------------------------------------------------------------
            Animation animSlideInTopFadeIn = AnimationUtils.loadAnimation(cx, R.anim.slide_in_top_fade_in);
            // Three animations, one per entrance direction, loaded through cx.
            Animation animSlideInLeftFadeIn = AnimationUtils.loadAnimation(cx, R.anim.slide_in_left_fade_in);
            Animation animSlideInBottomFadeIn = AnimationUtils.loadAnimation(cx, R.anim.slide_in_bottom_fade_in);

            imgCarWashMembershipAppLogo.startAnimation(animSlideInTopFadeIn);
            txtCarWashMembershipWelcome2.startAnimation(animSlideInLeftFadeIn);

            // The pricing text reuses the welcome text's Animation instance, so both slide in
            // together.
            txtCarWashMembershipPricing.startAnimation(animSlideInLeftFadeIn);
            btnContinue.startAnimation(animSlideInBottomFadeIn);
            //--- LOAD ANIMATIONS --------------------------------------------------------------------

            Toast.makeText(AppManager.getInstance(), "Swipe Left or Tap Continue", Toast.LENGTH_LONG).setGravity(Gravity.CENTER, 0, 0);
        }
        catch (JSONException jsonErr) {
            // Logs the JSON failure; the screen keeps whatever was set before the exception.
            Log.e("ERROR", "Exception [" + jsonErr.getClass().getSimpleName() + "] Occurred... Message [" + jsonErr.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipOnboarding2Fragment onDetach...");
        super.onDetach();
        // Clears cx so the detached context is no longer referenced.
        cx = null;
    }

    /**
     * Plays a click on this fragment's view and moves to the next onboarding fragment. It needs a
     * live view and a TabsActivity host.
     */
    public void swipeLeft(){
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipOnboarding3", "", false, null);
    }

}
