/*
 * Shows a welcome screen for a new car wash member, built from the JSON held in AppManager's
 * appContent. onViewCreated loads the background image into an off-screen ImageView, optionally
 * blurs it, and copies the result onto the container FrameLayout. It then fills in the logo and
 * welcome text, applies colours from the "styles" object and starts the entrance animations. The
 * Continue button calls swipeLeft, which asks the host TabsActivity to show the
 * "CarWashMembershipCheckIn" fragment. cx is set in onAttach and cleared in onDetach, so the setup
 * code that uses it depends on the fragment being attached.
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

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import org.json.JSONException;

public class CarWashMembershipNewMemberFragment extends Fragment {

    /**
     * Host context captured on attach and cleared in onDetach; onViewCreated uses it for logo
     * loading and animation inflation.
     */
    Context cx;

    /**
     * Container that receives the background drawable; it is assigned in onViewCreated before the
     * Picasso load starts, so the callback can read it.
     */
    FrameLayout flBackground;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads go through onAttachToContext, so cx is set whichever of them the
     * platform invokes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        cx = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership_new_member, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onViewCreated...");

        // A JSONException from any getJSONObject or getString lookup jumps straight to the catch,
        // so every later step (button listener, colours, animations) is skipped and only logged.
        try {
            //--- DISPLAY BACKGROUND IMAGE SECTION ---------------------------------------------
            String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // This ImageView is never added to the layout; it only serves as Picasso's target, so
            // a decoded drawable is available to copy onto flBackground.
            final ImageView imgBackground = new ImageView(view.getContext());
            flBackground = view.findViewById(R.id.fragment_car_wash_membership_new_member_container);
            final String backgroundImageUrl = viewBackgroundImageUrl;

            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(imgBackground
                    , new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // Blurring applies when the flag is missing or empty, or is exactly
                            // "Y"; any other value, such as "N", uses the image unblurred.
                            if (viewBackgroundImageBlur.isEmpty() == true || (viewBackgroundImageBlur.isEmpty() == false && viewBackgroundImageBlur.equals("Y") == true)) {
                                try {
                                    // Blur a quarter-size copy, then scale it back up
                                    Bitmap blurredSource;
                                    // The cast relies on the drawable Picasso placed in
                                    // imgBackground being a BitmapDrawable.
                                    BitmapDrawable drawable = (BitmapDrawable) imgBackground.getDrawable();
                                    Bitmap bitmap = drawable.getBitmap();

                                    // Downscaling before the blur keeps it cheap; for example,
                                    // 1080x1920 becomes 270x480, and after blurImage it is scaled
                                    // ×4 back to 1080x1920. Truncation can drop up to 3 pixels: a
                                    // width of 1083 gives 270 and then 1080.
                                    int scaleWidth = (int)((double)bitmap.getWidth() * 0.25);
                                    int scaleHeight = (int)((double)bitmap.getHeight() * 0.25);
                                    // filter=false scales with nearest-neighbour sampling, in both
                                    // directions.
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
                        // On a failed load, flBackground keeps the background from the layout.
                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                }
                );
            //----------------------------------------------------------------------------------

            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");

            ImageView imgCarWashMembershipAppLogo = view.findViewById(R.id.img_car_wash_membership_app_logo);
            // A missing or blank logo URL skips loading and leaves the layout's default image in
            // place.
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(cx).load(carWashLogoImageUrl).into(imgCarWashMembershipAppLogo);
            }

            // getString, unlike optString, throws when the key is missing, which aborts the rest
            // of setup.
            String carWashNewMemberWelcome = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashNewMemberWelcome");

            TextView txtCarWashMembershipNewMemberWelcome = view.findViewById(R.id.text_car_wash_membership_new_member_welcome);
            txtCarWashMembershipNewMemberWelcome.setText(carWashNewMemberWelcome);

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
            // A colour is applied only when the string contains "rgb"; anything else keeps the
            // layout's colour. getColorWithRGB turns the string into an int colour.
            if (carWashMembershipTextColor.isEmpty() == false && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                // Set text color...
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                txtCarWashMembershipNewMemberWelcome.setTextColor(textColor);
            }
            if (carWashMembershipButtonColor.isEmpty() == false && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                // Set button color...
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable shape = new GradientDrawable();
                // GradientDrawable takes its radius in pixels, so 8dp is converted first.
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(buttonColor);

                btnContinue.setBackground(shape);
            }
            //--- STYLES -----------------------------------------------------------------------------

            //--- LOAD ANIMATIONS --------------------------------------------------------------------
            Animation animSlideInTopFadeIn = AnimationUtils.loadAnimation(cx, R.anim.slide_in_top_fade_in);
            // Each view gets its own animation and direction, and all three start together when
            // the view is created.
            Animation animSlideInLeftFadeIn = AnimationUtils.loadAnimation(cx, R.anim.slide_in_left_fade_in);
            Animation animSlideInBottomFadeIn = AnimationUtils.loadAnimation(cx, R.anim.slide_in_bottom_fade_in);

            imgCarWashMembershipAppLogo.startAnimation(animSlideInTopFadeIn);
            txtCarWashMembershipNewMemberWelcome.startAnimation(animSlideInLeftFadeIn);
            btnContinue.startAnimation(animSlideInBottomFadeIn);
            //--- LOAD ANIMATIONS --------------------------------------------------------------------
        }
        catch (JSONException jsonErr) {
            Log.e("ERROR", "Exception [" + jsonErr.getClass().getSimpleName() + "] Occurred... Message [" + jsonErr.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipNewMemberFragment onDetach...");
        super.onDetach();
        // cx is nulled after detaching; the background callback uses view.getContext() instead, so
        // it does not depend on cx.
        cx = null;
    }

    /**
     * Plays a click on the fragment's view and asks the host to show the check-in fragment. The
     * fragment's view must exist and its activity must be a TabsActivity.
     */
    public void swipeLeft(){
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
    }

}
