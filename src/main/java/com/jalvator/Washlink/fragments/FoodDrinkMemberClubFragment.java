/*
 * Shows the signed-in user's food and drink club plans. On view creation it sets the toolbar and
 * page titles, wires the Add Plan, View Available Plans and Redeem buttons, then fetches the plans
 * with a Volley GET request. The response array is stored in jsonFoodDrinkPlans; refreshView
 * rebuilds foodDrinkPlans from it, binds it to the list through UserFoodDrinkPlanArrayAdapter and
 * chooses between the list and the info message. refreshRedeemButton reads the same list and
 * enables Redeem only when some plan has active equal to "Y". With no plans and no skipped-once
 * flag, the fragment forwards straight to the plan selection fragment, and each row's cancel link
 * opens the cancel fragment for that plan.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects a BUNDLE_PARAMETERS_MAP serializable HashMap and an optional MENU_ITEM_TITLE string in
 * its arguments. Both are read again in refreshView and in each row's cancel handler rather than
 * cached in fields.
 */
public class FoodDrinkMemberClubFragment extends Fragment
{
    TextView infoMessage;
    /**
     * Bound in onViewCreated; getFoodDrinksPlans, the success listener and refreshView switch it
     * against infoMessage so that one of the two is shown at a time.
     */
    ExpandableHeightListView listView;
    Button redeemButton;
    /**
     * Set by both onAttach overloads and cleared in onDetach; refreshView and the adapter fall
     * back to the activity or the AppManager instance when it is null, so a response handled after
     * detachment can still build an adapter.
     */
    Context context;
    TextView viewAvailablePlansButton;
    /**
     * Last response from getuserfooddrinkplans; it stays null until the first successful response,
     * and refreshView treats null as no plans.
     */
    JSONArray jsonFoodDrinkPlans = null;

    /**
     * Rebuilt from jsonFoodDrinkPlans on each refreshView. The same list object is handed to the
     * adapter and counted by refreshRedeemButton, so it holds exactly the plans currently
     * displayed.
     */
    ArrayList<UserFoodDrinkPlan> foodDrinkPlans = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both overloads route into onAttachToContext, so context is set whichever one the platform
     * calls; where both run, the same value is simply assigned twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_food_drink_member_club, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onViewCreated...");

        // Cast unchecked from the arguments Bundle; it supplies the previous screen's toolbar
        // title when no MENU_ITEM_TITLE argument is set.
        final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set Title
        TextView textViewTitle = (TextView) view.findViewById(R.id.top_toolbar_food_drink_member_club_title);
        // Precedence: a non-empty MENU_ITEM_TITLE wins, otherwise the title saved under
        // KEY_PREVIOUS_TOOLBAR_TITLE, and if that is empty the fixed default. E.g. MENU_ITEM_TITLE
        // "" with a previous title "Club" gives "Club".
        String toolbarTitle = "";
        if (getArguments().getString("MENU_ITEM_TITLE") != null && !getArguments().getString("MENU_ITEM_TITLE").isEmpty()) {
            toolbarTitle = getArguments().getString("MENU_ITEM_TITLE");
        } else {
            toolbarTitle = parametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_TOOLBAR_TITLE");
        }
        if (toolbarTitle.isEmpty()) {
            toolbarTitle = "Food & Drink Club";
        }
        textViewTitle.setText(toolbarTitle);

        // Set Page Title
        String foodDrinkClubTitleText = AppManager.getInstance().appContent.optJSONObject("fooddrinkmemberclub").optString("foodDrinkClubTitleText");
        // optString yields "" when the key is missing, so this check also covers app content
        // without foodDrinkClubTitleText.
        if (foodDrinkClubTitleText.isEmpty()) {
            foodDrinkClubTitleText = "My Member Status";
        }
        TextView textViewPageTitleText = (TextView) view.findViewById(R.id.text_food_drink_member_club_page_title);
        textViewPageTitleText.setText(foodDrinkClubTitleText);

        listView = (ExpandableHeightListView) view.findViewById(R.id.listview_user_food_drink_plans);
        infoMessage = (TextView) view.findViewById(R.id.text_user_food_drink_info_message);

