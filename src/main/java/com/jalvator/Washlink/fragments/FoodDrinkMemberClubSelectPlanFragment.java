/*
 * Fetches a list of membership plans from a web service, shows them in a list, and passes the plan
 * the user taps on to the next screen. onViewCreated reads the parameter map from the fragment
 * arguments, wires the Back button and calls getFoodDrinkMemberPlans. That method queues a Volley
 * GET request whose success listener stores the JSON array and calls loadMembershipPlans.
 * loadMembershipPlans turns the array into MembershipPlan objects and binds them through
 * MembershipPlanArrayAdapter, which builds each row and handles taps. The context field is set on
 * attach and cleared on detach, and the success listener checks it to decide whether a late
 * response is still applied.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodDrinkMemberClubSelectPlanFragment extends Fragment {

    /**
     * Holds one plan as plain strings read with optString, so a key missing from the JSON becomes
     * an empty string rather than null. It is an inner class, so each instance also keeps a
     * reference to the enclosing fragment.
     */
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planDescription;
        private String planMonthlyPrice;
        private String imageUrl;

        public MembershipPlan(String planId, String planName, String planDescription, String planMonthlyPrice,
                              String imageUrl) {
            super();
            this.planId = planId;
            this.planName = planName;
            this.planDescription = planDescription;
            this.planMonthlyPrice = planMonthlyPrice;
            this.imageUrl = imageUrl;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPlanDescription() {
            return planDescription;
        }

        public String getPlanMonthlyPrice() {
            return planMonthlyPrice;
        }

        public String getImageUrl() {
            return imageUrl;
        }

    }

    /**
     * Set by either onAttach overload and cleared in onDetach. The success listener treats null as
     * "fragment gone". When it is not null, it is handed to each new adapter.
     */
    Context context;
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    /**
     * The same list instance is cleared and refilled on every load and passed to every new
     * adapter, so the adapter's values field refers to this list.
     */
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<MembershipPlan>();
    TextView infoMessage;
    ListView listView;
    Button continueButton;
    /**
     * Holds the last successful response. loadMembershipPlans reads it, so it must be assigned
     * before that call.
     */
    JSONArray jsonFoodDrinkMembershipPlans;

    /**
     * Both overloads funnel into onAttachToContext. On platforms where the Context version
     * forwards to the Activity version, the same context is simply assigned twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this Activity overload, so it must also record the context.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onCreateView...");

        // Get the root view for the fragment inflated from the XML layout
        View rootView = inflater.inflate(R.layout.fragment_food_drink_member_club_select_plan, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onViewCreated...");

        // The arguments must exist and hold a HashMap under this key. Otherwise this line throws
        // before any view is wired. The map is captured final so the Back handler can pass it back
        // unchanged.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set up Back button
        ImageView imgBack = (ImageView)view.findViewById(R.id.img_food_drink_member_club_select_plan_back_button);
        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Go back to the Food Drink Member Club Home Page screen
                ((TabsActivity)getActivity()).displayFragment("FoodDrinkMemberClub","",false,parametersMap);
            }

        });

        // Both views are looked up here because getFoodDrinkMemberPlans changes their visibility
        // immediately.
        infoMessage = (TextView)view.findViewById(R.id.text_food_drink_member_club_info_message);
        listView = (ListView)view.findViewById(R.id.listview_membership_plans);

        // Get the Food Drink Membership Plans from the server
        getFoodDrinkMemberPlans();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside FoodDrinkMemberClubSelectPlanFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detaching; later
        // plan responses are then ignored.
        context = null;
    }

    /**
     * Requires jsonFoodDrinkMembershipPlans and listView to be set. It rebuilds membershipPlans
     * from scratch, so repeated loads do not duplicate entries.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");
        membershipPlans.clear();

        // Each array element becomes one plan, kept in the order the server sent them.
        for (int i=0; i < jsonFoodDrinkMembershipPlans.length(); i++) {

            JSONObject jsonMembershipPlan = jsonFoodDrinkMembershipPlans.optJSONObject(i);
            String planId = jsonMembershipPlan.optString("planId");
            String planName = jsonMembershipPlan.optString("planName");
            String planDescription = jsonMembershipPlan.optString("planDescription");
            String planMonthlyPrice = jsonMembershipPlan.optString("planMonthlyPrice");
            String imageUrl = jsonMembershipPlan.optString("imageUrl");

            MembershipPlan membershipPlan = new MembershipPlan(planId, planName, planDescription, planMonthlyPrice, imageUrl);
            membershipPlans.add(membershipPlan);
        }

        // This block of code ensures the ListView's scroll position
        // is always on the same item even when refreshing the ListView
        int index = listView.getFirstVisiblePosition();
        // The first visible child gives the pixel offset of the top item. For example, if item 3
        // is scrolled 20px above the top with no padding, top is -20, and setSelectionFromTop(3,
        // -20) puts it back. An empty list has no child, so the offset is 0.
        View indexView = listView.getChildAt(0);
        int top = (indexView == null ? 0 : (indexView.getTop() - listView.getPaddingTop()));

        // A new adapter is built over the shared list on each load, using the fragment context
        // that the success listener has just checked for null.
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_food_drink_member_plan, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        listView.setSelectionFromTop(index, top);

        // If there are no Membership Plans then display an information message
        if (membershipPlans.isEmpty()) {
            // The success listener has already shown the list and hidden the message. For an empty
            // array this reverses that, so the user sees the notice instead of a blank list.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Refresh the Membership Plans
        refreshMembershipPlans();
    }

    /**
     * Only valid once loadMembershipPlans has created the adapter, because it dereferences
     * membershipPlanArrayAdapter.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");
        membershipPlanArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the screen into a loading state and sends the request asynchronously. The result
     * arrives later through one of the two listeners below.
     */
    private void getFoodDrinkMemberPlans() {
        Log.i("INFO", "Get Food Drink Membership Plans...");

        // The list stays hidden until a success response arrives. On an error only the message
        // text changes, so the message remains visible.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // If a preference is missing, an empty string is sent, so the query carries an empty
        // locationid or email value.
        String locationId = settings.getString("com.jalvator.Washlink.KEY_LOCATION_ID","");

        String userEmailAddress = settings.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS","");

        String url = "https://www.plans-service.example/ws/mobile/getfooddrinkmemberplans.php" +
                "?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + locationId +
                "&email=" + Uri.encode(userEmailAddress);

        // Volley delivers responses on the main thread by default, which is why this listener can
        // touch the views directly.
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Food Drink Membership Plans) = [" + response.toString() + "]");

                // The fragment has detached, so there is no context to build the adapter with.
                if (context == null) {
                    return;
                }

                // This must be stored before loadMembershipPlans runs, because that method reads
                // the array from this field.
                jsonFoodDrinkMembershipPlans = response;

                // Show the list and hide the information message
                listView.setVisibility(View.VISIBLE);
                // The loading message is hidden here. loadMembershipPlans may show it again with
                // the empty-list notice.
                infoMessage.setVisibility(View.GONE);

                // Load the Food Drink Membership Plans
                loadMembershipPlans();
            }

        };

        // Replaces the loading text with an error notice. Visibility is left as the loading state
        // set it.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Food Drink Membership Plans)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nFood Drink Plans");
            }

        };

        // A GET request with no body. The anonymous subclass adds the access-token header to each
        // request it sends.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read when Volley asks for the headers, not when the request object
                // is built.
                Map<String, String> headers = new HashMap<String, String>();
                String accessToken = AppManager.getInstance().getAccessToken();
                headers.put("X-Beacon-Mobile-Access-Token", accessToken);
                return headers;
            }
        };

        // Turning off caching means Volley does not store this response, so each visit fetches the
        // plans from the network again.
        jsonArrayRequest.setShouldCache(false);

        // Invoke the Web Service
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" +  url + "]");
    }

    /**
     * An inner class, so getActivity and getArguments below refer to the enclosing fragment.
     */
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {

        /**
         * The fragment context at the time of construction, which may be null by the time rows are
         * drawn. getView falls back on other contexts in that case.
         */
        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int textViewResourceId, List<MembershipPlan> values) {
            super(context, textViewResourceId, values);
            this.context = context;
            this.resourceId = textViewResourceId;
            this.values = values;
        }

        /**
         * Inflates a fresh row for each position from the shared plan list and binds the image,
         * name, price and description to it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The inflater comes from the first available context: the adapter's own field, then
            // the host activity, then the AppManager instance.
            Context context;
            if (this.context == null) {
                if (getActivity() == null) {
                    context = AppManager.getInstance();
                } else {
                    context = getActivity();
                }
            } else {
                context = this.context;
            }
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            // Get the data model for the position
            final MembershipPlan membershipPlan = values.get(position);
            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            String planDescription = membershipPlan.getPlanDescription();
            String imageUrl = membershipPlan.getImageUrl();

            Log.i("INFO", "Created Food Drink Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Set Plan Image
            ImageView imgPlanImage = (ImageView)rowView.findViewById(R.id.img_food_drink_member_plan_image);

            // Set the image rounded corners to 8dp
            Transformation clubImageTransformation =
                    new RoundedTransformationBuilder()
                            .cornerRadiusDp(AppManager.getInstance().getPixelValueFromDpValue(8))
                            .oval(false)
                            .build();

            // CENTER_CROP fills the view before the rounded-corner transformation is applied to
            // the loaded image. Picasso shows the placeholder drawable until the download
            // finishes.
            imgPlanImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(this.context).
                    load(imageUrl).
                    placeholder(R.drawable.food_drink_member_plan_loading).
                    transform(clubImageTransformation).
                    into(imgPlanImage);

            // Set Plan Name
            TextView txtClubName = (TextView)rowView.findViewById(R.id.text_food_drink_member_club_name);
            txtClubName.setText(sPlanName);

            // Set the Monthly Price
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            TextView txtPlanMonthlyPrice = (TextView)rowView.findViewById(R.id.text_food_drink_member_price);
            // Every ".00" in the price is removed; a price such as "12.50" is shown unchanged
            // with the currency symbol prepended.
            txtPlanMonthlyPrice.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));

            // Set Plan Description
            TextView txtPlanDescription = (TextView)rowView.findViewById(R.id.text_food_drink_member_plan_description);
            txtPlanDescription.setText(planDescription);

            // Set the press selection action
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the parameter map from the arguments at tap time and writes the three
                    // selected-plan entries into it. Because HashMap.put replaces existing values,
                    // picking again after returning overwrites the earlier choice. The map is then
                    // passed to the next fragment.
                    Log.i("INFO", "Selected Plan ID [" +  sPlanId + "]");

                    // Get the parameters Hash Map from the Bundle for the fragments
                    HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Add the Plan ID, Plan Name and Monthly Price to the Bundle variables
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID",sPlanId);
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME",sPlanName);
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_MONTHLY_PRICE",sPlanMonthlyPrice);

                    ((TabsActivity)getActivity()).displayFragment("FoodDrinkMemberClubPaymentStripe","", true, parametersMap);
                }

            });

            // The row is returned fully bound, with its click handler already holding this plan's
            // id, name and price.
            return rowView;
        }

    }
}
