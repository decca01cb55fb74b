/*
 * Shows a membership step that asks whether the vehicle has restricted accessories, then passes
 * the answer on. onAttach stores the host context and onCreateView inflates the layout.
 * onViewCreated reads styling and image URLs from AppManager's shared appContent JSON, loads
 * images with Picasso, applies optional colors, wires the help text and the Yes and No buttons,
 * and starts entry animations. Each button writes "Y" or "N" under a restrictions key into the
 * parameters map from the fragment arguments, then asks TabsActivity to show the program-selection
 * fragment. The background image arrives asynchronously and may be blurred before it is set on the
 * container.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;

public class CarWashMembershipRestrictionsFragment extends Fragment {

    /**
     * Host context, set on attach and cleared on detach; the logo load, the help dialog and the
     * animation loading all read it, so they rely on the fragment being attached when they run.
     */
    Context context;
    /**
     * Assigned before the background load starts so the asynchronous Picasso callback always finds
     * the container to paint.
     */
    FrameLayout frameLayout;

    /**
     * Either attach overload may be the one the platform calls, depending on its level; both store
     * the same context, so later code sees it whichever runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMembershipRestrictionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMembershipRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMembershipRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMembershipRestrictionsFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership_restrictions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMembershipRestrictionsFragment onViewCreated...");

        try {
            // getJSONObject throws when "styles" is absent. The catch at the end then
            // skips the whole rest of this method, leaving the buttons without listeners. Later
            // lookups use optJSONObject and optString, so missing keys there do not abort, but
            // optJSONObject returns null when "styles" is missing.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it only serves as a Picasso target so
            // its drawable can be copied onto the container's background.
            final ImageView backgroundImageView = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_car_wash_membership_restrictions_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImageView, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // blur is applied when the setting is empty or "Y"
                    boolean applyBlurEffect = false;
                    // optString returns an empty string when the key is absent, so blurring is the
                    // default and only a value other than "Y" turns it off.
                    String backgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (backgroundImageBlur.isEmpty() || backgroundImageBlur.equals("Y")) {
                        applyBlurEffect = true;
                    }
                    if (!applyBlurEffect) {
                        frameLayout.setBackground(backgroundImageView.getDrawable());
                    }
                    else {
                        try {

                            // Blurring a quarter-size copy and scaling it back up spreads the blur
                            // and costs less memory and time. For a 1000x600 image the copy is
                            // 250x150 and the result is 1000x600 again. Int truncation can shrink
                            // odd sizes: a width of 1001 becomes 250 and then 1000.
                            Bitmap bitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();
                            int scaledWidth = (int)((double)bitmap.getWidth() * (0.25));
                            int scaledHeight = (int)((double)bitmap.getHeight() * (0.25));
                            // The false filter flag picks nearest-neighbour scaling, and the blur
                            // step smooths the result.
                            Bitmap blurredSourceBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                            bitmap = AppManager.getInstance().blurImage(blurredSourceBitmap);
                            int resultingWidth = (int)((double)bitmap.getWidth() * (4.0));
                            int resultingHeight = (int)((double)bitmap.getHeight() * (4.0));
                            bitmap = Bitmap.createScaledBitmap(bitmap, resultingWidth, resultingHeight, false);
                            backgroundImageView.setImageBitmap(bitmap);

                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                        catch (OutOfMemoryError e) {
                            Log.e("ERROR","OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    // On failure the container keeps the background from its layout.
                    Log.i("INFO","Failed to Load Background Image with Picasso...");
                }
            });

            // getJSONObject throws when "carwashmembership" is missing, which, like a missing
            // "styles", ends setup in the catch below. A missing logo key gives an empty string,
            // which the trim check skips along with whitespace-only values.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");
            final ImageView imageView = view.findViewById(R.id.img_car_wash_membership_app_logo);
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(carWashLogoImageUrl).into(imageView);
            }


            // check to see if custom car wash restrictions image URL is specified...
            String carWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // The check only asks that "http" appear somewhere in the value, so both http and
            // https URLs pass. Otherwise the layout's own restrictions image stays.
            if (!carWashRestrictionsImageUrl.isEmpty() && carWashRestrictionsImageUrl.indexOf("http") >= 0) {
                Log.i("INFO","Got Car Wash Restrictions Image URL [" + carWashRestrictionsImageUrl + "]");
                ImageView restrictionsImageView = view.findViewById(R.id.img_car_wash_membership_restrictions);
                restrictionsImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // NO_CACHE makes Picasso skip its memory cache for this load, so a replaced image
                // at the same URL is fetched again rather than served from memory.
                Picasso.with(view.getContext()).load(carWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(restrictionsImageView);
            }

            // restrictions help...
            TextView carWashMembershipRestrictionsHelpTextView = view.findViewById(R.id.text_car_wash_membership_restrictions_help);
            carWashMembershipRestrictionsHelpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO","Pressed CLICK FOR HELP...");

                    // Built with AppManager's instance as its context, so the ruler image does not
                    // depend on the fragment's context.
                    ImageView rulerImageView = new ImageView(AppManager.getInstance());
                    rulerImageView.setImageResource(R.drawable.ruler_6_inches);

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    alertDialog.setView(rulerImageView);

                    // The neutral button only dismisses, so the dialog is purely informational and
                    // nothing is recorded.
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            });

            // restrictions yes button...
            final Button yesButton = view.findViewById(R.id.button_car_wash_membership_restrictions_yes);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO","Pressed YES...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Both buttons add their answer to the map passed in the arguments, then
                    // forward that same map, so values set by earlier steps reach the
                    // program-selection fragment along with the new flag.
                    Bundle bundle = getArguments();
                    HashMap hashMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                    hashMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "Y");
                    ((TabsActivity)getActivity()).displayFragment("CarWashMembershipSelectProgram","",false, hashMap);
                }
            });

            // restrictions no button...
            final Button noButton = view.findViewById(R.id.button_car_wash_membership_restrictions_no);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO","Pressed NO...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    Bundle bundle = getArguments();
                    HashMap hashMap = (HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                    hashMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "N");
                    ((TabsActivity)getActivity()).displayFragment("CarWashMembershipSelectProgram","",false, hashMap);
                }
            });

            TextView carWashMembershipRestrictionsQuestionTextView = view.findViewById(R.id.text_car_wash_membership_restrictions_question);
            {
                String carWashMembershipTextColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                String carWashMembershipButtonColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

                int textColorRGB = 0;
                boolean foundTextColor = false;
                // A color is applied only when the value is non-empty and contains "rgb"; anything
                // else leaves the layout's colors in place.
                if (!carWashMembershipTextColorRGB.isEmpty() && carWashMembershipTextColorRGB.indexOf("rgb") >= 0) {
                    foundTextColor = true;
                }
                if (foundTextColor) {
                    textColorRGB = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColorRGB);
                    carWashMembershipRestrictionsQuestionTextView.setTextColor(textColorRGB);
                }

                int buttonColorRGB = 0;
                boolean foundButtonColor = false;
                if (!carWashMembershipButtonColorRGB.isEmpty() && carWashMembershipButtonColorRGB.indexOf("rgb") >= 0) {
                    foundButtonColor = true;
                }
                if (foundButtonColor) {
                    buttonColorRGB = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColorRGB);
                    // One GradientDrawable is shared by both buttons, so any later change to its
                    // color or radius shows on both.
                    GradientDrawable shape =  new GradientDrawable();
                    // The 8 dp corner radius goes through AppManager's conversion, keeping the
                    // rounding the same size on screens of different densities.
                    shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setColor(buttonColorRGB);
                    yesButton.setBackground(shape);
                    noButton.setBackground(shape);
                }
            }

            Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // slideInLeft is one Animation object started on three views, so they slide in
            // together with the same timing.
            Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            ImageView carWashMembershipRestrictionImageView = view.findViewById(R.id.img_car_wash_membership_restrictions);
            // These animations start whether or not the Picasso loads have finished; images that
            // arrive later appear in views that are already animating or in place.
            imageView.startAnimation(slideInTop);
            carWashMembershipRestrictionsQuestionTextView.startAnimation(slideInLeft);
            carWashMembershipRestrictionImageView.startAnimation(slideInLeft);
            carWashMembershipRestrictionsHelpTextView.startAnimation(slideInLeft);
            yesButton.startAnimation(slideInBottom);
            noButton.startAnimation(slideInBottom);
        }
        catch (JSONException e) {
            // Only logged; whatever setup came after the failing lookup is skipped, including
            // button listeners if the failure happens before they are wired.
            Log.e("ERROR","Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }



    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMembershipRestrictionsFragment onDetach...");
        super.onDetach();
        // super.onDetach runs first, then the reference is dropped so the fragment no longer holds
        // on to its former host.
        context = null;
    }
}
