/*
 * Shows a membership screen asking whether the customer has an RFID tag and routes to the next
 * step from the answer. onViewCreated wires a back button, an optional question text from the
 * styles content, the two answer buttons, the yes button's gradient and the entry animations. The
 * argument map under BUNDLE_PARAMETERS_MAP carries state between screens: yes and no forward it
 * unchanged, while back only reads the previous screen's id from it. The context field is set by
 * either onAttach overload and cleared in onDetach.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubRfidQuestionFragment extends Fragment {

    /**
     * Host context set at attach time and used to load the animations; null after onDetach.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call this overload instead of the Context one; both end in onAttachToContext
     * so the field is set either way.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_member_club_rfid_question, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onViewCreated...");

        ImageView imgCarWashMembershipBackButton = view.findViewById(R.id.img_car_wash_member_club_rfid_question_back_button);
        imgCarWashMembershipBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                HashMap<String, Object> hashmap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // The previous screen's id must already be in the map; the map itself is not
                // forwarded, so going back passes null parameters.
                String previousFragmentId = (String)hashmap.get("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID");
                ((TabsActivity) getActivity()).displayFragment(previousFragmentId, "", false, null);
            }
        });

        TextView questionText = view.findViewById(R.id.text_car_wash_member_club_rfid_question);
        String washClubRfidQuestionText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionText");
        // An empty or missing value keeps the text the view already has.
        if( !( washClubRfidQuestionText.isEmpty() ) ) {

            questionText.setText(washClubRfidQuestionText);
        }

        Button yesButton = view.findViewById(R.id.button_car_wash_member_club_rfid_question_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed YES...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Yes forwards the map untouched to tag entry; no RFID answer flag is written
                // here.
                HashMap<String, Object> hashmap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRfidTagEntry", "", false, hashmap);
            }
        });

        Button noButton = view.findViewById(R.id.button_car_wash_member_club_rfid_question_no);
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed NO...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                HashMap<String, Object> hashmap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                // planGroupCount is stored as a string and parsed; an empty or non-numeric value
                // makes Integer.valueOf throw NumberFormatException inside this click handler.
                int planGroupCount = Integer.valueOf( AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount") ).intValue();
                // More than one group opens group selection first: 3 goes to SelectPlanGroup,
                // while 1 or 0 goes straight to SelectPlan.
                if(planGroupCount > 1) {

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, hashmap);
                }
                else {

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, hashmap);
                }
            }
        });

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // Each colour must be non-null, not the literal text null, non-empty and contain rgb
        // before it is parsed.
        boolean topLeftGradientPresent = ( buttonEnabledBackgroundColorTopLeft != null && !("null".equals(buttonEnabledBackgroundColorTopLeft)) && !(buttonEnabledBackgroundColorTopLeft.isEmpty()) && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0 );
        boolean bottomRightGradientPresent = ( buttonEnabledBackgroundColorBottomRight != null && !("null".equals(buttonEnabledBackgroundColorBottomRight)) && !(buttonEnabledBackgroundColorBottomRight.isEmpty()) && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0 );
        if( topLeftGradientPresent && bottomRightGradientPresent ) {

            int[] colors = { AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft),
                    AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight) };
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // Only the yes button gets the gradient and there is no single-colour fallback, so the
            // no button, and the yes button when either colour is absent, keep their existing
            // backgrounds.
            yesButton.setBackground(gradientDrawable);
        }

        // The question enters from the top, the image from the left and both buttons from the
        // bottom; the back button is not animated.
        Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        ImageView imgCarWashMemberClubRfidQuestion = view.findViewById(R.id.img_car_wash_member_club_rfid_question);

        questionText.startAnimation(slideInTop);
        imgCarWashMemberClubRfidQuestion.startAnimation(slideInLeft);
        yesButton.startAnimation(slideInBottom);
        noButton.startAnimation(slideInBottom);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubRfidQuestionFragment onDetach...");
        super.onDetach();
        // Cleared so the detached fragment drops its reference to the host.
        this.context = null;
    }
}
