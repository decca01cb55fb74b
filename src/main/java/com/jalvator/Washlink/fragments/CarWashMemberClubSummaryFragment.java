/*
 * Shows the signed-in member's plan and vehicle, with Check In and Change Plan actions.
 * refreshView reads memberPlan from appContent each time the view is created and either fills in
 * the plan and vehicle text or, with no plan, shows No Plan and disables both buttons. Because of
 * that, the click listeners, which read memberPlan without a null check, run only when a plan
 * exists. Check In opens service selection and Change Plan opens plan update, each with ids copied
 * from memberPlan.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds the views found in onViewCreated and the plan JSON that both buttons read.
 */
public class CarWashMemberClubSummaryFragment extends Fragment {
  Context    context;
  TextView   planNameText;
  TextView   vehicleText;
  TextView   infoMessage;
  Button     checkInButton;
  Button     changePlanButton;

  /**
   * Null until refreshView runs, and it stays null when appContent has no membership or no
   * memberPlan.
   */
  JSONObject memberPlan = null;

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Context)...");
    onAttachToContext(context);
  }

  @SuppressWarnings("deprecation") @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");
    onAttachToContext(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreate...");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreateView...");
    return inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");

    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    String            userFirstName     = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
    // An empty stored first name gives the plain "Welcome!"; otherwise the name is placed between
    // "Welcome, " and "!".
    String            welcomeText       = userFirstName.isEmpty() ? "Welcome!" : "Welcome, " + userFirstName + "!";
    ((TextView)view.findViewById(R.id.text_car_wash_member_club_summary_welcome)).setText(welcomeText);

    planNameText     = (TextView)view.findViewById(R.id.text_car_wash_member_club_summary_plan_name);
    vehicleText      = (TextView)view.findViewById(R.id.text_car_wash_member_club_summary_vehicle);
    infoMessage      = (TextView)view.findViewById(R.id.text_car_wash_member_club_summary_no_plan);
    checkInButton    = (Button)view.findViewById(R.id.button_car_wash_member_club_summary_check_in);
    changePlanButton = (Button)view.findViewById(R.id.button_car_wash_member_club_summary_change_plan);

    // Registered before refreshView runs, which may then disable this button when there is no
    // plan.
    checkInButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Log.i("INFO", "Pressed CHECK IN");
        v.playSoundEffect(SoundEffectConstants.CLICK);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String            userEmail         = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Select Service shows the location name; the plan and vehicle ids travel on to the
        // activation screens. The discount-club flag is replaced by Select Service/Program.
        HashMap<String, String> additionalVariables = new HashMap<>();
        additionalVariables.put("com.jalvator.Washlink.KEY_LOCATION_NAME", AppManager.getInstance().getFavoriteLocationName());
        // optString gives an empty string for any key the plan lacks, so these values are never
        // null.
        additionalVariables.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID", memberPlan.optString("planId"));
        additionalVariables.put("com.jalvator.Washlink.KEY_VEHICLE_ID", memberPlan.optString("vehicleId"));
        additionalVariables.put("com.jalvator.Washlink.KEY_VEHICLE_PLAN_ID", memberPlan.optString("vehiclePlanId"));
        additionalVariables.put("com.jalvator.Washlink.KEY_VEHICLE_PLAN_EMAIL_ADDRESS", userEmail);
        additionalVariables.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, additionalVariables);
      }
    });

    changePlanButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Log.i("INFO", "Pressed CHANGE PLAN");
        v.playSoundEffect(SoundEffectConstants.CLICK);

        // An absent discounted value comes back as an empty string and is sent as "N"; any other
        // value is passed through unchanged.
        String discounted = memberPlan.optString("discounted");

        // Update Plan reads the vehicle and current plan; Update Billing also needs the vehicle id.
        HashMap<String, String> additionalVariables = new HashMap<>();
        additionalVariables.put("com.jalvator.Washlink.KEY_VEHICLE_MAKE", memberPlan.optString("make"));
        additionalVariables.put("com.jalvator.Washlink.KEY_VEHICLE_MODEL", memberPlan.optString("model"));
        additionalVariables.put("com.jalvator.Washlink.KEY_VEHICLE_COLOR", memberPlan.optString("color"));
        additionalVariables.put("com.jalvator.Washlink.KEY_LICENSE_PLATE_NUMBER", memberPlan.optString("licensePlateNumber"));
        additionalVariables.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID", memberPlan.optString("planId"));
        additionalVariables.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME", memberPlan.optString("planName"));
        additionalVariables.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_LOCATION_ID", memberPlan.optString("planLocationId"));
        additionalVariables.put("com.jalvator.Washlink.KEY_DISCOUNTED_PLANS", discounted.isEmpty() ? "N" : discounted);
        additionalVariables.put("com.jalvator.Washlink.KEY_VEHICLE_ID", memberPlan.optString("vehicleId"));
        additionalVariables.put("com.jalvator.Washlink.KEY_VEHICLE_PLAN_ID", memberPlan.optString("vehiclePlanId"));
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubUpdatePlan", "", true, additionalVariables);
      }
    });

    // Runs after both listeners are set, and fills the plan and vehicle text or switches the
    // screen to its no-plan state.
    refreshView();
  }

  private void onAttachToContext(Context context) {
    this.context = context;
  }

  @Override public void onStart() {
    Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStart...");
    super.onStart();
  }

  @Override public void onStop() {
    Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStop...");
    super.onStop();
  }

  @Override public void onDetach() {
    Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onDetach...");
    super.onDetach();
    this.context = null;
  }

  @SuppressWarnings("deprecation") private void refreshView() {
    Log.i("INFO", "Refresh View");

    // The member's plan and vehicle come with the app content; it is absent for non-members.
    JSONObject carWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
    memberPlan = (carWashMembership == null) ? null : carWashMembership.optJSONObject("memberPlan");
    Log.i("INFO", "Member Plan [" + memberPlan + "]");

    if (memberPlan == null) {
      planNameText.setVisibility(View.GONE);
      vehicleText.setVisibility(View.GONE);
      infoMessage.setVisibility(View.VISIBLE);
      infoMessage.setText("No Plan");

      // getDrawable with a Theme argument exists only from API 21; older devices use the
      // deprecated single-argument form, which is why refreshView suppresses deprecation warnings.
      Drawable disabledDrawable = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
      checkInButton.setEnabled(false);
      checkInButton.setBackground(disabledDrawable);
      changePlanButton.setEnabled(false);
      // A second drawable made from the constant state gives the other button its own instance,
      // since a single Drawable shared by two views would also share state such as bounds.
      changePlanButton.setBackground(disabledDrawable.getConstantState().newDrawable());
      return;
    }

    infoMessage.setVisibility(View.GONE);
    planNameText.setText(memberPlan.optString("planName"));

    // For example "Toyota Camry Red (ABC123)"; the plate is left out when there is none.
    String licensePlateNumber = memberPlan.optString("licensePlateNumber");
    // Missing make, model or color leave empty parts between the spaces, so a plan without a model
    // shows the make, two spaces and then the color.
    String vehicleDescription = memberPlan.optString("make") + " " + memberPlan.optString("model") + " " + memberPlan.optString("color");
    if (!licensePlateNumber.isEmpty()) {
      vehicleDescription += " (" + licensePlateNumber + ")";
    }
    vehicleText.setText(vehicleDescription);
  }
}
