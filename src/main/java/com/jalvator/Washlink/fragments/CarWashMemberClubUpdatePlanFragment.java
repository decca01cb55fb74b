/*
 * Shows the membership plans offered for one vehicle, lets the user pick a different plan, and
 * passes that pick on to a billing screen or starts a cancellation. onViewCreated reads vehicle
 * and current-plan values from the argument map, wires the back, continue and cancel buttons, and
 * sends a Volley GET whose response fills membershipPlans through loadMembershipPlans. Before any
 * tap, each rendered row highlights the plan already held; after a tap it highlights the tapped
 * plan. Tapping a row stores that plan's values in the selected* fields and calls
 * refreshMembershipPlans, which redraws the rows and enables continue only when the choice differs
 * from the current plan. Continue copies the selected values into the argument map before
 * switching fragments.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment expects its arguments bundle to hold a serializable HashMap under
 * "BUNDLE_PARAMETERS_MAP". onViewCreated, refreshMembershipPlans and the adapter all read this map
 * again rather than caching it.
 */
public class CarWashMemberClubUpdatePlanFragment extends Fragment {
    /**
     * Set on attach and cleared in onDetach. The network callback reads this field to tell whether
     * the fragment is still attached, and the adapter is built with it.
     */
    Context context;

    /**
     * Holds the last plan array returned by the web service. loadMembershipPlans turns it into
     * MembershipPlan objects.
     */
    JSONArray jsonCarWashMembershipPlans;
    /**
     * The same list instance is handed to the adapter, so clearing and refilling it in
     * loadMembershipPlans changes what the adapter shows.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<>();

    TextView infoMessage;
    ListView listView;
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;

    Button continueButton;

    /**
     * These stay null until the user taps a row. They then hold the tapped plan's values, which
     * are used by the row highlight, the continue-button state and the continue handler.
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanBillingFrequency = null;
    String selectedPlanApplySalesTax = null;

    /**
     * On newer platforms this Context overload is called. Both overloads route to
     * onAttachToContext, so context is set whichever one the platform invokes, and repeating the
     * assignment stores the same host again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platforms only call the Activity overload, which is why it is kept alongside the
     * Context one.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.fragment_car_wash_member_club_update_plan,
                container, false);

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        // Each lookup here casts to String. sLicensePlateNumber must be non-null, because isEmpty
        // is called on it below and again in the cancel email.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sVehicleMake = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_MAKE");
        final String sVehicleModel = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_MODEL");
        final String sVehicleColor = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_COLOR");
        final String sLicensePlateNumber = (String) parametersMap.get("com.jalvator.Washlink.KEY_LICENSE_PLATE_NUMBER");

        ImageView backImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Assumes the host activity is a TabsActivity. The summary fragment is shown with
                // a false flag and no parameters, unlike the forward navigations below.
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        String sVehicleDescription = "";
        TextView vehicleDescriptionTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        // With make "Alpha", model "Beta", colour "Red" and plate "XYZ1" the text is "Alpha Beta
        // Red (XYZ1)". An empty plate drops the bracketed part, giving "Alpha Beta Red".
        if (sLicensePlateNumber.isEmpty()) {
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        } else {
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
        }
        vehicleDescriptionTextView.setText(sVehicleDescription);

        // infoMessage and listView must be assigned before getCarWashMemberPlans runs, because
        // that method changes both of them immediately.
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);

        listView = (ListView) view.findViewById(R.id.listview_membership_plans);

        // Get Wash Club Membership Plans
        getCarWashMemberPlans();

        // Assigning continueButton after the request is queued still works. Volley delivers the
        // response on the main thread, so the callback cannot run until onViewCreated has
        // returned.
        continueButton = (Button) view.findViewById(R.id.button_update_plan_continue);
        continueButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // continue is only enabled by refreshMembershipPlans when selectedPlanId is
                // non-null and differs from the current plan, so these puts carry the tapped row's
                // values under the KEY_UPDATED_* keys.
                HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                // Update HashMap with Selected Plan
                parametersMap.put("com.jalvator.Washlink.KEY_UPDATED_PLAN_ID", selectedPlanId);
                parametersMap.put("com.jalvator.Washlink.KEY_UPDATED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.jalvator.Washlink.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                parametersMap.put("com.jalvator.Washlink.KEY_UPDATED_PLAN_BILLING_FREQUENCY", selectedPlanBillingFrequency);
                parametersMap.put("com.jalvator.Washlink.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, parametersMap);
            }
        });

        // The button is shown only when the "enableCancelMembership" style value is exactly "Y".
        // org.json's optString returns "" for a missing key, which leaves the flag false, so the
        // button is GONE.
        boolean bEnableCancelMembership = false;
        String sEnableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        if (sEnableCancelMembership != null && !sEnableCancelMembership.isEmpty()) {
            bEnableCancelMembership = sEnableCancelMembership.equals("Y");
        }
        int iCancelButtonVisibility = View.VISIBLE;
        if (!bEnableCancelMembership) {
            iCancelButtonVisibility = View.GONE;
        }

        final String sCancelPlan = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");
        Button cancelSubscriptionButton = (Button) view.findViewById(R.id.button_cancel_plan);
        cancelSubscriptionButton.setVisibility(iCancelButtonVisibility);
        cancelSubscriptionButton.setText(sCancelPlan);
        cancelSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The "cancelMembershipMethod" style value picks the cancel path. "email" opens a
                // mail composer, and any other value, including an empty one, opens the in-app
                // cancel fragment.
                String sCancelEntity = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
                Log.i("INFO", "Cancel Membership Method [" + sCancelEntity + "]");

                if (!sCancelEntity.isEmpty() && sCancelEntity.equals("email")) {
                    // The recipient comes from the app content's "contact" object. The sender
                    // details come from shared preferences, with "App User" used when no first
                    // name is stored.
                    String sToEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String sUserEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
                    String sUserPhoneNumber = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_PHONE_NUMBER", "");
                    String sUserFirstName = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "App User");
                    String sVehicleDescriptionEmail = "";

                    if (sLicensePlateNumber.isEmpty()) {
                        sVehicleDescriptionEmail = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
                    } else {
                        sVehicleDescriptionEmail = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
                    }

                    // This is the plan the member currently holds, read from
                    // KEY_SELECTED_PLAN_NAME, not the plan picked on this screen.
                    String sPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME");

                    String sSubject = "Cancellation Request from " + sUserFirstName;
                    String sMessage = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + sPlanName + "<br /><br /><strong>Vehicle</strong>: " + sVehicleDescriptionEmail + "<br /><br /><strong>Email</strong>: " + sUserEmailAddress + "<br /><br /><strong>Phone Number</strong>: " + sUserPhoneNumber + "<br /><br />Thank you,<br />" + sUserFirstName;
                    // When no phone number is stored, the message is rebuilt without the Phone
                    // Number line, so the email never shows an empty phone field.
                    if (sUserPhoneNumber.isEmpty()) {
                        sMessage = "Please cancel my wash club membership which has the following information:<br /><br /><strong>Plan Name</strong>: " + sPlanName + "<br /><br /><strong>Vehicle</strong>: " + sVehicleDescriptionEmail + "<br /><br /><strong>Email</strong>: " + sUserEmailAddress + "<br /><br />Thank you,<br />" + sUserFirstName;
                    }

                    // Html.fromHtml turns the br and strong tags into styled text before it goes
                    // into EXTRA_TEXT. The chooser lets the user pick which installed app sends
                    // the email.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sToEmailAddress});
                    intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sMessage));
                    startActivity(Intent.createChooser(intent, "Send Email"));
                } else {
                    // The argument map is passed unchanged, so the cancel fragment receives the
                    // same vehicle and plan keys this fragment received.
                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Load Cancel Plan
                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    tabsActivity.displayFragment("CarWashMemberClubCancelPlan", "", true, parametersMap);
                }
            }
        });

        //
        // Set Title
        //

        String sTextUpdatePlan = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");

        TextView toolbarTitleTextView = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);

        // A non-empty "washClubUpdatePlanToolbarTitle" style value replaces the localized default
        // title.
        String sTitle = sTextUpdatePlan; // Default
        String sTitleOverride = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");
        if (!sTitleOverride.isEmpty()) {
            sTitle = sTitleOverride;
        }
        toolbarTitleTextView.setText(sTitle);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();

        // Clearing context marks the fragment as detached. The plan response handler returns early
        // on null, so it does not touch views after detach.
        context = null;
    }

    /**
     * Called only from the response handler, after jsonCarWashMembershipPlans is set and the list
     * is made visible. It rebuilds the plan list, keeps the scroll position, and then refreshes
     * the selection state.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Clearing first keeps a repeated load from appending duplicate rows to the shared list.
        membershipPlans.clear();

        for (int i = 0; i < jsonCarWashMembershipPlans.length(); i += 1) {
            // optString returns "" for any missing field, so every MembershipPlan field is a
            // non-null string. A JSON null value may come through as the text "null", which the
            // colour checks in getView reject.
            JSONObject jsonCarWashMembershipPlan = jsonCarWashMembershipPlans.optJSONObject(i);

            String sPlanId = jsonCarWashMembershipPlan.optString("planId");
            String sPlanName = jsonCarWashMembershipPlan.optString("planName");
            String sPlanMonthlyPrice = jsonCarWashMembershipPlan.optString("planMonthlyPrice");

            String sPlanDescription = jsonCarWashMembershipPlan.optString("planDescription");
            String sGradientTopColor = jsonCarWashMembershipPlan.optString("gradientTopColor");
            String sGradientBottomColor = jsonCarWashMembershipPlan.optString("gradientBottomColor");
            String sTextColor = jsonCarWashMembershipPlan.optString("textColor");
            String sApplySalesTax = jsonCarWashMembershipPlan.optString("applySalesTax");
            String sFrequency = jsonCarWashMembershipPlan.optString("frequency");

            MembershipPlan membershipPlan = new MembershipPlan(sPlanId, sPlanName, sPlanMonthlyPrice, sPlanDescription, sGradientTopColor, sGradientBottomColor, sTextColor, sApplySalesTax, sFrequency);
            membershipPlans.add(membershipPlan);
        }

        // Saves the scroll position before the adapter is replaced. If row 3 is first visible and
        // its top sits 20px above the padding, index is 3 and top is -20, and setSelectionFromTop
        // puts it back at that spot.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // A new adapter is built on each load. It uses the fragment's context, which the response
        // handler has just checked is non-null.
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);

        membershipPlanArrayAdapter.notifyDataSetChanged();

        listView.setSelectionFromTop(index, top);

        // An empty response hides the list again, undoing the visibility set by the response
        // handler, and shows a "No Plans Available" message instead.
        if (membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);

            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Runs after the adapter exists, because refreshMembershipPlans calls notifyDataSetChanged
        // on membershipPlanArrayAdapter and sets the initial continue-button state.
        refreshMembershipPlans();
    }

    /**
     * Redraws the rows so the selection border moves to the current choice, then sets continue's
     * enabled state and background from whether the choice differs from the plan already held.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        membershipPlanArrayAdapter.notifyDataSetChanged();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sOriginalPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");

        // With current plan "A": no tap leaves selectedPlanId null, so the value is false. Tapping
        // "B" makes it true, and tapping "A" again makes it false once more, disabling continue.
        boolean bPlanChanged = false;
        if (selectedPlanId != null && !selectedPlanId.equals(sOriginalPlanId)) {
            bPlanChanged = true;
        }

        // The two-argument getDrawable with a theme exists only from Lollipop, so older versions
        // use the one-argument form.
        Drawable buttonDrawable = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // A changed plan swaps in the enabled drawable. A top-to-bottom gradient replaces it only
        // when both style colours contain "rgb"; otherwise the enabled drawable stays.
        if (bPlanChanged) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                buttonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            int iColorButtonTopLeft = 0;
            String sColorButtonTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");

            int iColorButtonBottomRight = 0;
            String sColorButtonBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean bValidTopLeftColor = false;
            if (sColorButtonTopLeft != null && !"null".equals(sColorButtonTopLeft) && !sColorButtonTopLeft.isEmpty()) {
                int iIndexRGB = sColorButtonTopLeft.indexOf("rgb");
                // Make sure we have found RGB before invoking this method...
                if (iIndexRGB >= 0) {
                    bValidTopLeftColor = true;
                }
            }

            boolean bValidBottomRightColor = false;
            if (sColorButtonBottomRight != null && !"null".equals(sColorButtonBottomRight) && !sColorButtonBottomRight.isEmpty()) {
                int iIndexRGB = sColorButtonBottomRight.indexOf("rgb");
                // Make sure we have found RGB before invoking this method...
                if (iIndexRGB >= 0) {
                    bValidBottomRightColor = true;
                }
            }

            if (bValidTopLeftColor && bValidBottomRightColor) {
                iColorButtonTopLeft = AppManager.getInstance().getColorWithRGB(sColorButtonTopLeft);
                iColorButtonBottomRight = AppManager.getInstance().getColorWithRGB(sColorButtonBottomRight);

                int[] colors = {iColorButtonTopLeft, iColorButtonBottomRight};
                // The colours run top to bottom, even though the style keys call them top-left and
                // bottom-right. The 8dp corner radius matches the plan rows.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable = gradientDrawable;
            }
        }

        // The enabled state and the background are always set together, so a disabled button never
        // keeps the enabled look from an earlier refresh.
        continueButton.setEnabled(bPlanChanged);
        continueButton.setBackground(buttonDrawable);
    }

    /**
     * Shows a loading message with the list hidden, then queues a GET for the member's plans. The
     * response fills the list through loadMembershipPlans, while an error only changes the
     * message.
     */
    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        listView.setVisibility(View.GONE);

        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        AppManager appManager = AppManager.getInstance();
        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmail = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Retrieve discount and location from the bundle parameters map
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The discount and location values are read as Strings from the argument map and put into
        // the query as they are.
        String sDiscountedPlans = (String) parametersMap.get("com.jalvator.Washlink.KEY_DISCOUNTED_PLANS");

