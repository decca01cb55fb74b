/*
 * A form screen where the user types an RFID tag number. The Continue button is enabled only while
 * the trimmed text is 3 to 20 characters long. refreshView applies that rule and restyles the
 * button; it runs once after the views are bound and again after every edit. Back returns to
 * CarWashMemberClubRfidQuestion with the parameters map taken from the fragment arguments.
 * Continue adds the tag to that same map and opens plan-group or plan selection, depending on
 * planGroupCount in the app content. On each resume the input takes focus and the soft keyboard is
 * forced open.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubRfidTagEntryFragment
extends Fragment
{

    /**
     * Holds the host context from attach until onDetach clears it.
     */
    Context context;

    EditText rfidTagNumberInput;
    Button continueButton;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * This older overload and the Context overload both route to onAttachToContext, so whichever
     * one the platform calls, the field ends up holding the host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_car_wash_member_club_rfid_tag_entry, container, false);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onViewCreated...");
        ImageView backButton = (ImageView) fragmentView.findViewById(R.id.img_car_wash_member_club_rfid_tag_entry_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @SuppressWarnings("unchecked")
            public void onClick(View backButton)
            {
                Log.i("INFO", "Pressed BACK");
                backButton.playSoundEffect(SoundEffectConstants.CLICK);
                // The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP; the same map is
                // handed back, so values gathered on earlier screens travel with it.
                HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", true, parametersMap);
            }
        });

        rfidTagNumberInput = (EditText) fragmentView.findViewById(R.id.input_rfid_tag_number);
        // The text is cleared before the watcher is attached, so this reset does not trigger
        // refreshView; the call at the end of onViewCreated sets the initial button state instead.
        rfidTagNumberInput.setText("");
        rfidTagNumberInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Re-checking after every edit keeps the button's enabled state and look in step
                // with the current text.
                refreshView();
            }
        });

        continueButton = (Button) fragmentView.findViewById(R.id.button_car_wash_member_club_rfid_tag_number_continue);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @SuppressWarnings("unchecked")
            public void onClick(View continueButton)
            {
                Log.i("INFO", "Pressed CONTINUE...");
                continueButton.playSoundEffect(SoundEffectConstants.CLICK);
                // The text is trimmed here the same way refreshView trims it, so the stored tag is
                // exactly the one that passed validation.
                String rfidTagNumber = rfidTagNumberInput.getText().toString().trim();

                HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // This changes the map held in the fragment arguments in place, and the next
                // fragment receives the tag in that map.
                parametersMap.put("com.jalvator.Washlink.KEY_RFID_TAG_NUMBER", rfidTagNumber);

                // planGroupCount arrives as a string and is parsed as an integer, so it must be
                // numeric. A value of "3" leads to plan-group selection, while "1" goes straight
                // to plan selection.
                if (Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount")) > 1)
                {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parametersMap);
                }
                else
                {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
                }
            }
        });

        // Sets the first button state: with the empty text, the button starts disabled and uses
        // the disabled drawable.
        refreshView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onResume...");
        // Focus comes first, so the forced keyboard types into the tag field.
        rfidTagNumberInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) AppManager.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubRfidTagEntryFragment onDetach...");
        super.onDetach();
        // Drops the reference to the host once the fragment is no longer attached.
        context = null;
    }

    //
    // Private methods
    //

    private void refreshView()
    {
        //
        // Preset continue button
        //

        boolean isValidRfidTagNumber = false;
        // Length is measured after trimming. "abc" (3) enables the button, "  ab  " counts as 2
        // and does not, and 21 characters is over the upper bound.
        String rfidTagNumber = rfidTagNumberInput.getText().toString().trim();
        if (rfidTagNumber.length() >= 3 && rfidTagNumber.length() <= 20)
        {
            isValidRfidTagNumber = true;
        }

        // Starts from the disabled drawable, which stays in place unless the tag is valid.
        Drawable continueButtonBackground = null;

        // The two-argument getDrawable that takes a theme exists only from Lollipop on; older
        // releases use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (isValidRfidTagNumber)
        {
            String buttonEnabledBackgroundTopLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundBottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // A style color counts only if it is non-null, is not the literal text null, is not
            // empty, and contains "rgb". This matches the input getColorWithRGB is given.
            boolean hasButtonEnabledBackgroundTopLeftColor = (buttonEnabledBackgroundTopLeftColor != null && !"null".equals(buttonEnabledBackgroundTopLeftColor) && !buttonEnabledBackgroundTopLeftColor.isEmpty() && buttonEnabledBackgroundTopLeftColor.indexOf("rgb") >= 0) ? true : false;
            boolean hasButtonEnabledBackgroundBottomRightColor = (buttonEnabledBackgroundBottomRightColor != null && !"null".equals(buttonEnabledBackgroundBottomRightColor) && !buttonEnabledBackgroundBottomRightColor.isEmpty() && buttonEnabledBackgroundBottomRightColor.indexOf("rgb") >= 0) ? true : false;

            // Both colors must pass the check; if either fails, the packaged enabled drawable is
            // used instead of a gradient.
            if (hasButtonEnabledBackgroundTopLeftColor && hasButtonEnabledBackgroundBottomRightColor)
            {
                int[] buttonGradientColors = new int[2];
                buttonGradientColors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundTopLeftColor);
                buttonGradientColors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundBottomRightColor);

                // With TOP_BOTTOM orientation, the top-left color is drawn at the top and the
                // bottom-right color at the bottom. The 8 dp corner radius is converted to pixels
                // for the current screen.
                continueButtonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonGradientColors);
                ((GradientDrawable) continueButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) continueButtonBackground).setShape(GradientDrawable.RECTANGLE);
            }
            else
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                }
                else
                {
                    continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                }
            }
        }

        // Background and enabled flag are set together, so a disabled button always shows the
        // disabled drawable and an enabled one shows the gradient or the enabled drawable.
        continueButton.setBackground(continueButtonBackground);
        continueButton.setEnabled(isValidRfidTagNumber);
    }

}
