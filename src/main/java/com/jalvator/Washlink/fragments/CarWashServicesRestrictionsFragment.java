/*
 * Shows a yes/no question about vehicle restrictions, styled from the shared JSON app content held
 * by AppManager. onViewCreated reads the "styles" and "carwashservices" objects. It loads a
 * background image, which may be blurred, plus a logo and an optional restrictions image with
 * Picasso. It then colors the question text and both buttons and starts slide-in animations.
 * Either button writes "Y" or "N" into the parameters map from the fragment arguments and asks
 * TabsActivity to show "CarWashServicesSelectProgram" with that map.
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

public class CarWashServicesRestrictionsFragment extends Fragment {

    /**
     * Host context, set by both onAttach overloads and cleared in onDetach; the logo load, the
     * animations and the help dialog builder read it.
     */
    Context context;
    /**
     * Container whose background the Picasso callback replaces; it is assigned before the load
     * starts so the callback never sees it unset.
     */
    FrameLayout frameLayout;

    /**
     * Both onAttach overloads store the same context through onAttachToContext, so running both
     * leaves one consistent value.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_car_wash_services_restrictions, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onViewCreated...");
        try {
            // Any missing "styles" object throws JSONException here, which skips the whole setup
            // below, leaving buttons without listeners. A missing "viewBackgroundImageUrl" key
            // gives null, which Picasso treats as no image.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it serves only as Picasso's target so
            // its finished drawable can be copied onto the container.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_services_restrictions_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // optString without a default gives "" for a missing key, so an absent flag
                    // counts as "blur".
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur runs when the flag is empty or exactly "Y"; any other value, such as
                    // "N" or "y", uses the image as loaded.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // The cast relies on Picasso having put a BitmapDrawable into the
                            // target view.
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy keeps the blur cheap; for example
                            // 1080x1920 becomes 270x480, is blurred, and is scaled by 4 back to
                            // 1080x1920. Integer truncation can shave pixels, so 1081 wide gives
                            // 270 and then 1080.
                            int width = (int) ((double) bitmap.getWidth() * 0.25);
                            int height = (int) ((double) bitmap.getHeight() * 0.25);
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            width = (int) ((double) bitmap.getWidth() * 4.0);
                            height = (int) ((double) bitmap.getHeight() * 4.0);
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            backgroundImage.setImageBitmap(bitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError error) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure no background is set, so the container keeps whatever background
                    // its layout gives it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
            // getJSONObject here also throws when "carwashservices" is missing, which ends the
            // setup in the same way as a missing "styles".
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").optString("carWashLogoImageUrl", null);
            ImageView imgAppLogo = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
            Picasso.with(context).load(carWashLogoImageUrl).into(imgAppLogo);
            // "styles" is known to exist by this point because the getJSONObject call above would
            // have thrown otherwise, so optJSONObject does not return null here.
            final String carWashServicesRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // The image loads only when the value is non-empty and contains "http" somewhere;
            // otherwise the view keeps the image from its layout.
            if (!carWashServicesRestrictionsImageUrl.isEmpty() && (carWashServicesRestrictionsImageUrl.indexOf("http") >= 0)) {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + carWashServicesRestrictionsImageUrl + "]");
                ImageView imgCarWashServicesRestrictions = (ImageView) view.findViewById(R.id.img_car_wash_services_restrictions);
                imgCarWashServicesRestrictions.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // NO_CACHE skips the memory-cache lookup, so each display fetches the image again
                // rather than reusing a copy held in memory.
                Picasso.with(view.getContext()).load(carWashServicesRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(imgCarWashServicesRestrictions);
            }
            TextView helpText = (TextView)view.findViewById(R.id.text_car_wash_services_restrictions_help);
            helpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CLICK FOR HELP...");
                    ImageView imageView = new ImageView(AppManager.getInstance());
                    imageView.setImageResource(R.drawable.ruler_6_inches);
                    // The dialog is built from the context field, so it depends on the fragment
                    // still being attached when the help text is tapped.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, truck hitches, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    // setView places the ruler image below the title and message.
                    alertDialog.setView(imageView);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            Button buttonCarWashRestrictionsYes = (Button)view.findViewById(R.id.button_car_wash_services_restrictions_yes);
            buttonCarWashRestrictionsYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed YES...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // The fragment must have been given arguments holding a HashMap<String,String>
                    // under "BUNDLE_PARAMETERS_MAP"; that map gets the answer added and is then
                    // handed to the next fragment.
                    Bundle bundle = getArguments();
                    HashMap<String,String> parametersMap = (HashMap<String,String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                    // Both buttons write the same key and differ only in the value, "Y" here and
                    // "N" below.
                    parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS", "Y");
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesSelectProgram", "", false, parametersMap);
                }
            });
            Button buttonCarWashRestrictionsNo = (Button)view.findViewById(R.id.button_car_wash_services_restrictions_no);
            buttonCarWashRestrictionsNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed NO...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    Bundle bundle = getArguments();
                    HashMap<String,String> parametersMap = (HashMap<String,String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                    // Setting "N" replaces a "Y" left by an earlier tap, because put overwrites
                    // the existing value for the key.
                    parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS", "N");
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesSelectProgram", "", false, parametersMap);
                }
            });
            TextView textRestrictionsQuestion = (TextView)view.findViewById(R.id.text_car_wash_services_restrictions_question);
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // The text color applies only when the value contains "rgb"; any other format leaves
            // the layout's text color.
            if (!carWashMembershipTextColor.isEmpty()) {
                if (carWashMembershipTextColor.indexOf("rgb") >= 0) {
                    textRestrictionsQuestion.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));
                }
            }
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // A color counts as valid only if it is not the text "null", which is how optString
            // returns a JSON null, is non-empty, and contains "rgb".
            boolean topLeftValid = false;
            boolean bottomRightValid = false;
            if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft)) {
                if (!buttonEnabledBackgroundColorTopLeft.isEmpty()) {
                    if (buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
                        topLeftValid = true;
                    }
                }
            }
            if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight)) {
                if (!buttonEnabledBackgroundColorBottomRight.isEmpty()) {
                    if (buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
                        bottomRightValid = true;
                    }
                }
            }
            // The gradient needs both ends to be valid; it runs top to bottom with the top-left
            // color first. The same drawable instance backs both buttons.
            if (topLeftValid && bottomRightValid) {
                int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                int[] colors = {topLeftColor, bottomRightColor};
                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The corner radius is 8 dp, converted to pixels for the current screen density.
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                drawable.setShape(GradientDrawable.RECTANGLE);
                buttonCarWashRestrictionsYes.setBackground(drawable);
                buttonCarWashRestrictionsNo.setBackground(drawable);
            }
            else if (!carWashMembershipButtonColor.isEmpty()) {
                if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                    int buttonEnabledBackgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setColor(buttonEnabledBackgroundColor);
                    buttonCarWashRestrictionsYes.setBackground(drawable);
                    buttonCarWashRestrictionsNo.setBackground(drawable);
                }
            }
            Animation animationLogoSlideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationTextSlideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationButtonsSlideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            // The restrictions image view is looked up again because the earlier variable exists
            // only inside the URL check; it animates even when no remote image was loaded.
            ImageView imgCarWashServicesRestrictions = (ImageView) view.findViewById(R.id.img_car_wash_services_restrictions);
            imgAppLogo.startAnimation(animationLogoSlideIn);
            // One Animation instance drives the question text, the restrictions image and the help
            // text, so those three move together.
            textRestrictionsQuestion.startAnimation(animationTextSlideIn);
            imgCarWashServicesRestrictions.startAnimation(animationTextSlideIn);
            helpText.startAnimation(animationTextSlideIn);
            buttonCarWashRestrictionsYes.startAnimation(animationButtonsSlideIn);
            buttonCarWashRestrictionsNo.startAnimation(animationButtonsSlideIn);
        }
        catch (JSONException exception) {
            // Only JSON errors are caught; anything set up before the throwing call stays in
            // place, and later steps, including the button listeners, are skipped.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesRestrictionsFragment onDetach...");
        super.onDetach();
        // The reference taken on attach is cleared, so the fragment no longer holds its host once
        // detached.
        context = null;
    }
}
