/*
 * Builds the account overview screen by reading colours and image URLs from the shared AppManager
 * content's "styles" object and localized strings from AppManager. The background and Join Now
 * button get a two-colour gradient only when both configured colours pass the "rgb" checks. The
 * header image loads through Picasso and is resized once loading succeeds. Title, description and
 * both button actions take their values from the HashMap in the arguments under
 * "BUNDLE_PARAMETERS_MAP", so the arguments must hold that map and the "INCLUDE_BACK_BUTTON" flag
 * before the view is created. The context field is set on attach and cleared on detach, and
 * onViewCreated reads it, so it only works while the fragment is attached.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.util.HashMap;

public class AccountOverviewFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Set from whichever onAttach overload the platform calls and reset to null in onDetach;
     * Picasso and the font helpers in onViewCreated read it.
     */
    Context context;

    public AccountOverviewFragment() {
        // Required empty public constructor
    }


    /**
     * Both overloads route to one helper so the field is set whichever overload runs; if both run
     * for one attach they store the same host.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO","Inside AccountOverviewFragment onAttach(Context)...");

        onAttachToContext(context);

    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO","Inside AccountOverviewFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }


    private void onAttachToContext(Context c) {

        context = c;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO","Inside AccountOverviewFragment onCreate...");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO","Inside AccountOverviewFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_overview, container, false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside AccountOverviewFragment onViewCreated...");

        // Reference the Primary Layout for the Fragment
        FrameLayout frameLayout =
                (FrameLayout) view.findViewById(R.id.fragment_account_overview_container);

        // Get the background top and bottom colours for the gradient
        String onboardingViewBackgroundColorTop =
                AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorTop");
        // optString returns an empty string rather than null for a missing key, so the checks
        // below also reject the literal "null" and any value without "rgb".
        String onboardingViewBackgroundColorBottom =
                AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorBottom");

        // Validate the Top RGB Colour
        boolean validTopRGBHexColour = onboardingViewBackgroundColorTop != null &&
                "null".equals(onboardingViewBackgroundColorTop) == false &&
                onboardingViewBackgroundColorTop.isEmpty() == false &&
                onboardingViewBackgroundColorTop.indexOf("rgb") >= 0;

        // Validate the Bottom RGB Colour
        boolean validBottomRGBHexColour = onboardingViewBackgroundColorBottom != null &&
                "null".equals(onboardingViewBackgroundColorBottom) == false &&
                onboardingViewBackgroundColorBottom.isEmpty() == false &&
                onboardingViewBackgroundColorBottom.indexOf("rgb") >= 0;

        // Both colours must pass; for example a top of "rgb(10,20,30)" with an empty bottom falls
        // to the flat constant colour below.
        if (validTopRGBHexColour && validBottomRGBHexColour) {

            // Array order sets the gradient direction: with TOP_BOTTOM the first colour is drawn
            // at the top and the second at the bottom.
            int [] integerArray =
                    {AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorTop),
                            AppManager.getInstance().getColorWithRGB(onboardingViewBackgroundColorBottom)};

            GradientDrawable gradientDrawable =
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, integerArray);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            frameLayout.setBackground(gradientDrawable);

        }
        else {

            frameLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        }

        /** Display the Toolbar */

        // Display the Toolbar Title
        TextView textView;
        textView = (TextView) view.findViewById(R.id.top_toolbar_account_overview_title);
        textView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_WELCOME"));

        /** Display the Content */

        // Get the View for the 5 Stars Image
        final ImageView imageView = (ImageView) view.findViewById(R.id.img_five_stars);

        // Determine the Account Overview Header Image URL
        String accountOverviewHeaderImageUrl =
                AppManager.getInstance().appContent.optJSONObject("styles").optString("accountOverviewHeaderImageUrl");

        // Display the Form Header Image
        if (accountOverviewHeaderImageUrl.isEmpty() == false &&
                accountOverviewHeaderImageUrl.indexOf("http") >= 0) {

            // Loading happens only when the URL is non-empty and contains "http"; otherwise the
            // image view keeps what the layout gave it. The placeholder shows while the download
            // runs.
            Picasso.with(context).load(accountOverviewHeaderImageUrl).placeholder(R.drawable.account_overview_image_loading).
                    into(imageView, new com.squareup.picasso.Callback() {

                        // Runs after Picasso has put the loaded image into the view, so
                        // getDrawable returns that image and its bitmap gives the raw pixel size.
                        @Override
                        public void onSuccess() {

                            // Get the Raw Properties of the Image
                            Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

                            // Log the Raw Properties of the Image
                            Log.i("INFO","Header Image Load Callback Success... Raw Width [" + bitmap.getWidth() + "], Raw Height [" + bitmap.getHeight() +
                                    "]... Layout Params Width [" + imageView.getLayoutParams().width + "], Layout Params Height [" + imageView.getLayoutParams().height + "]");

                            // Calculate the Correct Height and Width for the Image
                            double height = imageView.getLayoutParams().width;
                            // Scales to 70% of the layout width while keeping the bitmap's aspect
                            // ratio: with a layout width of 400 and an 800x200 bitmap, height =
                            // 400 * 0.70 * (200 / 800) = 70 and width = 280.
                            height = height * 0.70;
                            // Both operands are cast to double because integer division would turn
                            // 200 / 800 into 0 and give a height of 0.
                            height = height * ((double) bitmap.getHeight() / (double) bitmap.getWidth());

                            double width = imageView.getLayoutParams().width;
                            width = width * 0.70;

                            // Now set the Correct Height and Width for the Image
                            imageView.getLayoutParams().height = (int) height;
                            // The layout params are changed in place, so the view only picks up
                            // the new size after the requestLayout call below.
                            imageView.getLayoutParams().width = (int) width;

                            // Let the View be aware of the Fact that the Height and Width have been Changed
                            imageView.requestLayout();

                        }

                        // Only logs; the view keeps its current content and its size is left
                        // unchanged.
                        @Override
                        public void onError() {
                            Log.i("INFO","Header Image Load Callback Error");
                        }

                    });

        }

        // Get the Bundle Parameters Map
        final HashMap<String, Object> parametersMap =
                (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Values are cast to CharSequence, so the map must hold text under these keys; a missing
        // key yields null, which TextView shows as empty text.
        TextView textViewAccountOverviewTitle;
        textViewAccountOverviewTitle = (TextView) view.findViewById(R.id.text_account_overview_title);
        textViewAccountOverviewTitle.setText((CharSequence) parametersMap.get("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE"));

        TextView textViewAccountOverviewDescription;
        textViewAccountOverviewDescription = (TextView) view.findViewById(R.id.text_account_overview_description);
        textViewAccountOverviewDescription.setText((CharSequence) parametersMap.get("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION"));

        // Display the Back Button
        ImageView imageViewBackButton;
        imageViewBackButton = (ImageView) view.findViewById(R.id.img_account_overview_back_button);
        // Back always shows the "More" screen, whatever screen this one was reached from.
        imageViewBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO","Pressed BACK");

                // Play the Button Pushed Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);

            }

        });

        // Determine if the Back Button should be shown
        imageViewBackButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        /** Display the Buttons */

        // Get a Reference to the Join Now Button
        Button joinNowButton = (Button) view.findViewById(R.id.button_account_overview_join_now);

        // Get the background top-left and bottom-right colours for the gradient
        String buttonEnabledBackgroundColorTopLeft =
                AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        // The same four-part check is applied again, reusing the two booleans declared for the
        // background colours.
        String buttonEnabledBackgroundColorBottomRight =
                AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // Validate the Top-Left RGB Colour
        validTopRGBHexColour = buttonEnabledBackgroundColorTopLeft != null &&
                "null".equals(buttonEnabledBackgroundColorTopLeft) == false &&
                buttonEnabledBackgroundColorTopLeft.isEmpty() == false &&
                buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0;

        // Validate the Bottom-Right RGB Colour
        validBottomRGBHexColour = buttonEnabledBackgroundColorBottomRight != null &&
                "null".equals(buttonEnabledBackgroundColorBottomRight) == false &&
                buttonEnabledBackgroundColorBottomRight.isEmpty() == false &&
                buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0;

        // There is no else branch here, so if either colour fails the button keeps the background
        // defined in its layout.
        if (validTopRGBHexColour && validBottomRGBHexColour) {

            int[] integerArray =
                    {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                            AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};

            // The orientation is TOP_BOTTOM, so the two colours blend vertically rather than
            // diagonally.
            GradientDrawable gradientDrawable =
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, integerArray);
            // The 8dp radius is converted to pixels so the rounded corners look the same size
            // across screen densities.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            joinNowButton.setBackground(gradientDrawable);

        }

        // Set the title for the Join Now Button
        joinNowButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_JOIN_NOW"));

        // Handle Button Clicks
        joinNowButton.setOnClickListener(new View.OnClickListener() {

            // Join Now passes the same parameters map on and takes the sign-up toolbar title from
            // it, so the map must hold that key for the toolbar title to show.
            @Override
            public void onClick(View v) {

                Log.i("INFO","Pressed JOIN NOW!");

                // Play the Button Pushed Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("AccountSignUp",
                        (String) parametersMap.get("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE"),
                        true, parametersMap);

            }

        });

        // Get a Reference to the Sign In Button
        Button signInButton = (Button) view.findViewById(R.id.button_account_overview_sign_in);

        // Set the title for the Sign In Button
        signInButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SIGN_IN"));

        // Handle Button Clicks
        signInButton.setOnClickListener(new View.OnClickListener() {

            // Sign In also forwards the map but uses a fixed "Sign In" title instead of one from
            // the map.
            @Override
            public void onClick(View v) {

                Log.i("INFO","Pressed SIGN IN!");

                // Play the Button Pushed Sound Effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("AccountSignIn",
                        "Sign In",
                        true, parametersMap);

            }

        });

        // Configure the Action Button Fonts
        AppManager.getInstance().configureActionButtonFont(context, joinNowButton);
        // Fonts are configured after the button texts and backgrounds are set, using the context
        // stored during attach.
        AppManager.getInstance().configureActionButtonFont(context, signInButton);

    }

    @Override
    public void onDetach() {

        Log.i("INFO","Inside AccountOverviewFragment onDetach...");

        super.onDetach();

        // Dropping the reference means the fragment no longer holds its host after detaching; the
        // button listeners use getActivity instead of this field.
        context = null;

    }

}
