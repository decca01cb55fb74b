/*
 * Shows the signed-in user's car wash receipts in a list, loaded from a web service. When the view
 * is created, a logged-in flag is read from shared preferences. If the user is signed out, the
 * fragment asks the hosting TabsActivity to show the account overview screen and stops. Otherwise
 * it wires the back button, shows a loading message and queues a Volley GET request. The JSON
 * array in the response is stored in jsonCarWashClaimTickets, and refreshView turns it into
 * CarWashClaimTicket objects that the inner adapter renders one row each.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment must be created with FRAGMENT_ID, MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON
 * arguments, because onViewCreated reads all three before checking anything else.
 */
public class CarWashClaimTicketsFragment extends Fragment {

    /**
     * This one list instance is handed to every adapter refreshView creates. It is cleared before
     * each refill, so repeated responses replace rows instead of appending duplicates.
     */
    ArrayList<CarWashClaimTicket> carWashClaimTickets =  new ArrayList<CarWashClaimTicket>();

    ListView listView;
    TextView infoMessage;
    TextView instructions;
    /**
     * Set in onAttach and nulled in onDetach. Code that needs a Context checks it for null and
     * falls back to the activity or the AppManager instance.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Holds the last successful response and stays null until one arrives. refreshView reads it
     * without a null check, so refreshView is only called from the response listener, after this
     * is assigned.
     */
    JSONArray jsonCarWashClaimTickets;