        // Add Plan top toolbar button click listener
        TextView buttonToolbarAddPlan = (TextView) view.findViewById(R.id.top_toolbar_food_drink_member_club_add_plan);
        // Copied into a final local so the anonymous click listeners can capture it. The toolbar
        // Add Plan button and View Available Plans both open the same selection page with this
        // title.
        final String finalToolbarTitle = toolbarTitle;
        buttonToolbarAddPlan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed ADD PLAN");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                addFoodDrinkPlanButtonPressed(finalToolbarTitle);
            }
        });

        // View Available Plans button click listener
        viewAvailablePlansButton = (TextView) view.findViewById(R.id.text_view_available_plans);
        // Same target as the toolbar Add Plan button, but this listener plays no explicit click
        // sound.
        viewAvailablePlansButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed VIEW AVAILABLE PLANS");

                addFoodDrinkPlanButtonPressed(finalToolbarTitle);
            }
        });

        // Redeem button click listener
        redeemButton = (Button) view.findViewById(R.id.button_food_drink_redeem);
        // Opens the QR code screen with a fixed toolbar title and no parameters; it is reachable
        // only while refreshRedeemButton has left the button enabled.
        redeemButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed REDEEM");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Go to CarWashScanQrCode fragment
                ((TabsActivity)FoodDrinkMemberClubFragment.this.getActivity()).displayFragment("CarWashScanQrCode", "My QR Code", false, null);
            }
        });

        // Disable REDEEM button at the first onViewCreated() method - the user can't click on REDEEM until at least one active plan is displayed to him
        refreshRedeemButton();

        // Starts the asynchronous fetch last, after redeemButton, listView and infoMessage are
        // bound, because getFoodDrinksPlans and its response handler write to all three.
        getFoodDrinksPlans();
    }
    @Override
    public void onStart() {
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside FoodDrinkMemberClubFragment onDetach...");
        super.onDetach();
        // Cleared after super.onDetach so code running later, such as the Volley success listener,
        // takes a fallback context instead of the detached one.
        context = null;
    }

    /**
     * Builds a fresh map holding KEY_FOOD_DRINK_PLANS_SKIPPED_ONCE = "Y" and the title for the
     * selection fragment. It is called from both toolbar buttons and from refreshView's automatic
     * redirect, and it casts getActivity() to TabsActivity, so the fragment must be hosted by that
     * activity.
     */
    private void addFoodDrinkPlanButtonPressed(final String toolbarTitle) {
        Log.i("INFO", "Add Food Drink Plan Button Pressed");

        HashMap<String,String> parametersMap = new HashMap<String,String>();
        parametersMap.put("com.jalvator.Washlink.KEY_FOOD_DRINK_PLANS_SKIPPED_ONCE", "Y"); // Keeps refreshView() from redirecting to the plan selection page again
        parametersMap.put("com.jalvator.Washlink.KEY_PREVIOUS_TOOLBAR_TITLE", toolbarTitle);

        // Go to FoodDrinkMemberClubSelectPlan fragment (to select a plan)
        ((TabsActivity)FoodDrinkMemberClubFragment.this.getActivity()).displayFragment("FoodDrinkMemberClubSelectPlan", "", false, parametersMap);
    }

    /**
     * Called from the Volley success listener after jsonFoodDrinkPlans is set. It rebuilds
     * foodDrinkPlans, swaps in a new adapter while keeping the scroll offset, chooses between the
     * list and the info message (possibly redirecting), and finally re-evaluates Redeem from the
     * rebuilt list.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        // Build listview -> use this.foodDrinkPlans and this.jsonFoodDrinkPlans
        {
            // Cleared first so a repeated response replaces the rows instead of appending to them.
            foodDrinkPlans.clear();

            if (jsonFoodDrinkPlans != null) {
                for (int i = 0; i < jsonFoodDrinkPlans.length(); i++) {
                    JSONObject plan = jsonFoodDrinkPlans.optJSONObject(i);

                    // optString returns "" for a missing key and the text "null" for a JSON null,
                    // which is why the adapter tests the date fields against "null".
                    String foodDrinkPlanId = plan.optString("foodDrinkPlanId");
                    String stripeSubscriptionPlanId = plan.optString("stripeSubscriptionPlanId");
                    String active = plan.optString("active");
                    String cancelled = plan.optString("cancelled");
                    String cancelledDateTimeUTC = plan.optString("cancelledDateTimeUTC");
                    String nextBillingDateTimeUTC = plan.optString("nextBillingDateTimeUTC");
                    String orderReferenceId = plan.optString("orderReferenceId");
                    String createDateTimeUTC = plan.optString("createDateTimeUTC");
                    String planName = plan.optString("planName");

                    foodDrinkPlans.add(new UserFoodDrinkPlan(foodDrinkPlanId, stripeSubscriptionPlanId, active, cancelled, cancelledDateTimeUTC, nextBillingDateTimeUTC, orderReferenceId, createDateTimeUTC, planName));
                }
            }

            // Save the listView scroll position
            int index = listView.getFirstVisiblePosition(); // for ListView => ListView is a subclass of AbsListView
            View v = listView.getChildAt(0);
            // Offset of the first visible row from the list's content top. E.g. a first row whose
            // getTop() is -20 with 10 px of top padding gives top = -30, which setSelectionFromTop
            // reapplies after the new adapter resets the position.
            int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

            // --- Add records from foodDrinkPlans to listview using an Expandable ListView adapter --- //
            Context ctx = context;
            // Fallback order for the adapter context is the attached context, then the hosting
            // activity, then the AppManager instance, so a response arriving after onDetach still
            // has a Context.
            if (ctx == null) {
                if (getActivity() == null) {
                    ctx = AppManager.getInstance();
                }
                else {
                    ctx = getActivity();
                }
            }
            UserFoodDrinkPlanArrayAdapter foodDrinkPlanArrayAdapter = new UserFoodDrinkPlanArrayAdapter(ctx, R.layout.list_row_user_food_drink_plan, foodDrinkPlans);
            listView.setAdapter(foodDrinkPlanArrayAdapter);
            foodDrinkPlanArrayAdapter.notifyDataSetChanged();
            listView.setExpanded(true); // listView expanded property set to true so as to display all listrows

            // Restore the listView scroll position
            // for ListView => use setSelectionFromTop() method
            listView.setSelectionFromTop(index, top);
        }

        // Set infoMessage visibility
        {
            // Runs after the success listener has made the list visible, so an empty result
            // switches back to the message.
            if (foodDrinkPlans.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Plans");

                // Re-read from the arguments rather than reused from onViewCreated. A missing map
                // or key leaves skippedOnce at "N", and any value other than "N" suppresses the
                // redirect.
                final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                String skippedOnce = "N";
                if (parametersMap != null && parametersMap.get("com.jalvator.Washlink.KEY_FOOD_DRINK_PLANS_SKIPPED_ONCE") != null) {
                    skippedOnce = parametersMap.get("com.jalvator.Washlink.KEY_FOOD_DRINK_PLANS_SKIPPED_ONCE");
                }
                if (skippedOnce.equals("N")) {
                    // No plans and the plan selection page was not skipped before: go straight to the plan selection page
                    String toolbarTitle = "";
                    // Same precedence as in onViewCreated but without the fixed default, so the
                    // selection page can receive an empty or missing title.
                    if (getArguments().getString("MENU_ITEM_TITLE") != null && !getArguments().getString("MENU_ITEM_TITLE").isEmpty()) {
                        toolbarTitle = getArguments().getString("MENU_ITEM_TITLE");
                    } else {
                        toolbarTitle = parametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_TOOLBAR_TITLE");
                    }
                    // The redirect happens without any tap, each time a response contains no plans
                    // while the flag is absent or "N".
                    addFoodDrinkPlanButtonPressed(toolbarTitle);
                }
            } else {
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
            }
        }

        // Enable the REDEEM button if there is at least one ACTIVE plan, otherwise, disable the REDEEM button
        refreshRedeemButton();
    }

    /**
     * Derives the Redeem state only from foodDrinkPlans, so it must run after that list is
     * rebuilt. For a newly created fragment the list is still empty at the call from
     * onViewCreated, so the button starts disabled.
     */
    private void refreshRedeemButton()
    {
        Log.i("INFO", "Refresh Redeem Button");

        // Check if there is at least one ACTIVE plan
        boolean hasActivePlan = false;
        {
            int activePlansCount = 0;

            for (UserFoodDrinkPlan plan : foodDrinkPlans) {
                // Exact match on "Y": "", "N" and "null" all count as inactive. Only whether the
                // count is above zero is used.
                if (plan.getActive().equals("Y")) {
                    activePlansCount++;
                }
            }

            if (activePlansCount > 0) {
                hasActivePlan = true;
            } else {
                hasActivePlan = false;
            }
        }

        // Set the redeem button's background color depending on whether it is enabled or disabled
        Drawable redeemButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        // The disabled drawable chosen above stays unless some plan is active. The SDK check picks
        // the theme-taking getDrawable overload from Lollipop on and the one-argument form before
        // it.
        if (hasActivePlan) {
            // Redeem button is ENABLED
            redeemButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Colours from appContent's styles object replace the enabled drawable only when both
            // pass the checks below.
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            boolean validButtonBackgroundColor = true;
            // A value is usable only if it is non-null, not the text "null", non-empty and
            // contains "rgb". E.g. "#00ff00" fails the last test, so the enabled drawable from
            // resources is kept; one rejected colour rejects both.
            if (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() ||
                    buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) {
                validButtonBackgroundColor = false;
            }
            if (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() ||
                    buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
                validButtonBackgroundColor = false;
            }
            if (validButtonBackgroundColor) {
                int buttonEnabledColors[] = new int[2];
                buttonEnabledColors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                buttonEnabledColors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

                // Despite the TopLeft/BottomRight key names, the gradient runs vertically with the
                // first colour at the top; AppManager converts the 8 dp corner radius to pixels.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledColors);
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);

                redeemButtonBackground = gd;
            }
        }

        // Enabled state and background are set together, so the look matches whether taps are
        // accepted.
        redeemButton.setEnabled(hasActivePlan);
        redeemButton.setBackground(redeemButtonBackground);
    }

    /**
     * Sends one GET to getuserfooddrinkplans and returns at once. The screen stays in its loading
     * state until the success listener runs refreshView.
     */
    private void getFoodDrinksPlans() {
        Log.i("INFO", "Get Food Drink Plans...");

        // Disable REDEEM button
        {
            // Disabled directly here rather than through refreshRedeemButton, so the button stays
            // off while loading even if foodDrinkPlans still holds plans from an earlier response.
            Drawable redeemButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            redeemButton.setEnabled(false);
            redeemButton.setBackground(redeemButtonBackground);
        }

        // Show Loading... infoMessage
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get the registered user email address (which will be needed by the getuserfooddrinkplans web service)
        String userEmailAddress = "";
        {
            // An empty string is used when no email has been stored, and the request is still sent
            // with an empty email value. Uri.encode in the URL escapes characters such as @ and +
            // so they survive as a query value.
            SharedPreferences filePrefs = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            userEmailAddress = filePrefs.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS","");
        }

        // Request a JSON array response from the web service URL
        String url = "https://api.service.example/ws/mobile/getuserfooddrinkplans.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);

        // On success the array replaces jsonFoodDrinkPlans wholesale, and refreshView redraws
        // everything from it.
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Food Drink Plans) = [" + response.toString() + "]");

                // Update the global variable with the json response
                jsonFoodDrinkPlans = response;

                // Hide Loading... infoMessage
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshView();
            }
        };

        // Failures are only logged: the Loading... message stays visible, Redeem stays disabled,
        // and nothing sends the request again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Food Drink Plans)... Error Message [" + error.getMessage() + "]");
            }
        };

        // getHeaders is overridden to attach the access token from AppManager; Volley calls it
        // when it performs the request, so the token current at that moment is sent.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Volley neither reads nor writes its cache for this request, so each call reaches the
        // server.
        jsonArrayRequest.setShouldCache(false); // Disable Caching
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // --------------------------------------------- UserFoodDrinkPlanArrayAdapter Class Implementation ---------------------------------------------- //
    public class UserFoodDrinkPlanArrayAdapter extends ArrayAdapter<UserFoodDrinkPlan>
    {
        /**
         * Inner non-static class, so it reaches the enclosing fragment for getActivity() and
         * getArguments(). This context is whatever refreshView resolved: the attached context, the
         * activity or AppManager.
         */
        private final Context context;
        private final int resourceId;
        /**
         * The same list object as the fragment's foodDrinkPlans, also passed to ArrayAdapter;
         * getView reads rows from it by position.
         */
        private final List<UserFoodDrinkPlan> values;

        public UserFoodDrinkPlanArrayAdapter(Context context, int resourceId, List<UserFoodDrinkPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Inflates a new row on every call without reusing convertView, so each setting below,
         * including visibility and the cancel listener, starts from the layout defaults and is
         * assigned in every branch.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same fallback chain as in refreshView, used here only to obtain the LayoutInflater.
            Context ctx = context;
            if (ctx == null) {
                if (FoodDrinkMemberClubFragment.this.getActivity() == null) {
                    ctx = AppManager.getInstance();
                }
                else {
                    ctx = FoodDrinkMemberClubFragment.this.getActivity();
                }
            }
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(this.resourceId, parent, false);

            final UserFoodDrinkPlan foodDrinkPlan = values.get(position);
            final String foodDrinkPlanId = foodDrinkPlan.getFoodDrinkPlanId();
            final String stripeSubscriptionPlanId = foodDrinkPlan.getStripeSubscriptionPlanId();
            final String active = foodDrinkPlan.getActive();
            final String cancelled = foodDrinkPlan.getCancelled();
            final String cancelledDateTimeUTC = foodDrinkPlan.getCancelledDateTimeUTC();
            final String nextBillingDateTimeUTC = foodDrinkPlan.getNextBillingDateTimeUTC();
            final String orderReferenceId = foodDrinkPlan.getOrderReferenceId();
            final String planName = foodDrinkPlan.getPlanName();

            // Set the row background: selected, cancelled or inactive
            Drawable templateBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected) :
                    getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
            // Precedence: cancelled = "Y" picks the cancelled background even when active is "N";
            // otherwise active = "N" picks the plain one; any other combination keeps the selected
            // background. Drawables come from getContext(), the context given to the constructor.
            if (cancelled.equals("Y")) {
                templateBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled) :
                        getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
            }
            else if (active.equals("N")) {
                templateBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan) :
                        getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);
            }
            rowView.setBackground(templateBackground);


            // Set the textview plan name
            TextView textViewPlanName = (TextView) rowView.findViewById(R.id.text_user_food_drink_plan_name);
            textViewPlanName.setText(planName);

            // Set the textview plan status
            TextView textViewStatus = (TextView) rowView.findViewById(R.id.text_user_food_drink_plan_status);
            // Same precedence as the background. E.g. cancelled "Y" with active "N" reads "Status
            // - Cancelled", and cancelled "N" with active "" reads "Status - Active", because only
            // "N" marks a plan inactive.
            textViewStatus.setText("Status - " + ((cancelled.equals("Y")) ? "Cancelled" : ((active.equals("N") ? "Inactive" : "Active"))));

            // Set the textview plan order reference ID
            TextView textViewOrderReferenceId = (TextView) rowView.findViewById(R.id.text_user_food_drink_plan_order_id);
            textViewOrderReferenceId.setText("Order ID - " + orderReferenceId);

            // Set the textview plan next billing date
            // NOTE: shown only for a plan that is not cancelled, has a next billing date and has no cancellation date
            TextView textViewNextbillingDate = (TextView) rowView.findViewById(R.id.text_user_food_drink_plan_next_billing_date);
            // Requires cancelled to be exactly "N", so an empty flag from a missing key hides the
            // date; a JSON null date arrives as the text "null" and is rejected here.
            if (cancelled.equals("N") && nextBillingDateTimeUTC != null && !"null".equals(nextBillingDateTimeUTC) && ((cancelledDateTimeUTC == null) || "null".equals(cancelledDateTimeUTC))) {
                // SimpleDateFormat uses the device's default locale and time zone, so the month
                // name and the calendar day follow the device settings.
                SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy"); // day, full month name, year

                // Long.valueOf parses the whole string as a decimal count of milliseconds since
                // the epoch.
                Date date = new Date(Long.valueOf(nextBillingDateTimeUTC)); // the date string holds epoch milliseconds
                String nextBillingDateStringFormatted = formatter.format(date);

                textViewNextbillingDate.setText("Next Billing Date - " + nextBillingDateStringFormatted);
                textViewNextbillingDate.setVisibility(View.VISIBLE);
            } else {
                textViewNextbillingDate.setVisibility(View.GONE);
            }

            // Set the textview plan cancelled date
            TextView textViewCancellationDate = (TextView) rowView.findViewById(R.id.text_user_food_drink_plan_cancellation_date);
            // Shown whenever a cancellation timestamp exists, whatever the cancelled flag says, so
            // a row can show a cancellation date while its status reads Active.
            if (cancelledDateTimeUTC != null && !"null".equals(cancelledDateTimeUTC)) {
                SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy"); // day, full month name, year

                Date date = new Date(Long.valueOf(cancelledDateTimeUTC)); // the date string holds epoch milliseconds
                String cancellationDateStringFormatted = formatter.format(date);

                textViewCancellationDate.setText("Cancellation Date - " + cancellationDateStringFormatted);
                textViewCancellationDate.setVisibility(View.VISIBLE);
            } else {
                textViewCancellationDate.setVisibility(View.GONE);
            }

            // Set the textview plan cancel
            {
                TextView textViewPlanCancel = (TextView) rowView.findViewById(R.id.text_user_food_drink_plan_cancel);
                // The listener captures this row's final plan fields, so each row opens the cancel
                // screen for its own plan.
                textViewPlanCancel.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed CANCEL PLAN");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // getArguments() resolves to the enclosing fragment's arguments. Title
                        // precedence matches onViewCreated: a non-empty MENU_ITEM_TITLE wins,
                        // otherwise the previous title from the map, otherwise null.
                        HashMap<String,String> bundleParametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        String previousToolbarTitle = (bundleParametersMap != null) ? bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_TOOLBAR_TITLE") : null;
                        if (getArguments().getString("MENU_ITEM_TITLE") != null && !getArguments().getString("MENU_ITEM_TITLE").isEmpty()) {
                            previousToolbarTitle = getArguments().getString("MENU_ITEM_TITLE");
                        }

                        // The plan's own id, its subscription plan id and its name are all passed
                        // on. The cancel screen is opened with true as the third displayFragment
                        // argument, while the other navigations here pass false.
                        HashMap<String,String> parametersMap = new HashMap<String,String>();
                        parametersMap.put("com.jalvator.Washlink.KEY_PREVIOUS_TOOLBAR_TITLE", previousToolbarTitle);
                        parametersMap.put("com.jalvator.Washlink.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID", foodDrinkPlanId);
                        parametersMap.put("com.jalvator.Washlink.KEY_FOOD_DRINK_CLUB_PLAN_ID", stripeSubscriptionPlanId);
                        parametersMap.put("com.jalvator.Washlink.KEY_FOOD_DRINK_CLUB_PLAN_NAME", planName);

                        // Go to FoodDrinkMemberClubCancelPlan fragment (to cancel a plan)
                        ((TabsActivity)FoodDrinkMemberClubFragment.this.getActivity()).displayFragment("FoodDrinkMemberClubCancelPlan", "", true, parametersMap);
                    }
                });

                // Display the CANCEL PLAN button only if the plan is NOT yet cancelled
                if (cancelledDateTimeUTC != null && !"null".equals(cancelledDateTimeUTC)) {
                    // Visibility follows cancelledDateTimeUTC, not the cancelled flag, and mirrors
                    // the cancellation-date row: the link shows exactly when no cancellation date
                    // is shown.
                    textViewPlanCancel.setVisibility(View.GONE);
                }
                else {
                    textViewPlanCancel.setVisibility(View.VISIBLE);
                }
            }

            return rowView;
        }
    }

    // -------------------------------------------------------- UserFoodDrinkPlan Class Implementation ------------------------------------------------------------ //
    public class UserFoodDrinkPlan {
        /**
         * Value holder built once per JSON element in refreshView. Each field holds optString
         * text, so the flags are compared as "Y"/"N" strings and the timestamps are
         * epoch-millisecond strings, "" when absent or "null" for a JSON null.
         */
        private String foodDrinkPlanId;
        private String stripeSubscriptionPlanId;
        private String active;
        private String cancelled;
        private String cancelledDateTimeUTC;
        private String nextBillingDateTimeUTC;
        private String orderReferenceId;
        private String createDateTimeUTC;
        private String planName;

        /**
         * All nine parameters are Strings, so the argument order must match the call in
         * refreshView; a swapped pair would still compile.
         */
        public UserFoodDrinkPlan(String foodDrinkPlanId, String stripeSubscriptionPlanId, String active, String cancelled, String cancelledDateTimeUTC, String nextBillingDateTimeUTC, String orderReferenceId, String createDateTimeUTC, String planName) {
            this.foodDrinkPlanId = foodDrinkPlanId;
            this.stripeSubscriptionPlanId = stripeSubscriptionPlanId;
            this.active = active;
            this.cancelled = cancelled;
            this.cancelledDateTimeUTC = cancelledDateTimeUTC;
            this.nextBillingDateTimeUTC = nextBillingDateTimeUTC;
            this.orderReferenceId = orderReferenceId;
            this.createDateTimeUTC = createDateTimeUTC;
            this.planName = planName;
        }

        public String getFoodDrinkPlanId() {
            return this.foodDrinkPlanId;
        }

        public String getStripeSubscriptionPlanId() {
            return this.stripeSubscriptionPlanId;
        }

        public String getActive() {
            return this.active;
        }

        public String getCancelled() {
            return this.cancelled;
        }

        public String getCancelledDateTimeUTC() {
            return this.cancelledDateTimeUTC;
        }

        public String getNextBillingDateTimeUTC() {
            return this.nextBillingDateTimeUTC;
        }

        public String getOrderReferenceId() {
            return this.orderReferenceId;
        }

        public String getCreateDateTimeUTC() {
            return this.createDateTimeUTC;
        }

        public String getPlanName() {
            return this.planName;
        }
    }
}
