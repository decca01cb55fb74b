/*
 * Shows a disclaimer that the user must acknowledge with a switch before moving on in the car wash
 * membership flow. The disclaimer text and the enabled button colours come from the shared app
 * content JSON held by AppManager. A parameters map passed in the fragment arguments supplies the
 * back target and is handed on unchanged to plan selection on continue. Every switch change runs
 * refreshView, so the continue button's enabled state and background always follow the switch.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubDisclaimerFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach, so it is only non-null while the
     * fragment is attached.
     */
    Context context;
    TextView disclaimerText;
    Switch switchAcknowledge;
    Button continueButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads store the context the same way, so it does not matter which one the platform
     * calls, or whether it calls both.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_car_wash_member_club_disclaimer, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onViewCreated...");
        // The arguments must carry a serializable String-to-String HashMap under this key. It is
        // final so the click listeners below can capture it.
        final HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        ImageView backButton = (ImageView)view.findViewById(R.id.img_car_wash_member_club_disclaimer_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The back target is read from the map at click time and no parameters are passed
                // back to it.
                String previousFragmentId = parametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID");
                ((TabsActivity) getActivity()).displayFragment(previousFragmentId, "", false, null);
            }
        });
        disclaimerText = (TextView)view.findViewById(R.id.text_wash_club_disclaimer);
        // optString yields an empty string when the key is absent, so the layout's own disclaimer
        // text is kept. The app content must contain a "styles" object.
        String disclaimerTextString = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerText");
        if (!disclaimerTextString.isEmpty()) {
            disclaimerText.setText(disclaimerTextString);
        }
        switchAcknowledge = (Switch)view.findViewById(R.id.switch_acknowledge);
        // Reset to unchecked every time the view is built, so the continue button starts disabled
        // until the user acknowledges again.
        switchAcknowledge.setChecked(false);
        switchAcknowledge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("INFO", "Switch Enabled [" + isChecked + "]");
                refreshView();
            }
        });
        continueButton = (Button)view.findViewById(R.id.button_wash_club_disclaimer_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // planGroupCount must be a numeric string, because Integer.valueOf throws on an
                // empty or non-numeric value. For example, "2" leads to the plan group screen,
                // while "1" or "0" leads straight to the single plan list.
                int planGroupCount = Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount"));
                if (planGroupCount > 1) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parametersMap);
                } else {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
                }
            }
        });
        // Runs once before any switch change so that the button already shows the disabled state
        // for the unchecked switch.
        refreshView();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    /**
     * Starts from the disabled drawable and only replaces it when the switch is on. In that case
     * both style colours must pass the check, e.g. "rgb(0,120,255)" and "rgb(0,60,200)", to get a
     * gradient; otherwise the stock enabled drawable is used.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");
        boolean enabled = switchAcknowledge.isChecked();
        Drawable buttonBackground = null;
        // The theme-aware getDrawable overload exists only from Lollipop, so older versions use
        // the one-argument form; null means no theme is applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        if (enabled) {
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // A colour counts only if it is non-empty, is not the literal text "null" (what
            // optString returns for a JSON null), and contains "rgb" somewhere.
            boolean buttonEnabledBackgroundColorTopLeftIsValid = buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0;
            boolean buttonEnabledBackgroundColorBottomRightIsValid = buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0;
            if (buttonEnabledBackgroundColorTopLeftIsValid && buttonEnabledBackgroundColorBottomRightIsValid) {
                int startColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int endColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                // The gradient runs vertically, with the top-left colour at the top and the
                // bottom-right colour at the bottom.
                GradientDrawable buttonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor});
                // The 8 dp corner radius is converted to pixels for the current screen density.
                buttonGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonBackground = buttonGradientDrawable;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                } else {
                    buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                }
            }
        }
        // The background is reassigned on every call, because a gradient set while checked must be
        // replaced by the disabled drawable when the switch goes off.
        continueButton.setEnabled(enabled);
        continueButton.setBackground(buttonBackground);
    }

}