    /**
     * Newer platform versions call this overload. Both onAttach variants funnel into
     * onAttachToContext, so the context is captured whichever one the system invokes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashClaimTicketsFragment onAttach(Context)...");
        this.onAttachToContext(context);
        return;
    }

    /**
     * Older platform versions call only this Activity overload. It stores the activity as the
     * context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashClaimTicketsFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
        return;
    }

    private void onAttachToContext(Context context) {
        this.context = context;
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashClaimTicketsFragment onCreate...");
        return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashClaimTicketsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_claim_tickets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashClaimTicketsFragment onViewCreated...");
        // The login flag defaults to false, so a missing key is treated as signed out and sends
        // the user to the account flow.
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        final boolean isLoggedIn = pref.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
        // getArguments() is dereferenced directly, so a fragment created without an arguments
        // bundle fails here.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // Returning here happens before any view lookups or the web request, so a signed-out user
        // never triggers the claim ticket request.
        if (isLoggedIn == false) {
            // The first three entries record which screen was requested and how. The back-button
            // flag is encoded as "Y" or "N" because the map holds only strings. The remaining
            // entries supply the titles and descriptions the account screens display.
            HashMap<String,String> preLoginTokens = new HashMap<String,String>();

            preLoginTokens.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            preLoginTokens.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            preLoginTokens.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true) ? "Y" : "N");
            preLoginTokens.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Claim Tickets");
            preLoginTokens.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\nhistory of all your receipts\nin the app.");
            preLoginTokens.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            preLoginTokens.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            preLoginTokens.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, preLoginTokens);

            return;
        }

        // The toolbar shows the MENU_ITEM_TITLE argument, the same value passed on in the
        // signed-out case.
        TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_car_wash_claim_tickets_title);
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        ImageView backButton = (ImageView)view.findViewById(R.id.img_car_wash_claim_tickets_back_button);

        // Pressing back plays the click sound and switches the activity to the "More" screen, with
        // no back button and no tokens.
        backButton.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);

                return;
            }
        });


        // Initialize Views
        listView = (ListView)view.findViewById(R.id.listview_car_wash_claim_tickets);
        // These fields must be assigned before getCarWashClaimTickets runs. That method changes
        // their visibility at once and again in its response callback.
        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_claim_tickets_info_message);
        instructions = (TextView)view.findViewById(R.id.text_car_wash_claim_ticket_instructions);


        // Invoke Web Service to Get Claim Tickets
        getCarWashClaimTickets();


        return;
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashClaimTicketsFragment onDetach...");
        super.onDetach();

        // Clearing the context here is why refreshView and getView fall back to getActivity() or
        // the AppManager instance when a response arrives after detach.
        context = null;

        return;
    }

    /**
     * Rebuilds the ticket list from the stored JSON array, installs a fresh adapter and switches
     * between the list and the empty-state message.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        carWashClaimTickets.clear();

        // optString returns an empty string for a missing key, so every ticket field is a non-null
        // String even when the server omits it.
        for (int index = 0; index < jsonCarWashClaimTickets.length(); index++) {
            JSONObject carWashClaimTicketJsonObject = jsonCarWashClaimTickets.optJSONObject(index);

            String appName = carWashClaimTicketJsonObject.optString("appName");
            String locationName = carWashClaimTicketJsonObject.optString("locationName");
            String createDateTimeUTC = carWashClaimTicketJsonObject.optString("createDateTimeUTC");
            String washCode = carWashClaimTicketJsonObject.optString("washCode");
            String source = carWashClaimTicketJsonObject.optString("source");
            String orderDescription = carWashClaimTicketJsonObject.optString("orderDescription");
            String orderAmount = carWashClaimTicketJsonObject.optString("orderAmount");
            String chargeAmount = carWashClaimTicketJsonObject.optString("chargeAmount");
            String make = carWashClaimTicketJsonObject.optString("make");
            String model = carWashClaimTicketJsonObject.optString("model");
            String color = carWashClaimTicketJsonObject.optString("color");
            String licensePlateNumber = carWashClaimTicketJsonObject.optString("licensePlateNumber");
            String salesTaxAmount = carWashClaimTicketJsonObject.optString("salesTaxAmount");

            CarWashClaimTicket carWashClaimTicket = new CarWashClaimTicket(appName, locationName, createDateTimeUTC, washCode, source, orderDescription, orderAmount, chargeAmount, make, model, color, licensePlateNumber, salesTaxAmount);

            carWashClaimTickets.add(carWashClaimTicket);
        }

        // The fallback order is the attached context, then the current activity, then the
        // AppManager application instance.
        Context rowContext = context;

        // If Context Was Nulled Out in onDetach(), Fetch Either Fragment Activity or Application Context
        if (rowContext == null) {
            // onDetach() Nulled Out Context, So Get Context from Activity or Default Application Context
            if (getActivity() == null) {
                rowContext = AppManager.getInstance();
            }
            else {
                rowContext = getActivity();
            }
        }

        // A new adapter is built on each refresh, but it wraps the same carWashClaimTickets list
        // that was just refilled.
        CarWashClaimTicketArrayAdapter carWashClaimTicketArrayAdapter = new CarWashClaimTicketArrayAdapter(rowContext, R.layout.list_row_car_wash_claim_ticket, carWashClaimTickets);

        listView.setAdapter(carWashClaimTicketArrayAdapter);
        carWashClaimTicketArrayAdapter.notifyDataSetChanged();

        // For a response of [], the loop adds nothing. The list and instructions are hidden and
        // "No Receipts Yet" replaces the loading text, even though the response listener has just
        // made the list visible.
        if (carWashClaimTickets.isEmpty()) {
            listView.setVisibility(View.GONE);
            instructions.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Receipts Yet");
        }
        else {
            listView.setVisibility(View.VISIBLE);
            instructions.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);
        }

        return;
    }

    /**
     * Puts the screen into its loading state and builds the request URL from the app id and the
     * stored email address. It then queues the request and returns at once; results arrive later
     * through the listener.
     */
    private void getCarWashClaimTickets() {
        Log.i("INFO", "Get Car Wash Claim Tickets");

        listView.setVisibility(View.GONE);
        instructions.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences pref = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
        // If no email address is stored, an empty string is sent as the email parameter.
        final String userEmailAddress = pref.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        String encodedEmailAddress = userEmailAddress;

        try {
            encodedEmailAddress = URLEncoder.encode(userEmailAddress, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.i("INFO", "Unable to URL Encode Email Address");
        }

        // Send Web Service Request
        final String url = "https://www.carwash-service.example/ws/mobile/getcarwashclaimtickets.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + encodedEmailAddress;

        // Volley delivers this callback on the main thread, so the views can be touched directly.
        // The list is made visible before refreshView decides the final empty or non-empty state.
        Response.Listener listener = new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray jsonClaimTickets) {
                Log.i("INFO", "Web Service Response (Get Car Claim Tickets) = [" + jsonClaimTickets.toString() + "]");

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                jsonCarWashClaimTickets = jsonClaimTickets;

                refreshView();
            }
        };

