/*
 * Shows instructions for picking up a wash club tag, with an OK button that returns to the member
 * club summary screen. onViewCreated reads the instruction text and two button colors from the
 * "styles" object of the shared app content and applies them when present and valid. It then
 * starts slide-in animations on the instructions, the image and the button. The context stored on
 * attach is used to load those animations and is cleared on detach.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

@SuppressWarnings({"UnusedDeclaration", "EmptyMethod"})
public class CarWashMemberClubTagPickupFragment extends Fragment {

    // Set by either onAttach overload and nulled in onDetach; onViewCreated, which runs while the
    // fragment is attached, uses it to load the animations.
    Context context;
    FrameLayout frameLayout;


    //------------------------------------------------------------------------------------------------------------------
    // CONTRUCTION / INITIALIZATION
    //------------------------------------------------------------------------------------------------------------------



    public CarWashMemberClubTagPickupFragment() {
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onAttach(Context)...");
        onAttachToContext(context);

    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }


    private void onAttachToContext(Context context){
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onCreate...");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_tag_pickup, container, false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onViewCreated...");

        //INSTRUCTIONS
        final TextView textInstructions = (TextView) view.findViewById(R.id.text_car_wash_member_club_tag_pickup_instructions);
        String tagPickupInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTagPickupInstructions");
        // optString returns an empty string when the key is absent, and in that case the text from
        // the layout is kept.
        if(!tagPickupInstructions.isEmpty()){

            textInstructions.setText(tagPickupInstructions);

        }


        //OK BUTTON
        Button buttonOk = (Button) view.findViewById(R.id.button_car_wash_member_club_tag_pickup_ok);
        // Plays the click sound and asks the hosting activity to show the
        // "CarWashMemberClubSummary" screen, so the host must be a TabsActivity for the cast to
        // hold.
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed OK...");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

            }
        });


        //COLOR BUTTON TO MATCH COLOR THEME
        String styleColorTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String styleColorBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A color counts as valid only if it is non-null, not the text "null", non-empty and
        // contains "rgb" somewhere; e.g. "rgb(0,120,200)" passes, while "#0078C8" does not.
        boolean isColorValidTop = ((styleColorTop != null) && (!"null".equals(styleColorTop)) && (!styleColorTop.isEmpty()) && (styleColorTop.indexOf("rgb") >= 0));
        boolean isColorValidBottom = ((styleColorBottom != null) && (!"null".equals(styleColorBottom)) && (!styleColorBottom.isEmpty()) && (styleColorBottom.indexOf("rgb") >= 0));

        // Both colors must pass; if either one fails, the button keeps the background from its
        // layout.
        if(isColorValidTop && isColorValidBottom){

            int[] gradientColors = new int[]{
                    AppManager.getInstance().getColorWithRGB(styleColorTop),
                    AppManager.getInstance().getColorWithRGB(styleColorBottom)
            };

            // TOP_BOTTOM runs the gradient vertically, so the top-left color sits at the top edge
            // and the bottom-right color at the bottom. The 8 dp corner radius is converted to
            // pixels for this screen's density.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonOk.setBackground(gradientDrawable);

        }


        //ANIMATE COMPONENT ON PAGE
        final Animation animSlideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        final Animation animSlideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        final Animation animSlideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        ImageView imgCarWashMemberClubTagPickup = (ImageView) view.findViewById(R.id.img_car_wash_member_club_tag_pickup);

        textInstructions.startAnimation(animSlideInTop);
        imgCarWashMemberClubTagPickup.startAnimation(animSlideInLeft);
        buttonOk.startAnimation(animSlideInBottom);


    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubTagPickupFragment onDetach...");

        super.onDetach();
        context = null;

    }



}
