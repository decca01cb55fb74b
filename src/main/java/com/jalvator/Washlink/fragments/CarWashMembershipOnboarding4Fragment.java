/*
 * Builds the fourth and final membership onboarding screen from AppManager's JSON content and then
 * hands off to the payment screen. onViewCreated starts an asynchronous background image load,
 * optionally blurred, before filling the logo, the fourth welcome text and the primary plan's
 * monthly price. After that it applies optional colors and entry animations. Pressing the button
 * records in shared preferences that onboarding is complete and only then shows the payment
 * fragment. The context field lives from attach to detach and is used for the logo and animations,
 * and a missing required JSON key skips all setup after that read.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own context and container references; nothing in the fragment is static.
 */
public class CarWashMembershipOnboarding4Fragment extends Fragment 
{
    /**
     * Set on attach and set to null on detach; the logo load and animation loading use it, so they
     * need the fragment to be attached.
     */
    Context         context;
    /**
     * Assigned before the background load begins so the Picasso callback, which runs later, can
     * set the background on it.
     */
    FrameLayout     frameLayout;

    @Override
    public void onAttach(Context context)
    {
        // The base onAttach(Context) calls onAttach(Activity) when a host activity exists, so both
        // overrides may store the same context, which is harmless.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onAttach(Activity)...");
        // On platforms that call only this overload, the context field is still set.
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onCreate...");
    }

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    { 
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onCreateView...");
        // Passing false leaves adding the view to the fragment manager; binding of content happens
        // in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_car_wash_membership_onboarding4, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onViewCreated...");

        try
        {
            // Get background image URL.

            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // Serves only as the image target for Picasso and is not placed in the layout here;
            // its drawable becomes the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_car_wash_membership_onboarding4_container);

            // Load and blur background image. 

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {

                // Invoked once the download and decode succeed, after onViewCreated has returned.
                @Override
                public void onSuccess() 
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Only apply blur if blur effect is enabled.

                    String useBlurEffect = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Only a non-empty value other than Y skips the blur; an empty or missing
                    // value takes the blur branch just as Y does.
                    if(useBlurEffect.isEmpty() == false && (useBlurEffect.isEmpty() ||  useBlurEffect.equals("Y") == false))
                    {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                    else
                    {
                        try
                        {
                            // Creating compressed and blurred background image.

                            Bitmap originalImage = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Quartering each side before the blur means a quarter of a quarter of
                            // the pixels: 800x1200 becomes 200x300. The cast assumes the drawable
                            // is a BitmapDrawable.
                            Bitmap scaledImage = Bitmap.createScaledBitmap(originalImage, (int)(originalImage.getWidth() * 0.25), (int)(originalImage.getHeight() * 0.25), false);
                            Bitmap blurredImage = AppManager.getInstance().blurImage(scaledImage);
                            // Multiplying by four restores 200x300 to 800x1200; widths not
                            // divisible by four lose the remainder, as 803 becomes 200 then 800.
                            // The lower resolution spread over the full size adds softening of its
                            // own.
                            Bitmap scaledBackImage = Bitmap.createScaledBitmap(blurredImage, (int)(blurredImage.getWidth() * 4.0), (int)(blurredImage.getHeight() * 4.0), false);

                            // Setting background image.

                            backgroundImage.setImageBitmap(scaledBackImage);
                            // The drawable read back now holds the upscaled blurred bitmap.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch(OutOfMemoryError oome)
                        {
                            // Something went wrong, so default to background image without blur effect.

                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                            // Any of the scale or blur allocations may fail; the unblurred
                            // original is used instead.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() 
                {
                    // On failure the container background is left unchanged.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Get logo image URL.

            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);

            // Load logo image into image view. 

            if (!logoImageUrl.trim().isEmpty())
            {
                // Skips blank URLs; optString gives an empty string for a missing key, so the trim
                // call never sees null.
                Picasso.with(context).load(logoImageUrl).into(appLogoImage);
            }

            // getString throws on a missing key, so the price, listener, colors and animations
            // below are all skipped in that case.
            String carWashWelcomeText4 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText4");
            TextView carWashWelcomeTextView4 = (TextView) view.findViewById(R.id.text_car_wash_membership_welcome_4);
            carWashWelcomeTextView4.setText(carWashWelcomeText4);

            // Get the primary subscription.

            String defaultMonthlyAmount = "";
            // A missing array throws; an empty one leaves defaultMonthlyAmount empty.
            JSONArray subscriptionsArray = AppManager.getInstance().appContent.getJSONArray("subscriptions");

            for(int i = 0; i < subscriptionsArray.length(); i++)
            {
                JSONObject subscriptionObject = subscriptionsArray.getJSONObject(i);

                // Matches only the exact string Y, and the loop stops at the first match.
                if("Y".equals(subscriptionObject.optString("primaryPlan")))
                {
                    // Found primary, so break out of loop and stop looking.

                    defaultMonthlyAmount = subscriptionObject.optString("monthlyAmountUSD");
                    break;
                }
            }

            // Removes each .00 so round prices drop their cents: 19.00 shows as 19, while 19.99 is
            // unchanged. An empty amount yields the currency symbol followed directly by Per
            // Month.
            String carWashMembershipAmount = defaultMonthlyAmount.replace(".00", "");
            TextView carWashMembershipPricing = (TextView) view.findViewById(R.id.text_car_wash_membership_pricing);
            carWashMembershipPricing.setText("Just " + AppManager.getInstance().getCurrencySymbol() + carWashMembershipAmount + " Per Month");

            // Configure continue button. 

            Button carWashMembershipButton = (Button)view.findViewById(R.id.button_car_wash_membership_continue);
            // The listener is attached after the JSON reads, so an earlier exception leaves the
            // button without an action.
            carWashMembershipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) 
                {
                    Log.i("INFO", "Pressed CONTINUE...");
                    swipeLeft();
                }
            });

            // Change font color based upon content text color value.

            String carWashMembershipTextColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Values without the substring rgb are ignored and the layout colors remain; only the
            // welcome text takes the text color.
            if(carWashMembershipTextColorString.isEmpty() == false && carWashMembershipTextColorString.indexOf("rgb") >= 0)
            {
                carWashWelcomeTextView4.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColorString));
            }

            if(carWashMembershipButtonColorString.isEmpty() == false && carWashMembershipButtonColorString.indexOf("rgb") >= 0)
            {
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColorString);

                // A fresh rounded rectangle replaces the layout background of the button; the
                // corner radius is in pixels, hence the conversion of 8.
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                background.setShape(GradientDrawable.RECTANGLE);  
                background.setColor(buttonColor);
                carWashMembershipButton.setBackground(background);
            }

            // Uses the stored context, which is set because this runs while the fragment is
            // attached.
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            appLogoImage.startAnimation(slideInTopFadeInAnimation);
            carWashWelcomeTextView4.startAnimation(slideInLeftFadeInAnimation);
            // The welcome text and the price share one Animation object and therefore move in
            // step.
            carWashMembershipPricing.startAnimation(slideInLeftFadeInAnimation);
            carWashMembershipButton.startAnimation(slideInBottomFadeInAnimation);
        }
        catch(JSONException jsone)
        {
            Log.e("ERROR", "Exception [" + jsone.getClass().getSimpleName() + "] Occurred... Message [" + jsone.getMessage() + "]");
        }
    }

	@Override 
	public void onDetach() 
	{
        Log.i("INFO", "Inside CarWashMembershipOnboarding4Fragment onDetach...");
		super.onDetach();
        // Dropping the reference after detach stops the fragment from holding on to the host
        // context.
        context = null;
	}

    /**
     * Requires a live view for the click sound and a TabsActivity host for the cast; it marks
     * onboarding done before leaving.
     */
    public void swipeLeft()
    {
        Log.i("INFO", "Swipe Left... [" + this.toString() + "]" );
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Setting user completed car wash membership feature.

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        sharedPrefsEditor.putBoolean("com.jalvator.Washlink.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", true);
        // commit writes synchronously, and its boolean result is not checked; writing true again
        // on a repeat visit changes nothing.
        sharedPrefsEditor.commit();

        // Continue with car wash membership stripe payment.

        ((TabsActivity)getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);
    }

}