        // Errors are only logged; the view keeps showing "Loading..." and no retry is started from
        // here.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Claim Tickets)... Error Message [" + error.getMessage() + "]");
            }
        };

        // The anonymous subclass overrides getHeaders so the access token is read from AppManager
        // each time the request is sent.
        JsonArrayRequest jsonRequest = new JsonArrayRequest(com.android.volley.Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };


        // Disabling the cache makes each opening of the screen fetch the current ticket list
        // rather than a stored copy.
        jsonRequest.setShouldCache(false);

        int socketTimeout = 0;
        // DefaultRetryPolicy takes the initial timeout in milliseconds, the maximum retry count
        // and the backoff multiplier, in that order.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsonRequest.setRetryPolicy(policy);

        // The queue is shared through AppManager, which executes the request on Volley's worker
        // threads.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

        return;
    }


    /**
     * Renders CarWashClaimTicket rows. values is the fragment's carWashClaimTickets list, so index
     * positions match the order of the JSON array.
     */
    public class CarWashClaimTicketArrayAdapter extends ArrayAdapter<CarWashClaimTicket> {
        private final Context context;
        private final List<CarWashClaimTicket> values;
        private final int resourceId;


        public CarWashClaimTicketArrayAdapter(Context context, int resourceId, List<CarWashClaimTicket> objects) {
            super(context, resourceId, objects);
            this.context = context;
            this.resourceId = resourceId;
            this.values = objects;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            Context rowContext = context;

            // If Context Was Nulled Out in onDetach(), Fetch Either Fragment Activity or Application Context
            if (rowContext == null) {
                // onDetach() Nulled Out Context, So Get Context from Activity or Default Application Context
                if (getActivity() == null) {
                    rowContext = AppManager.getInstance();
                }
                else {
                    rowContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater)rowContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView;

            rowView = inflater.inflate(resourceId, parent, false);

            final CarWashClaimTicket carWashClaimTicket = values.get(index);
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            TextView textViewTitle = (TextView)rowView.findViewById(R.id.text_claim_ticket_title);

            String title = "Receipt";

            // The source values SINGLE, MEMBER and FLEET each add a suffix. Any other value leaves
            // the title as plain "Receipt".
            if (carWashClaimTicket.getSource().equals("SINGLE")) {
                title = title + " - Purchased Wash";
            }

            if (carWashClaimTicket.getSource().equals("MEMBER")) {
                title = title + " - Member Wash";
            }

            if (carWashClaimTicket.getSource().equals("FLEET")) {
                title = title + " - Fleet Wash";
            }

            textViewTitle.setText(title);

            TextView textViewAppName = (TextView)rowView.findViewById(R.id.text_app_name);
            textViewAppName.setText(carWashClaimTicket.getAppName());

            TextView textViewLocationName = (TextView)rowView.findViewById(R.id.text_location_name);
            textViewLocationName.setText(carWashClaimTicket.getLocationName());

            TextView textViewCreateDateTime = (TextView)rowView.findViewById(R.id.text_create_date_time);

            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy 'at' h:mm a");
            // The timestamp string is parsed as epoch milliseconds. It is formatted in the
            // device's default time zone and locale, so "0" on a UTC device prints "Jan 1, 1970 at
            // 12:00 AM".
            Date createDateTime = new Date(Long.valueOf(carWashClaimTicket.getCreateDateTimeUTC()));

            textViewCreateDateTime.setText(dateFormat.format(createDateTime));

            TextView textViewWashCode = (TextView)rowView.findViewById(R.id.text_wash_code);
            textViewWashCode.setText("Wash Code - " + carWashClaimTicket.getWashCode());

            TextView textViewOrderDescription = (TextView)rowView.findViewById(R.id.text_order_description);
            textViewOrderDescription.setText(carWashClaimTicket.getOrderDescription());

            TextView textViewOrderAmount = (TextView)rowView.findViewById(R.id.text_order_amount);

            String orderAmount = "Order Amount - " + currencySymbol + carWashClaimTicket.getOrderAmount();

            // Tax is appended only when it is positive. With symbol "$", order "10.00" and tax
            // "0.80", the line reads "Order Amount - $10.00 (+ $0.80 Tax)". With tax "0" it reads
            // "Order Amount - $10.00".
            if (Double.valueOf(carWashClaimTicket.getSalesTaxAmount()) > 0) {
                orderAmount = "Order Amount - " + currencySymbol + carWashClaimTicket.getOrderAmount() + " (+ " + currencySymbol + carWashClaimTicket.getSalesTaxAmount() + " Tax)";
            }

            textViewOrderAmount.setText(orderAmount);

            TextView textViewChargeAmount = (TextView)rowView.findViewById(R.id.text_charge_amount);
            textViewChargeAmount.setText("Charge Amount - " + currencySymbol + carWashClaimTicket.getChargeAmount());


            // The counter can only reach 1: the vehicle line is shown only when make, model and
            // color are all non-empty.
            int numberOfDetails = 0;

            if (carWashClaimTicket.getMake().isEmpty() == false && carWashClaimTicket.getModel().isEmpty() == false && carWashClaimTicket.getColor().isEmpty() == false) {
                numberOfDetails++;
            }

            int showVehicleDescription = View.GONE;

            if (numberOfDetails > 0) {
                showVehicleDescription = View.VISIBLE;
            }

            TextView textViewVehicleDescription = (TextView)rowView.findViewById(R.id.text_vehicle_description);
            // The text is set even when the line is hidden, joining make, model and color with
            // single spaces, for example "Ford Focus Blue".
            textViewVehicleDescription.setText(carWashClaimTicket.getMake() + " " + carWashClaimTicket.getModel() + " " + carWashClaimTicket.getColor());
            textViewVehicleDescription.setVisibility(showVehicleDescription);


            int showLicensePlateNumber = View.GONE;

            // The plate line appears only when the plate string is non-empty; otherwise it stays
            // hidden with its "Plate # " text.
            if (carWashClaimTicket.getLicensePlateNumber().isEmpty() == false) {
                showLicensePlateNumber = View.VISIBLE;
            }

            TextView textViewLicensePlateNumber = (TextView)rowView.findViewById(R.id.text_license_plate_number);
            textViewLicensePlateNumber.setText("Plate # " + carWashClaimTicket.getLicensePlateNumber());
            textViewLicensePlateNumber.setVisibility(showLicensePlateNumber);


            return (rowView);
        }
    }

    /**
     * Holds one ticket's fields exactly as strings taken from the JSON. Conversions such as the
     * date and the tax comparison are done later in getView, not when the ticket is built.
     */
    public class CarWashClaimTicket {
        private String appName;
        private String locationName;
        private String createDateTimeUTC;
        private String washCode;
        private String source;
        private String orderDescription;
        private String orderAmount;
        private String chargeAmount;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String salesTaxAmount;

        public CarWashClaimTicket(String appName, String locationName, String createDateTimeUTC, String washCode, String source, String orderDescription, String orderAmount, String chargeAmount, String make, String model, String color, String licensePlateNumber, String salesTaxAmount) {
            this.appName = appName;
            this.locationName = locationName;
            this.createDateTimeUTC = createDateTimeUTC;
            this.washCode = washCode;
            this.source = source;
            this.orderDescription = orderDescription;
            this.orderAmount = orderAmount;
            this.chargeAmount = chargeAmount;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.salesTaxAmount = salesTaxAmount;
        }

        public String getAppName() { return appName; }
        public String getLocationName() { return locationName; }
        public String getCreateDateTimeUTC() { return createDateTimeUTC; }
        public String getWashCode() { return  washCode; }
        public String getSource() { return source; }
        public String getOrderDescription() { return orderDescription; }
        public String getOrderAmount() { return orderAmount; }
        public String getChargeAmount() { return chargeAmount; }
        public String getMake() { return make; }
        public String getModel() { return model; }
        public String getColor() { return color; }
        public String getLicensePlateNumber() { return licensePlateNumber; }
        public String getSalesTaxAmount() { return salesTaxAmount; }
    }
}
