/*
 * Asks whether the vehicle carries accessories covered by the fleet restrictions, styling the
 * screen from the shared app content JSON before wiring its controls. A background image is loaded
 * with Picasso into an off-screen ImageView; its success callback may blur it by shrinking to a
 * quarter size, blurring through AppManager and scaling back up, then sets it as the container's
 * background. Yes and No each write "Y" or "N" into the argument parameter map under the
 * has-restrictions key and move to "CarWashFleetSelectProgram". The "styles" and "carwashfleet"
 * objects are read with getJSONObject, so if either is absent the JSONException ends setup at that
 * point and later steps do not run.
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
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class CarWashFleetRestrictionsFragment extends Fragment
{
    /**
     * Set on attach and cleared on detach; used for Picasso, animations and the help dialog
     * builder.
     */
    Context context;

    /**
     * Kept as a field because the asynchronous Picasso success callback reads it after
     * onViewCreated has returned.
     */
    FrameLayout frameLayout;

    public CarWashFleetRestrictionsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    /**
     * Single point where both attach overloads store their Context.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_restrictions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onViewCreated...");

        // STYLES:
        // Get the Background Image URL from the appContent Settings file.
        // Are we supposed to Blur it as well?

        try
        {
            JSONObject appRoot = AppManager.getInstance().appContent;
            // getJSONObject throws JSONException when "styles" is missing, jumping to the catch at
            // the end and skipping everything below.
            JSONObject appRootStyles = appRoot.getJSONObject("styles");
            // The null default means an absent key leaves backgroundImageUrl null rather than an
            // empty string.
            final String backgroundImageUrl = appRootStyles.optString("viewBackgroundImageUrl", null);

            // This ImageView is never added to the layout; it only serves as Picasso's target so
            // its drawable can be copied to the container background.
            final ImageView imageView = new ImageView(view.getContext());

            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_fleet_restrictions_container);

            // Loading is asynchronous: the callback runs after onViewCreated returns, which is why
            // it uses final captured locals and the frameLayout field.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imageView, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // The blur flag is read at callback time from "styles"; an empty value counts
                    // as a request to blur.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur when the setting is missing or set to "Y".
                    if ( viewBackgroundImageBlur.isEmpty() == true || (viewBackgroundImageBlur.isEmpty() == false && viewBackgroundImageBlur.equals("Y") == true) )
                    {
                        try
                        {
                            // Reads back the bitmap Picasso placed in imageView, as a
                            // BitmapDrawable, to get its pixels.
                            Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                            // For a 1080x1920 bitmap this gives 270x480; the int cast truncates,
                            // so a width of 1081 also gives 270.
                            int bitmapScaleWidth = (int)(bitmap.getWidth() * 0.25); // Scale to 25% of the original.
                            int bitmapScaleHeight = (int)(bitmap.getHeight() * 0.25); // Scale to 25% of the original.
                            // Blurring the shrunken copy works on one sixteenth of the pixels;
                            // filter is false, so scaling uses nearest-neighbour sampling.
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmapScaleWidth, bitmapScaleHeight, false);
                            resizedBitmap = AppManager.getInstance().blurImage(resizedBitmap);
                            // Multiplying 270x480 by 4 returns 1080x1920, but the truncated 1081
                            // case comes back as 1080, one pixel narrower than the source.
                            bitmapScaleWidth = (int)(resizedBitmap.getWidth() * 4.0); // Scale back up to 100% of the original.
                            bitmapScaleHeight = (int)(resizedBitmap.getHeight() * 4.0); // Scale back up to 100% of the original.
                            imageView.setImageBitmap(Bitmap.createScaledBitmap(resizedBitmap, bitmapScaleWidth, bitmapScaleHeight, false));

                            // setBackground stretches the drawable to the container's bounds, so a
                            // small size difference from the original does not show as a gap.
                            frameLayout.setBackground(imageView.getDrawable());
                        }
                        catch (OutOfMemoryError e)
                        {
                            // imageView still holds the last bitmap set on it, the unblurred
                            // original unless the final upscale had already succeeded, and that is
                            // used as the background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(imageView.getDrawable());
                        }
                    }
                    else
                    {
                        // Any other non-empty flag, such as "N", shows the downloaded image
                        // without blurring.
                        frameLayout.setBackground(imageView.getDrawable());
                    }
                }

                @Override
                public void onError()
                {
                    // No background is set on failure, so the container keeps whatever the layout
                    // gives it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Throws JSONException when "carwashfleet" is missing; the background load started
            // above still completes and is applied.
            JSONObject carWashFleetContent = appRoot.getJSONObject("carwashfleet");

            String carWashLogoImageUrl = carWashFleetContent.optString("carWashLogoImageUrl");

            // Get the Controls.

            ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);

            // A blank logo URL skips the load and leaves the logo view as the layout defines it.
            if (!carWashLogoImageUrl.trim().isEmpty())
            {
                Picasso.with(this.context).load(carWashLogoImageUrl).into(appLogoImageView);
            }

            // STYLES:
            // Get the Car Wash Restrictions Image URL from appContent Settings File.

            String carWashRestrictionsImageUrl = appRootStyles.optString("carWashRestrictionsImageUrl");
            // The URL must contain "http" somewhere; a value such as "images/r.png" fails the test
            // and the layout's own restrictions image stays.
            if (carWashRestrictionsImageUrl.isEmpty() == false && carWashRestrictionsImageUrl.indexOf("http") >= 0)
            {
                Log.i("INFO", "Got Car Wash Restrictions Image URL [" + carWashRestrictionsImageUrl + "]");

                ImageView restrictionsImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_restrictions);

                restrictionsImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // NO_CACHE skips Picasso's memory-cache lookup for this request, so it is not
                // served from an earlier in-memory copy.
                Picasso.with(view.getContext()).load(carWashRestrictionsImageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(restrictionsImageView);
            }

            TextView helpTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_restrictions_help);

            helpTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed CLICK FOR HELP...");

                    // AppManager.getInstance() is passed where a Context is required, so the ruler
                    // image is created on that object rather than on the fragment's context.
                    final ImageView rulerImageView = new ImageView(AppManager.getInstance());
                    rulerImageView.setImageResource(R.drawable.ruler_6_inches);

                    // The builder uses the stored context field, so this click relies on the
                    // fragment still being attached.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    AlertDialog alert = builder.create();
                    alert.setTitle("Vehicle Accessories Warning");
                    alert.setMessage("Anything that exceeds 6 inches beyond the main body of the vehicle, including taller rear spoilers, wide mirrors, truck hitches, are at risk.\n\nWhen in doubt, leave it out, otherwise you may be liable for damage to our wash equipment caused by vehicle accessories.");
                    // The ruler image is the dialog's custom view, shown along with the title and
                    // message.
                    alert.setView(rulerImageView);
                    // The neutral OK button only dismisses the dialog; no answer is recorded.
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });

                    alert.show();
                }
            });

            Button yesButton = (Button)view.findViewById(R.id.button_car_wash_fleet_restrictions_yes);

            yesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed YES...");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // The map is fetched from the arguments at click time and updated in place;
                    // put replaces an earlier value, so the last button pressed decides the flag.
                    HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "Y");

                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                }
            });

            Button noButton = (Button)view.findViewById(R.id.button_car_wash_fleet_restrictions_no);

            noButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed NO...");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // Same key as the Yes button, with "N"; both lead to the same
                    // program-selection screen.
                    parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS", "N");

                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, parametersMap);
                }
            });

            final TextView questionTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_restrictions_question);

            // The "styles" object is known to exist here because getJSONObject("styles") succeeded
            // above, so optJSONObject does not return null.
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Only a value containing "rgb" is parsed; an empty or other value leaves the layout's
            // text color in place.
            if (carWashMembershipTextColor.isEmpty() == false && carWashMembershipTextColor.indexOf("rgb") >= 0)
            {
                int carWashMembershipTextColorCode = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                questionTextView.setTextColor(carWashMembershipTextColorCode);
            }

            if (carWashMembershipButtonColor.isEmpty() == false && carWashMembershipButtonColor.indexOf("rgb") >= 0)
            {
                int carWashMembershipButtonColorCode = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                // One GradientDrawable instance is set on both buttons, so they get identical
                // rounded backgrounds.
                GradientDrawable buttonBackground = new GradientDrawable();
                // An 8dp corner radius is converted to pixels for the current screen density by
                // AppManager.
                buttonBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonBackground.setShape(GradientDrawable.RECTANGLE);
                buttonBackground.setColor(carWashMembershipButtonColorCode);

                yesButton.setBackground(buttonBackground);
                noButton.setBackground(buttonBackground);
            }

            // As on the fleet QR screen, each Animation instance is shared by the views that start
            // it, so the left group and the two buttons each move together.
            Animation topFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
            Animation leftFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);
            Animation bottomFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom_fade_in);

            // Looks up the same view id as restrictionsImageView; this lookup runs whether or not
            // a remote restrictions image was loaded.
            ImageView carWashFleetRestrictionsImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_restrictions);

            appLogoImageView.startAnimation(topFadeInAnimation);
            questionTextView.startAnimation(leftFadeInAnimation);
            carWashFleetRestrictionsImageView.startAnimation(leftFadeInAnimation);
            helpTextView.startAnimation(leftFadeInAnimation);
            yesButton.startAnimation(bottomFadeInAnimation);
            noButton.startAnimation(bottomFadeInAnimation);
        }
        catch (JSONException e)
        {
            // Only logged: the screen stays as inflated, plus whatever steps completed before the
            // missing object was read.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashFleetRestrictionsFragment onDetach...");

        super.onDetach();

        // Runs after super.onDetach; the help dialog builder and animation loading read this
        // field, so they need the fragment attached.
        this.context = null;
    }
}