        String sLocationId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_LOCATION_ID");

        String sGroupId = "";

        // Only the email is percent-encoded with Uri.encode. The app id, location id and discount
        // values go into the query as plain text, and groupid is sent empty.
        String sURL = "https://api.carwashplans.example/ws/mobile/getcarwashmemberplans.php" + "?appid=" + appManager.getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmail) + "&discount=" + sDiscountedPlans + "&groupid=" + sGroupId;
        Response.Listener listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");

                // The response is stored before the context check, so the data is kept even when
                // the fragment has detached and the views are left alone.
                jsonCarWashMembershipPlans = response;

                if (context == null) {
                    return;
                }

                // Shows the list and hides the loading message before loading, so
                // loadMembershipPlans can switch back to the message if the array is empty.
                listView.setVisibility(View.VISIBLE);

                infoMessage.setVisibility(View.GONE);

                loadMembershipPlans();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + volleyError.getMessage() + "]");

                // Only the text changes: infoMessage is still visible from the loading step and
                // the list stays hidden.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // getHeaders is overridden to attach the access token from AppManager as a custom header
        // on the request.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, sURL, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Turning off Volley's cache makes each visit fetch the plan list again instead of reusing
        // an earlier response.
        jsonArrayRequest.setShouldCache(false);
        appManager.httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sURL + "]");
    }

    /**
     * An inner class, so it can read the fragment's arguments and selected* fields and call
     * refreshMembershipPlans from a row tap.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Picks a non-null context for inflation. It uses the adapter's own context first,
            // then the host activity, and falls back to the AppManager instance when the fragment
            // has no activity.
            Context finalContext = null;
            if (context == null) {
                if (getActivity() == null) {
                    finalContext = AppManager.getInstance();
                } else {
                    finalContext = getActivity();
                }
            } else {
                finalContext = context;
            }

            LayoutInflater inflater = (LayoutInflater) finalContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated from resourceId on each call, with convertView left unused.
            View rowView = inflater.inflate(resourceId, parent, false);

            MembershipPlan membershipPlan = values.get(position);

            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            final String sPlanDescription = membershipPlan.getPlanDescription();
            final String sGradientTopColor = membershipPlan.getGradientTopColor();
            final String sGradientBottomColor = membershipPlan.getGradientBottomColor();
            final String sTextColor = membershipPlan.getTextColor();
            final String sApplySalesTax = membershipPlan.getApplySalesTax();
            final String sFrequency = membershipPlan.getFrequency();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Text defaults to white. A textColor containing "rgb" overrides it, and that one
            // colour is applied to the name, price, frequency and description.
            int iTextColor = Color.WHITE;

            if (sTextColor != null && !"null".equals(sTextColor) && !sTextColor.isEmpty()) {
                int iIndexRGB = sTextColor.indexOf("rgb");
                // Make sure we have found RGB before invoking this method...
                if (iIndexRGB >= 0) {
                    iTextColor = AppManager.getInstance().getColorWithRGB(sTextColor);
                }
            }

            TextView planNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            planNameTextView.setText(sPlanName);
            planNameTextView.setTextColor(iTextColor);

            String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

            TextView planMonthlyPriceTextView = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
            // The currency symbol is prefixed and ".00" is removed, so "19.00" becomes "$19" when
            // the symbol is "$", while "19.50" keeps its cents as "$19.50".
            planMonthlyPriceTextView.setText(sCurrencySymbol + sPlanMonthlyPrice.replace(".00", ""));
            planMonthlyPriceTextView.setTextColor(iTextColor);

            TextView planFrequencyTextView = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
            planFrequencyTextView.setTextColor(iTextColor);
            planFrequencyTextView.setText(sFrequency);

            TextView planDescriptionTextView = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            planDescriptionTextView.setText(sPlanDescription);
            planDescriptionTextView.setTextColor(iTextColor);

            HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String sOriginalPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");

            boolean bRowSelected = false;
            // Before any tap, the row whose id equals the current plan's KEY_SELECTED_PLAN_ID is
            // highlighted. After a tap, only the tapped row is. sOriginalPlanId must be non-null
            // while nothing is selected.
            if ((selectedPlanId == null && sOriginalPlanId.equals(sPlanId)) || selectedPlanId != null && sPlanId.equals(selectedPlanId)) {
                bRowSelected = true;
            }

            String sColorButton = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            GradientDrawable gradientDrawable = null;
            Drawable drawableBackground = null;

            boolean bValidGradientTopColor = false;
            if (sGradientTopColor != null && !"null".equals(sGradientTopColor) && !sGradientTopColor.isEmpty()) {
                int iIndexRGB = sGradientTopColor.indexOf("rgb");
                // Make sure we have found RGB before invoking this method...
                if (iIndexRGB >= 0) {
                    bValidGradientTopColor = true;
                }
            }

            boolean bValidGradientBottomColor = false;
            if (sGradientBottomColor != null && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty()) {
                int iIndexRGB = sGradientBottomColor.indexOf("rgb");
                // Make sure we have found RGB before invoking this method...
                if (iIndexRGB >= 0) {
                    bValidGradientBottomColor = true;
                }
            }

            // Picks the row background in order: the plan's own gradient when both its colours
            // contain "rgb", then a flat "carWashMembershipButtonColor" fill, then the packaged
            // list-item drawable.
            if (bValidGradientTopColor && bValidGradientBottomColor) {
                int iColorButtonTopLeft = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
                int iColorButtonBottomRight = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);

                int[] colors = {iColorButtonTopLeft, iColorButtonBottomRight};
                gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                drawableBackground = gradientDrawable;

                // The black 5dp selection border is added only in the gradient branch, so rows
                // drawn with the flat colour or the default drawable show no selection border.
                if (bRowSelected) {
                    gradientDrawable.setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.BLACK);
                }
            } else if (!sColorButton.isEmpty() && sColorButton.indexOf("rgb") >= 0) {
                int iButtonColor = AppManager.getInstance().getColorWithRGB(sColorButton);

                gradientDrawable = new GradientDrawable();

                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(iButtonColor);
                drawableBackground = gradientDrawable;
            } else {
                drawableBackground = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(drawableBackground);

            // Set up On Click Handler for the Row...
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");

                    // Stores the tapped row's values in the fragment fields.
                    // refreshMembershipPlans then redraws every row and sets whether continue is
                    // enabled.
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;
                    selectedPlanApplySalesTax = sApplySalesTax;
                    selectedPlanBillingFrequency = sFrequency;

                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one plan's fields as strings exactly as read from the response. The price stays text
     * and is formatted only for display in getView.
     */
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planMonthlyPrice;

        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;
        private String frequency;

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax, String frequency) {
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;

            this.planDescription = planDescription;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
            this.applySalesTax = applySalesTax;
            this.frequency = frequency;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPlanMonthlyPrice() {
            return planMonthlyPrice;
        }

        public String getPlanDescription() {
            return planDescription;
        }

        public String getGradientTopColor() {
            return gradientTopColor;
        }

        public String getGradientBottomColor() {
            return gradientBottomColor;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getApplySalesTax() {
            return applySalesTax;
        }

        public String getFrequency() {
            return frequency;
        }
    }
}
