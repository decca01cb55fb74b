/*
 * Shows a membership screen that asks whether the vehicle has accessories that fall under the
 * wash's restrictions, and records the answer before moving on. All setup happens in
 * onViewCreated: style and membership values are read from the shared AppManager content, images
 * load asynchronously with Picasso, and button colours and entry animations are applied. The
 * context field is filled by either onAttach overload and cleared in onDetach, so code that uses
 * it runs between those calls. Both answer buttons write a Y or N flag into the argument map and
 * hand it to TabsActivity to show the program selection screen.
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

public class CarWashMemberClubRestrictionsFragment extends Fragment {

    /**
     * Host context captured at attach time; used for Picasso, the animations and the help dialog,
     * and null again after onDetach.
     */
    Context context;
    /**
     * Container that receives the loaded background image; kept as a field because the Picasso
     * callback sets it, possibly after onViewCreated has returned.
     */
    FrameLayout frameLayout;

    /**
     * Newer platforms call this overload and older ones call the Activity overload; both funnel
     * into onAttachToContext so the context field is set either way.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_car_wash_member_club_restrictions, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onViewCreated...");
        try {
            // getJSONObject throws JSONException when styles is missing; a missing image key
            // yields null here rather than an empty string because of the explicit fallback.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it only holds the downloaded drawable
            // so it can be copied into the frame background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_car_wash_member_club_restrictions_container);
            // The callback may run after this method has returned, which is why frameLayout is
            // assigned before the load starts.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String blurImageOption = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The plain image is used only when the blur option is non-empty and differs
                    // from Y; an empty or missing option and Y both take the blur branch, since
                    // the second operand adds nothing once the first has ruled out empty.
                    if(!(blurImageOption.isEmpty()) && (blurImageOption.isEmpty() || !(blurImageOption.equals("Y")))) {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    else
                    {
                        try {
                            // Blur a quarter-size copy, then scale it back up
                            Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Casting truncates, so a 1001x803 image becomes 250x200 and comes
                            // back at 1000x800 if blurImage keeps the size; filter false means no
                            // bilinear smoothing on either scale.
                            int scaledWidth = (int)(bitmap.getWidth() * 0.25);
                            int scaledHeight = (int)(bitmap.getHeight() * 0.25);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            // Scaling from the blurred bitmap's own size makes the output follow
                            // whatever size blurImage returns.
                            scaledWidth = (int)(blurredBitmap.getWidth() * 4.0);
                            scaledHeight = (int)(blurredBitmap.getHeight() * 4.0);
                            scaledBitmap = Bitmap.createScaledBitmap(blurredBitmap, scaledWidth, scaledHeight, false);
                            backgroundImage.setImageBitmap(scaledBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError oom) {

                            // If either bitmap allocation runs out of memory the unblurred image
                            // is used instead, so the screen still gets a background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oom.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {

                    // On failure the frame keeps its existing background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // A missing carwashmembership object throws, while a missing logo key gives an empty
            // string and leaves the logo view unchanged.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");
            ImageView appLogo = view.findViewById(R.id.img_car_wash_member_club_app_logo);
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(carWashLogoImageUrl).into(appLogo);
            }

            final String carWashRestrictionsImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashRestrictionsImageUrl");
            // The URL must be non-empty and contain http somewhere; otherwise the restrictions
            // image view keeps whatever it already shows.
            if( !( carWashRestrictionsImageUrl.isEmpty() ) && carWashRestrictionsImageUrl.indexOf("http") >= 0 ) {

                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + carWashRestrictionsImageUrl + "]");
                ImageView img = view.findViewById(R.id.img_car_wash_member_club_restrictions);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // NO_CACHE stops Picasso reading or storing this image in its memory cache, so a
                // changed image at the same URL is decoded fresh each time the screen opens.
                Picasso.with(view.getContext()).load(carWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(img);
            }

            TextView helpLink = view.findViewById(R.id.text_car_wash_member_club_restrictions_help);
            helpLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed CLICK FOR HELP...");
                    // AppManager.getInstance() serves as the view's Context here, not the
                    // fragment's context field.
                    ImageView img = new ImageView(AppManager.getInstance());
                    img.setImageResource(R.drawable.ruler_6_inches);
                    // The dialog is built with the context field, which is only set while the
                    // fragment is attached.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Vehicle Accessories Warning");
                    alertDialog.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, " +
                                           "truck hitches, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our " +
                                           "wash equipment caused by vehicle accessories.");
                    alertDialog.setView(img);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });

            Button yesButton = view.findViewById(R.id.button_car_wash_member_club_restrictions_yes);
            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed YES...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // Reads the map carried through the membership flow from the fragment
                    // arguments, adds this answer and forwards that map to the next screen.
                    HashMap<String, Object> hashmap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // Y here and N on the other button are the only difference between the two
                    // answers; both open the same next screen.
                    hashmap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "Y");
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectProgram", "", false, hashmap);
                }
            });

            Button noButton = view.findViewById(R.id.button_car_wash_member_club_restrictions_no);
            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed NO...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    HashMap<String, Object> hashmap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    hashmap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS", "N");
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectProgram", "", false, hashmap);
                }
            });

            TextView questionText = view.findViewById(R.id.text_car_wash_member_club_restrictions_question);
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Text colour is applied only when the value contains rgb, the form passed to
            // getColorWithRGB throughout this class.
            if( !(carWashMembershipTextColor.isEmpty()) && carWashMembershipTextColor.indexOf("rgb") >= 0 ) {

                questionText.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));
            }
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // Each colour counts as present only if it is non-null, not the literal text null,
            // non-empty and contains rgb; the null-text check matters because Android's org.json
            // optString turns a JSON null into the string null.
            boolean topLeftGradientPresent = ( buttonEnabledBackgroundColorTopLeft != null && !("null".equals(buttonEnabledBackgroundColorTopLeft)) && !(buttonEnabledBackgroundColorTopLeft.isEmpty()) && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0 );
            boolean bottomRightGradientPresent = ( buttonEnabledBackgroundColorBottomRight != null && !("null".equals(buttonEnabledBackgroundColorBottomRight)) && !(buttonEnabledBackgroundColorBottomRight.isEmpty()) && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0 );
            // The gradient needs both ends; with only one present the code falls back to the
            // single button colour.
            if( topLeftGradientPresent && bottomRightGradientPresent ) {

                int[] colors = { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                                 AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight) };
                // TOP_BOTTOM puts the top-left colour at the top edge and the bottom-right colour
                // at the bottom, giving a vertical blend.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The radius is 8 dp passed through getPixelValueFromDpValue, since
                // GradientDrawable takes its corner radius in pixels.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                yesButton.setBackground(gradientDrawable);
                // Both buttons share one drawable instance.
                noButton.setBackground(gradientDrawable);
            }
            else {
                // Fallback to a solid rounded rectangle, used only when this colour also contains
                // rgb; otherwise both buttons keep their existing backgrounds.
                if (!(carWashMembershipButtonColor.isEmpty()) && carWashMembershipButtonColor.indexOf("rgb") >= 0 ) {

                    int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(color);
                    yesButton.setBackground(gradientDrawable);
                    noButton.setBackground(gradientDrawable);
                }
            }

            Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            ImageView imgCarWashMemberClubRestrictions = view.findViewById(R.id.img_car_wash_member_club_restrictions);

            appLogo.startAnimation(slideInTop);
            questionText.startAnimation(slideInLeft);
            // One Animation object is started on three views so they slide in together.
            imgCarWashMemberClubRestrictions.startAnimation(slideInLeft);
            helpLink.startAnimation(slideInLeft);
            yesButton.startAnimation(slideInBottom);
            noButton.startAnimation(slideInBottom);
        }
        catch(JSONException jsonException) {

            // Only JSONException is caught; everything after the failing lookup, including the
            // button listeners and animations, is skipped.
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubRestrictionsFragment onDetach...");
        super.onDetach();
        // Cleared so the detached fragment drops its reference to the host; any later use of
        // context sees null.
        this.context = null;
    }
}
