/*
 * Shows a fleet screen with the program name from the fragment arguments, a logo whose URL comes
 * from the shared app content JSON, and a scan button that moves to the
 * "CarWashFleetQrCodeAutomaticScan" screen through TabsActivity. The parameter map received under
 * "BUNDLE_PARAMETERS_MAP" is passed on as the same object when the button is pressed, so keys set
 * by earlier screens reach the next one. The attached Context is stored on attach and cleared on
 * detach, and onViewCreated uses it for Picasso and animation loading, so that work depends on the
 * fragment being attached.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class CarWashFleetQrCodeAutomaticFragment extends Fragment
{
    /**
     * Set by onAttachToContext from either attach overload and reset to null in onDetach; read
     * while the view is built, for Picasso and for loading animations.
     */
    Context context;
    FrameLayout frameLayout;

    public CarWashFleetQrCodeAutomaticFragment()
    {
        // Required empty public constructor
    }

    /**
     * Both attach overloads store the same value, so whichever one runs, or both, the field ends
     * up holding the host Context.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    /**
     * Single point where the attach callbacks store their Context, so the two overloads cannot set
     * different values.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreate...");
    }

    /**
     * Inflates with attachToRoot false because the fragment framework adds the returned view to
     * the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onViewCreated...");

        // Get the Bundle Parameters.

        Bundle argsBundle = this.getArguments();

        // Declared final so the click listener below can capture it and forward this same map
        // instance to the next screen.
        final HashMap parametersMap = (HashMap)argsBundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Extract the Parameters.

        String programName = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");

        // appContent is the shared settings JSON held by AppManager; its "carwashfleet" section
        // supplies the logo URL for this screen.
        JSONObject appRoot = AppManager.getInstance().appContent;
        JSONObject carWashFleetContent = appRoot.optJSONObject("carwashfleet");

        String carWashLogoImageUrl = carWashFleetContent.optString("carWashLogoImageUrl");

        // Get the Controls.

        ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_fleet_app_logo);

        // An empty URL from optString would make Picasso throw, so the logo view then stays
        // blank.
        if (!carWashLogoImageUrl.trim().isEmpty())
        {
            Picasso.with(this.context).load(carWashLogoImageUrl).into(appLogoImageView);
        }

        TextView carWashFleetProgramNameTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_program_name);

        carWashFleetProgramNameTextView.setText(programName);

        Button scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_fleet_scan_qr_code);

        scanQrCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed SCAN QR CODE...");

                // The click sound is played explicitly before the screen switch; the map is then
                // forwarded with an empty title and false for the flag the LPR screen fills from
                // INCLUDE_BACK_BUTTON.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashFleetQrCodeAutomaticScan", "", false, parametersMap);
            }
        });

        // Load the Animations.
        Animation topFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
        // Each Animation is loaded once and the same instance is started on several views below,
        // so views sharing an instance move in step.
        Animation leftFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);
        Animation bottomFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom_fade_in);

        // Get the rest of the Controls.

        TextView thankYouTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_thank_you);
        TextView qrCodeInstructionsTextView = (TextView)view.findViewById(R.id.text_car_wash_fleet_instructions);

        // Start the Animations.

        appLogoImageView.startAnimation(topFadeInAnimation);

        // The three text views share the left-slide instance and enter together after the logo's
        // top slide is started.
        thankYouTextView.startAnimation(leftFadeInAnimation);
        carWashFleetProgramNameTextView.startAnimation(leftFadeInAnimation);
        qrCodeInstructionsTextView.startAnimation(leftFadeInAnimation);

        // The scan button gets its own bottom-slide instance.
        scanQrCodeButton.startAnimation(bottomFadeInAnimation);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Runs after super.onDetach so no stored Context outlives the attachment; code reading
        // this.context after detach gets null.
        this.context = null;
    }
}
