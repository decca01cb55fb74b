package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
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

public class CarWashMemberClubSelectPlanFragment extends Fragment {

    Context context = null;

    ArrayList<MembershipPlan> membershipPlans = new ArrayList<>();

    TextView infoMessage;
    ListView listView;
    Button continueButton;

    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanBillingFrequency = null;
    String selectedPlanApplySalesTax = null;

    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    JSONArray jsonCarWashMembershipPlans;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // Note that onAttach(Activity) is deprecated at API 23; it also stores the context.
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * This method is called once the fragment is associated with its activity.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreateView...");

        //******************************************************************
        //
        // We inflate the fragment view in the onCreateView method.
        //
        //******************************************************************
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_select_plan, container, false);
        return view;
    }

    /**
     * This method is called once the view has been created by the onCreateView method.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState){
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onViewCreated...");

        //******************************************************************
        //
        // Access the parameters bundle and its values.
        //
        //******************************************************************
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        //******************************************************************
        //
        // Setup onClick Listener for the BACK button.
        //
        //******************************************************************
        ImageView backImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_select_plan_back_button);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                String membershipPlanGroupCount = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount");

                // planGroupCount is parsed as an integer here; a missing or non-numeric value
                // makes Integer.valueOf throw. More than one group means this screen was reached
                // from the group picker, so BACK returns there with the same parameters map,
                // keeping the chosen group.
                if (Integer.valueOf(membershipPlanGroupCount) > 1) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parametersMap);
                } else {
                    // With a single plan group the group picker is skipped, so BACK goes to the
                    // fragment recorded under KEY_PREVIOUS_FRAGMENT_ID and passes no parameters.
                    String previousFragmentId = (String) parametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID");
                    ((TabsActivity) getActivity()).displayFragment(previousFragmentId, "", false, null);
                }
            }
        });

        // Obtain the TextView for displaying the Information Message.
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);

        // Get a handle to the List View.
        listView = (ListView) view.findViewById(R.id.listview_membership_plans);

        // Request the membership plans from the web service.
        getCarWashMemberPlans();

        // Obtain the Button for allowing the user to continue.
        continueButton = view.findViewById(R.id.button_select_plan_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The selection fields are null until a row is tapped. The button stays disabled
                // until then, so these puts normally carry a chosen plan. The same map instance
                // from the arguments is changed in place and handed on.
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID", selectedPlanId);
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_BILLING_FREQUENCY", selectedPlanBillingFrequency);
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);

                // Display Billing Stripe Fragment
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubAddBillingStripe", "", true, parametersMap);
            }
        });

        ((TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_select_plan_title)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE"));
        continueButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE"));
    }


    /**
     * This method is called once the fragment is active.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStart...");
        super.onStart();
    }

    /**
     * This method is called once the fragment is no longer active.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onStop...");
        super.onStop();
    }

    /**
     * This method is called once the fragment is no longer attached to an activity.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onDetach...");
        super.onDetach();

        //******************************************************************
        //
        // Set the context to null once the fragment is no longer
        // attached to an activity.
        //
        //******************************************************************
        this.context = null;
    }

    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        //******************************************************************
        //
        // We clear the list of Membership Plans, and process the web
        // service response, placing the membership plans data into the
        // list of membership plan objects.
        //
        //******************************************************************
        membershipPlans.clear();

        // Process the Membership Plans JSONArray and populate the collection of MembershipPlan objects.
        for (int i = 0; i < jsonCarWashMembershipPlans.length(); i++) {

            // Obtain the <plan> node.
            JSONObject planNode = jsonCarWashMembershipPlans.optJSONObject(i);

            String planId = planNode.optString("planId");
            String planName = planNode.optString("planName");
            String planMonthlyPrice = planNode.optString("planMonthlyPrice");
            String planDescription = planNode.optString("planDescription");
            String gradientTopColor = planNode.optString("gradientTopColor");
            String gradientBottomColor = planNode.optString("gradientBottomColor");
            String textColor = planNode.optString("textColor");
            String applySalesTax = planNode.optString("applySalesTax");
            String frequency = planNode.optString("frequency");

            //******************************************************************
            //
            // Add this MembershipPlan object to our ArrayList membershipPlans,
            // which will provide the collection of MembershipPlan objects that
            // will be displayed in the ListView.
            //
            //******************************************************************
            membershipPlans.add(new MembershipPlan(planId, planName, planMonthlyPrice, planDescription,
                                                   gradientTopColor, gradientBottomColor, textColor, applySalesTax, frequency));
        }

        //******************************************************************
        //
        // Determine the current scroll position so that the view is not
        // impacted when the list contents are updated.
        //
        //******************************************************************
        int index = listView.getFirstVisiblePosition();
        // The offset keeps the first visible row's pixel position relative to the padding. For
        // example, a row whose top is at 12 with 4 of padding gives 8, so setSelectionFromTop
        // restores the same partial scroll after the adapter is replaced.
        View v = listView.getChildAt(0);
        // An empty ListView has no child at 0, so the offset falls back to 0.
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        //******************************************************************
        //
        // Instantiate the adapter that will allow the membership plan
        // objects to be viewed in the ListView.
        //
        //******************************************************************
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context,
                R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);

        //******************************************************************
        //
        // Assign the adapter to the ListView.
        //
        //******************************************************************
        listView.setAdapter(membershipPlanArrayAdapter);

        //******************************************************************
        //
        // Notify the membership plan adapter that the underlying contents
        // of the membershipPlans ArrayList data set have changed so the
        // view can get updated to show the latest contents.
        //
        //******************************************************************
        membershipPlanArrayAdapter.notifyDataSetChanged();

        //******************************************************************
        //
        // Place the ListView on the proper scroll position so that the
        // user is not confused when the ListView gets additional list
        // items during a refresh operation.
        //
        //******************************************************************
        listView.setSelectionFromTop(index, top);

        // The list is hidden only when it is empty. The success callback has already made it
        // visible before this method runs.
        if (membershipPlans.isEmpty()) {
            // Since there are no membership plans, display the Information Message.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Refresh the membership plans by updating the view, and refreshing the continueButton state, color, and background.
        refreshMembershipPlans();
    }

    /**
     * This is called after each load and after each row tap. It redraws the rows so the selected
     * border moves, and it re-derives the continue button's enabled state and background from
     * selectedPlanId.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        // Notify the membership plan adapter that the underlying contents of the
        // membershipPlans ArrayList data set have changed so the view shows the latest contents.
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // If we have a value for the ID of the selected plan, then set buttonEnabled to true!
        boolean buttonEnabled;
        // The button is enabled only once selectedPlanId is set, which happens only through a row
        // tap.
        if (selectedPlanId != null) {
            buttonEnabled = true;
        } else {
            buttonEnabled = false;
        }

        // Define and set the backgronud color or graphic for the continueButton.
        Drawable continueButtonBackground;
        // The one-argument getDrawable is used below API 21 because the theme-taking overload only
        // exists from API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (buttonEnabled) {
            // The button is enabled. Set the background color or graphic for the continueButton.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Check if we have values for both the button top left and bottom right colors.
            String buttonTopLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonBottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean validGradientColors = true;
            // A colour is used only if it is non-empty, is not the literal text "null" that
            // optString can return for a JSON null, and contains "rgb". Otherwise the enabled
            // drawable resource is kept.
            if ((buttonTopLeftColor == null) || (buttonTopLeftColor.equals("null")) || (buttonTopLeftColor.isEmpty()) || (buttonTopLeftColor.indexOf("rgb") == -1))
                validGradientColors = false;
            if ((buttonBottomRightColor == null) || (buttonBottomRightColor.equals("null")) || (buttonBottomRightColor.isEmpty())|| (buttonBottomRightColor.indexOf("rgb") == -1))
                validGradientColors = false;

            // If we have both the top left and bottom right button background colors, then set the button style with a gradient fill!
            if (validGradientColors) {
                // The gradient runs from the configured top-left colour at the top to the
                // bottom-right colour at the bottom, with 8dp corners, and it replaces the enabled
                // drawable resource.
                int[] gradientColors = {AppManager.getInstance().getColorWithRGB(buttonTopLeftColor), AppManager.getInstance().getColorWithRGB(buttonBottomRightColor)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

                // Set the strong rounded corners for this drawable.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                // Assign the gradient drawable background to the button.
                continueButtonBackground = gradientDrawable;
            }
        }

        // Enable/Disable the continueButton based on if we have an ID for the Selected Plan or not.
        continueButton.setEnabled(buttonEnabled);

        // Apply the background color/graphic to the continueButton based on if we have a Selected Plan or not.
        continueButton.setBackground(continueButtonBackground);
    }


    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        // Display the loading message.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");


        // Read the Location ID from the SharedPreferences.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = preferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = preferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Access the parameters bundle and its values to read the Discounted Plan and Selected Plan Group ID values.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Both values come straight from the parameters map. Uri.encode turns a null into a null,
        // so the query string would then contain "null".
        String discountedPlans = (String) parametersMap.get("com.jalvator.Washlink.KEY_DISCOUNTED_PLANS");
        String selectedPlanGroupId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_GROUP_ID");


        // The app id is added without encoding, while the other query values are percent-encoded.
        String url = "https://www.washplans.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress) + "&discount=" + Uri.encode(discountedPlans) + "&groupid=" + Uri.encode(selectedPlanGroupId);

        // A raw Listener type is passed to JsonArrayRequest. The anonymous class supplies the
        // JSONArray type.
        Response.Listener responseListener =
                // The method onResponse is called when we receive an HTTP 200 response from the server (upon success).
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The full response is logged.
                        Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");

                        // The fragment is no longer attached, so there is no context to build the list with.
                        if (context == null)
                            return;

                        // Store the JSONArray for the Car Wash Membership Plans.
                        jsonCarWashMembershipPlans = response;

                        // The loading message is swapped for the list before the rows are built.
                        // loadMembershipPlans may switch back to the message if there are no
                        // plans.
                        listView.setVisibility(View.VISIBLE);
                        infoMessage.setVisibility(View.GONE);

                        // Display the Car Wash Membership Plans.
                        loadMembershipPlans();
                    }
                };

        Response.ErrorListener errorListener =
                // The method onErrorResponse is called when we receive an HTTP error response from the server
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                        // On error the list stays hidden and the message view, still visible from
                        // the loading state, shows the error text.
                        infoMessage.setText("Error Retrieving\nCar Wash Services");
                    }
                };

        // Call the web service on a background thread!
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url,  null, responseListener, errorListener)
        {
            /**
             * Passing some request headers.
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // getHeaders is called by Volley when the request is sent, so the access token is
                // read at send time, not at queue time.
                HashMap<String, String> headers = new HashMap<String, String>();

                // The Access Token is passed in the HTTP custom header X-Beacon-Mobile-Access-Token.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };

        // Specifying if Request should be cached!
        jsonArrayRequest.setShouldCache(false);

        // Add the request to the Volley RequestQueue in order for it to be processed.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        // Log the web service call.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * InnerClass for storing the Membership Plan data.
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

        /**
         * Constructor to populate this object's data.
         */
        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription,
                String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax, String frequency) {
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

        public String getTextColor() { return textColor; }

        public String getApplySalesTax() {
            return applySalesTax;
        }

        public String getFrequency() {
            return frequency;
        }
    }


    /**
     * Our own MembershipPlanArrayAdapter class that extends ArrayAdapter.
     *
     * The ArrayAdapter must be customized and mapped to our own layout resource.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan>
    {
        /**
         * This shadows the fragment's context field. The adapter keeps the context it was built
         * with, which may be null if the fragment was not attached at load time.
         */
        private final Context context;
        private final List<MembershipPlan> values;
        private final int resourceId;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            //************************************************************************
            //
            // If the context passed into this MembershipPlanArrayAdapter is null,
            // we use the activity, or the application when there is no activity.
            //
            //************************************************************************
            Context context = this.context;
            // A null context falls back to the activity, or to the AppManager instance when the
            // fragment has no activity.
            if (context == null)
            {
                if (getActivity() == null)
                    context = AppManager.getInstance();
                else
                    context = getActivity();
            }

            //******************************************************************
            //
            // For each item in the list, we will inflate the corrensponding
            // layout which is mapped into this adapter to display the plan
            // name, price, billing frequency and description.
            //
            //******************************************************************
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //******************************************************************
            //
            // Inflate and obtain access to the View that represents the
            // visible contents of the list item row at this position.
            //
            //******************************************************************
            final View rowView = inflater.inflate(resourceId, parent, false);


            //******************************************************************
            //
            // Obtain the Membership Plan data for this row, and place it into
            // the contents of the corresponding row's view.
            //
            //******************************************************************
            MembershipPlan membershipPlan = values.get(position);

            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            String planDescription = membershipPlan.getPlanDescription();
            String gradientTopColor = membershipPlan.getGradientTopColor();
            String gradientBottomColor = membershipPlan.getGradientBottomColor();
            String textColor = membershipPlan.getTextColor();
            final String sApplySalesTax = membershipPlan.getApplySalesTax();
            final String sFrequency = membershipPlan.getFrequency();

            //******************************************************************
            //
            // Log the information that we are creating the item row, and let's
            // specifically note what plan is being displayed.
            //
            //******************************************************************
            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Define a default text color of white if we do not receive a value from the web service.

            int rowTextColor;
            // The text colour falls back to white unless the plan supplies a non-empty, non-"null"
            // value containing "rgb".
            if ( (textColor != null) && (!textColor.equals("null")) && (!textColor.isEmpty()) && (textColor.indexOf("rgb") >= 0) )
                rowTextColor = AppManager.getInstance().getColorWithRGB(textColor);
            else
                rowTextColor = Color.WHITE;

            TextView textCarWashPlanName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textCarWashPlanName.setText(sPlanName);
            textCarWashPlanName.setTextColor(rowTextColor);

            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            TextView textCarWashPlanPrice = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
            // Only the substring ".00" is removed. For example, "19.00" shows as "19" and "19.50"
            // stays "19.50". The value comes from optString, so a missing price is "" rather than
            // null.
            textCarWashPlanPrice.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));
            textCarWashPlanPrice.setTextColor(rowTextColor);

            TextView textCarWashPlanFrequency = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
            textCarWashPlanFrequency.setTextColor(rowTextColor);
            textCarWashPlanFrequency.setText(sFrequency);


            TextView textCarWashPlanDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            textCarWashPlanDescription.setText(planDescription);
            textCarWashPlanDescription.setTextColor(rowTextColor);

            // Determine if this plan is the currently Selected Plan.
            boolean foundSelectedPlan = false;

            // A plan is selected when its id matches the stored id. An empty planId from optString
            // only matches if an empty id was stored.
            if ( (selectedPlanId != null) && (sPlanId.equals(selectedPlanId)) )
                foundSelectedPlan = true;

            // This styles colour is used only when the plan's own gradient colours are unusable.
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Create our drawable for the background since we must apply gradient colors or rounded corners.
            Drawable optionItemGradientDrawable = null;

            // Check if we have values for both the plan top and bottom gradient colors.
            boolean validGradientColors = true;
            if ((gradientTopColor == null) || (gradientTopColor.equals("null")) || (gradientTopColor.isEmpty()) || (gradientTopColor.indexOf("rgb") == -1))
                validGradientColors = false;
            if ((gradientBottomColor == null) || (gradientBottomColor.equals("null")) || (gradientBottomColor.isEmpty()) || (gradientBottomColor.indexOf("rgb") == -1))
                validGradientColors = false;

            // If we have both the top and bottom gradient colors, then create a gradient background for the membership plan item!
            if (validGradientColors) {
                // Set our background colors and display a drawable with a gradient color fill from top to bottom.
                int[] gradientColors = {AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor)};
                optionItemGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

                // Set the strong rounded corners for this drawable.
                ((GradientDrawable) optionItemGradientDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) optionItemGradientDrawable).setShape(GradientDrawable.RECTANGLE);

                // If the desired plan is the Selected Plan, then background the rowView with a border stroke around the edge of the list item.
                if (foundSelectedPlan) {
                    // Set a 5dp wide border around the edge of the plan item, black unless a border color is configured.
                    int selectedPlanBorderColor = Color.BLACK;
                    String selectedPlanBorderColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSelectedPlanBorderColor");
                    if ((selectedPlanBorderColorString != null) && (!selectedPlanBorderColorString.equals("null")) && (!selectedPlanBorderColorString.isEmpty()) && (selectedPlanBorderColorString.indexOf("rgb") >= 0))
                        selectedPlanBorderColor = AppManager.getInstance().getColorWithRGB(selectedPlanBorderColorString);
                    ((GradientDrawable) optionItemGradientDrawable).setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), selectedPlanBorderColor);
                }
            } else {
                // The plan gradient colors are not valid, so check if we have a valid color for the car wash membership button color.
                if ((!carWashMembershipButtonColor.isEmpty()) && (carWashMembershipButtonColor.indexOf("rgb") >= 0)) {
                    // There is a valid car wash membership button color, so set our background to a solid fill of that color!
                    int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                    optionItemGradientDrawable = new GradientDrawable();

                    // Set the strong rounded corners for this drawable.
                    ((GradientDrawable) optionItemGradientDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    ((GradientDrawable) optionItemGradientDrawable).setShape(GradientDrawable.RECTANGLE);
                    ((GradientDrawable) optionItemGradientDrawable).setColor(backgroundColor);
                } else {
                    // Use the default membership list item background.
                    optionItemGradientDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                }
            }

            // Set the background for this List-View row's view.
            rowView.setBackground(optionItemGradientDrawable);

            //******************************************************************
            //
            // Set the listener to allow the user to select a Membership Plan
            // by pressing on any row in the list.
            //
            //******************************************************************
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;
                    selectedPlanApplySalesTax = sApplySalesTax;
                    selectedPlanBillingFrequency = sFrequency;

                    // Apply the newly selected plan by updating the view, and refreshing the continueButton state, color, and background.
                    refreshMembershipPlans();
                }
            });

            //******************************************************************
            //
            // Return the single row view so that it can get inserted into the
            // list row at the desired position.
            //
            //******************************************************************
            return rowView;
        }
    }
}
