/*
 * Shows a signed-in user the rain check washes they can redeem, while sending a signed-out user to
 * the sign-in screen and a user with a saved rain check code straight to the code screen.
 * onViewCreated reads the login flag and any saved code from shared preferences, then sets up the
 * toolbar, text, logo and animations before calling getRainCheckWashes, which sends a GET request
 * through the shared Volley queue. The response array is kept in jsonRainCheckWashes, and
 * refreshRainCheckWashes turns it into RainCheckWash rows for the list adapter. Each row's Redeem
 * button opens a yes/no dialog, and Yes hands the wash to displayNextView, which opens the code
 * screen only for the "code" activation method and shows an error dialog for any other.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashRainCheckFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach, and used for dialogs, animations, Picasso and the
     * adapter; the response listener checks it for null before it touches views when no activity
     * is attached.
     */
    Context context;
    /**
     * Holds the most recent response array, which refreshRainCheckWashes reads, so the listener
     * assigns it before any refresh runs.
     */
    JSONArray jsonRainCheckWashes;
    /**
     * frameLayout, listView and infoMessage are assigned only in the signed-in branch that has no
     * saved code; getRainCheckWashes and refreshRainCheckWashes rely on that branch having run
     * first.
     */
    FrameLayout frameLayout;
    ListView listView;
    TextView infoMessage;
    /**
     * A single list instance that each refresh clears and refills, and that is also handed to the
     * adapter as its backing data.
     */
    ArrayList<RainCheckWash> rainCheckWashes = new ArrayList<>();

    /**
     * Both attach overloads store the context through onAttachToContext, so it is set whichever
     * overload the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRainCheckFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRainCheckFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashRainCheckFragment onStart...");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashRainCheckFragment onStop...");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRainCheckFragment onCreate...");
    }

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_rain_check, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckFragment onViewCreated...");
        // Check if user has logged in
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences(
                "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The flag defaults to false when it was never written, so a user with no stored login
        // state is routed to sign-in.
        boolean userLoggedIn = settings.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

        // Save the last fragment viewed before the Sign In page.
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        // getBoolean returns false when the argument is absent, so a missing flag means no back
        // button.
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (userLoggedIn == false) {

            // Go to Sign In page
            HashMap<String, String> fragmentParams = new HashMap();
            fragmentParams.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            fragmentParams.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The map holds only strings, so the boolean is flattened to "Y" or "N" alongside this
            // screen's id and title, which lets the sign-in screen send the user back here
            // afterwards.
            fragmentParams.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",
                    (preLoginIncludeBackButton == true) ? "Y" : "N");
            fragmentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",
                    "Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountSignIn",
                    AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SIGN_IN"),
                    false, fragmentParams);
        } else {

            // See if the user already entered a rain check wash code.
            String rainCheckWashCode = settings.getString(
                    "com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK", "");
            // A missing code reads as the empty default, so only a stored non-empty code skips the
            // list and opens the code screen, which is given null params.
            if (rainCheckWashCode.isEmpty() == false) {

                // Go to rain check wash screen.
                ((TabsActivity) getActivity()).displayFragment(
                        "CarWashRainCheckWashCode", "", false, null);
            } else {

                // Configure the back button in the toolbar to navigate back to a menu page.
                ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_back_button);
                // Back always leads to the "More" screen with no params, whichever screen opened
                // this one.
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed BACK");
                        // Play button sound
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) getActivity()).displayFragment("More",
                                "More", false, null);
                    }
                });
                AppManager.getInstance().configureBackButtonImage(context, backButton);

                // Get controls on screen.
                frameLayout = (FrameLayout) view.findViewById(
                        R.id.fragment_car_wash_rain_check_container);
                listView = (ListView) view.findViewById(R.id.listview_rain_check_washes);

                // Info message.
                infoMessage = (TextView) view.findViewById(R.id.text_car_wash_rain_check_info_message);

                // Title header.
                TextView title = (TextView) view.findViewById(R.id.text_car_wash_rain_check_title);

                // Set description text.
                TextView description = (TextView) view.findViewById(
                        R.id.text_car_wash_rain_check_description);
                // appContent must contain a "raincheckwashes" object here, because optJSONObject
                // yields null when the key is missing and optString is chained straight onto that
                // result.
                description.setText(
                        AppManager.getInstance().appContent
                                .optJSONObject("raincheckwashes").optString("rainCheckDescription"));

                // Configure logo.
                String homeViewImageUrl = AppManager.getInstance().appContent
                        .optJSONObject("styles").optString("homeViewImageUrl");
                ImageView logo = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_logo);
                // Picasso fetches the image asynchronously and fills the logo when it arrives, so
                // the view is laid out before the image is known.
                Picasso.with(context)
                        .load(homeViewImageUrl)
                        .into(logo);

                // Load animation settings.
                Animation animTop = AnimationUtils.loadAnimation(context,
                        R.anim.slide_in_top_fade_in);
                // One Animation instance is started on both the title and the description so they
                // slide in together; animBottom is shared the same way by the list and the info
                // message.
                Animation animLeft = AnimationUtils.loadAnimation(context,
                        R.anim.slide_in_left_fade_in);
                Animation animBottom = AnimationUtils.loadAnimation(context,
                        R.anim.slide_in_bottom_fade_in);

                // Activate animations on screen controls.
                logo.startAnimation(animTop);
                title.startAnimation(animLeft);
                description.startAnimation(animLeft);
                listView.startAnimation(animBottom);
                infoMessage.startAnimation(animBottom);

                // Get available rain check washes. Result will be passed to refreshRainCheckWashes().
                getRainCheckWashes();
            }
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRainCheckFragment onDetach...");
        super.onDetach();
        // Clearing the context lets a response that arrives after detach skip the view refresh
        // when no activity is present either.
        context = null;
    }

    /**
     * Refreshes the rain check washes.
     */
    private void refreshRainCheckWashes() {

        // Update the array list with the JSON result.
        Log.i("INFO", "Refresh Rain Check Washes");
        // Clearing first means a repeated response replaces the rows rather than appending
        // duplicates.
        rainCheckWashes.clear();
        for (int i = 0; i < jsonRainCheckWashes.length(); i++) {
            JSONObject obj = jsonRainCheckWashes.optJSONObject(i);
            // optString gives an empty string for a missing key, so every RainCheckWash field is
            // non-null text; the barcode width is kept as a string and passed on unparsed.
            String sRainCheckWashId = obj.optString("rainCheckWashId");
            String sWashPackageName = obj.optString("programName");
            String sOrderId = obj.optString("orderReferenceId");
            String sExpirationDate = obj.optString("expirationDateTimeUTC");
            String sCarWashActivationMethod = obj.optString("activationMethod");
            String sPointOfSaleType = obj.optString("posType");
            String sBarcodeType = obj.optString("barcodeType");
            String sBarcodePercentWidth = obj.optString("barcodePercentWidth");
            rainCheckWashes.add(new RainCheckWash(sRainCheckWashId,
                    sWashPackageName, sOrderId, sExpirationDate,
                    sCarWashActivationMethod, sPointOfSaleType, sBarcodeType, sBarcodePercentWidth));
        }

        // Set the list view adapter.
        RainCheckWashArrayAdapter adapter = new RainCheckWashArrayAdapter(
                context,
                R.layout.list_row_rain_check_wash,
                rainCheckWashes);
        // A new adapter is built on each refresh over the same list, so setting it already shows
        // the current rows.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Display the list of car wash rain checks.
        if (rainCheckWashes.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Rain Check\nWashes Available");
        } else {
            String infoMsg;
            // The count text uses the singular only for exactly one row, so for example three rows
            // give "3 Rain Check Washes Available".
            if (rainCheckWashes.size() == 1) {
                infoMsg = "1 Rain Check Wash Available";
            } else {
                infoMsg = rainCheckWashes.size() + " Rain Check Washes Available";
            }
            infoMessage.setText(infoMsg);
            infoMessage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // postInvalidate requests a redraw of the message and its container from any thread on
            // the next frame.
            infoMessage.postInvalidate();
            frameLayout.postInvalidate();
        }
    }

    /**
     * Display the Redeem Confirmation dialog.
     * @param rainCheckWash the rain check wash object
     */
    private void displayRedeemConfirmAlert(final RainCheckWash rainCheckWash) {
        Log.i("INFO", "Display Redeem Confirm Alert... Rain " +
                "Check Wash ID [" + rainCheckWash.getRainCheckWashId() + "], Wash " +
                "Package Name [" + rainCheckWash.getProgramName() + "]");
        String sTitle = "Ready to Redeem?";
        String sMessage = "\nPress the Yes button if you are ready to " +
                "redeem your rain guarantee \"" + rainCheckWash.getProgramName() + "\".";
        // The dialog is built on the fragment's context, so this must run while the fragment is
        // attached.
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(sTitle);
        alert.setMessage(sMessage);
        // No only closes the dialog and leaves the list as it was.
        alert.setButton(AlertDialog.BUTTON_NEGATIVE,
                AppManager.getLocalizedString("com.jalvator.Washlink.STRING_NO"),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.setButton(AlertDialog.BUTTON_POSITIVE,
                AppManager.getLocalizedString("com.jalvator.Washlink.STRING_YES"),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before navigating so it does not stay over the
                        // next screen.
                        dialog.dismiss();

                        // Display the next view.
                        displayNextView(rainCheckWash);
                    }
                });
        alert.show();
    }

    /**
     * Display the error message dialog.
     * @param title the title of the dialog
     * @param message the message to display in dialog
     */
    private void displayError(String title, String message) {
        Log.i("INFO", "Display Error... Title [" + title + "], " +
                "Message [" + message + "]");
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(title);
        alert.setMessage(message);
        // A single neutral OK button, whose only action is to dismiss the dialog.
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Displays the next action in the sequence to actuate the
     * car wash rain check.
     * @param rainCheckWash the rain check wash object
     */
    private void displayNextView(RainCheckWash rainCheckWash) {
        Log.i("INFO", "Display Next View...");
        String sRainCheckWashId = rainCheckWash.getRainCheckWashId();
        String sWashPackageName = rainCheckWash.getProgramName();
        String sPointOfSaleType = rainCheckWash.getPosType();
        String sBarcodeType = rainCheckWash.getBarcodeType();
        String sBarcodePercentWidth = rainCheckWash.getBarcodePercentWidth();
        String sCarWashActivationMethod = rainCheckWash.getActivationMethod();
        // These string params tell the code screen which wash to redeem and how to show its
        // barcode; the order id and expiry date are not passed.
        HashMap<String, String> params = new HashMap<>();
        params.put("com.jalvator.Washlink.KEY_RAIN_CHECK_WASH_ID", sRainCheckWashId);
        params.put("com.jalvator.Washlink.KEY_RAIN_CHECK_WASH_PACKAGE_NAME", sWashPackageName);
        params.put("com.jalvator.Washlink.KEY_RAIN_CHECK_POS_TYPE", sPointOfSaleType);
        params.put("com.jalvator.Washlink.KEY_RAIN_CHECK_BARCODE_TYPE", sBarcodeType);
        params.put("com.jalvator.Washlink.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

        // Display the next view based on the method of activation.
        if (sCarWashActivationMethod.equals("code")) {

            // Display section to enter the rain check wash code.
            ((TabsActivity) getActivity()).displayFragment("CarWashRainCheckWashCode",
                    "", false, params);
        } else {
            displayError("Error", "The app does not yet support the method " +
                    "of car wash activation needed for this rain check wash redemption.");
        }
    }

    /**
     * Invokes the web service to get the car wash rain checks.
     */
    private void getRainCheckWashes() {
        Log.i("INFO", "Get Rain Check Washes");

        // Set info message to show loading status.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Invoke rain check wash web service request.
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences(
                "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location id and email are read from preferences and passed through Uri.encode, so
        // characters such as "@" become percent-encoded; when a value was never stored its
        // parameter is sent empty.
        String url = "https://www.carwash-service.example/ws/mobile/getraincheckwashes.php?" +
                "appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" +
                Uri.encode(settings.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "")) +
                "&email=" +
                Uri.encode(settings.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", ""));
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray responseArray) {
                Log.i("INFO", "Web Service Response (Get Rain Check Washes) = [" +
                        responseArray.toString() + "]");
                // Stored before any UI work, because refreshRainCheckWashes reads this field
                // rather than taking the array as an argument.
                jsonRainCheckWashes = responseArray;

                // Update the views on the UI thread when attached to an activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i("INFO", "Main UI Thread... Prepare to Refresh Rain Check Washes");
                            // Show control to view rain check washes.
                            listView.setVisibility(View.VISIBLE);
                            infoMessage.setVisibility(View.GONE);

                            // Update the information displayed on screen with web service response.
                            refreshRainCheckWashes();
                        }
                    });
                } else if (context != null) {
                    Log.i("INFO", "Prepare to Refresh Rain Check Washes");
                    // Show control to view rain check washes.
                    listView.setVisibility(View.VISIBLE);
                    infoMessage.setVisibility(View.GONE);

                    // Update the information displayed on screen with web service response.
                    refreshRainCheckWashes();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Rain " +
                        "Check Washes)... Error Message [" + error.getMessage() + "]");
                // Replace the loading status so the user sees that the request failed.
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                // Unlike the success path, the error listener checks neither the activity nor the
                // context before it updates the views.
                infoMessage.setText("Unable to Load\nRain Check Washes");
            }
        };
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(
                Request.Method.GET,
                url,
                null,
                listener,
                errorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Disable the querying service to search in the cache.
        jsObjRequest.setShouldCache(false);

        // Invoke the request to obtain a response.
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }


    /**
     * RainCheckWash class
     */
    public class RainCheckWash {
        /**
         * Each field holds the raw string from the matching response key; expirationDateTimeUTC
         * has to be a count of milliseconds since the epoch, because the adapter parses it with
         * Long.valueOf.
         */
        private String rainCheckWashId;
        private String programName;
        private String orderReferenceId;
        private String expirationDateTimeUTC;
        private String activationMethod;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;

        /**
         * The arguments come in the same order that refreshRainCheckWashes reads the response
         * keys, and all of them are strings.
         */
        public RainCheckWash(String rainCheckWashId,
                             String programName,
                             String orderReferenceId,
                             String expirationDateTimeUTC,
                             String activationMethod,
                             String posType,
                             String barcodeType,
                             String barcodePercentWidth) {

            this.rainCheckWashId = rainCheckWashId;
            this.programName = programName;
            this.orderReferenceId = orderReferenceId;
            this.expirationDateTimeUTC = expirationDateTimeUTC;
            this.activationMethod = activationMethod;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
        }

        public String getRainCheckWashId() {
            return this.rainCheckWashId;
        }

        public String getProgramName() {
            return this.programName;
        }

        public String getOrderReferenceId() {
            return this.orderReferenceId;
        }

        public String getExpirationDateTimeUTC() {
            return this.expirationDateTimeUTC;
        }

        public String getActivationMethod() {
            return this.activationMethod;
        }

        public String getPosType() {
            return this.posType;
        }

        public String getBarcodeType() {
            return this.barcodeType;
        }

        public String getBarcodePercentWidth() {
            return this.barcodePercentWidth;
        }
    }

    /**
     * RainCheckWashArrayAdapter class
     */
    public class RainCheckWashArrayAdapter extends ArrayAdapter<RainCheckWash> {
        private final Context context;
        private final int resourceId;
        /**
         * This is the fragment's rainCheckWashes list itself, so position indexes line up with the
         * rows that refresh built.
         */
        private final List<RainCheckWash> values;

        public RainCheckWashArrayAdapter(Context context, int resourceId,
                                         List<RainCheckWash> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated from resourceId on each call and filled from the wash at
            // this position.
            View rowView = inflater.inflate(resourceId, parent, false);
            // Declared final so the Redeem listener below can capture this row's wash and show the
            // dialog for exactly this entry.
            final RainCheckWash rainCheckWash = values.get(position);
            final String sRainCheckWashId = rainCheckWash.getRainCheckWashId();
            final String sWashPackageName = rainCheckWash.getProgramName();
            String sOrderId = rainCheckWash.getOrderReferenceId();
            String sExpirationDate = rainCheckWash.getExpirationDateTimeUTC();
            TextView washPackageName = (TextView) rowView.findViewById(
                    R.id.text_rain_check_wash_package_name);
            washPackageName.setText(sWashPackageName);
            TextView orderId = (TextView) rowView.findViewById(
                    R.id.text_rain_check_order_id);
            orderId.setText("Rain Check on Order ID " + sOrderId);
            TextView expirationDate = (TextView) rowView.findViewById(
                    R.id.text_rain_check_expiration_date);
            // The formatter uses the device's default locale and time zone, so the UTC millisecond
            // value is shown in local time, and the quoted 'at' appears literally between the date
            // and the time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            // Long.valueOf needs the expiration string to hold only digits before it can become a
            // millisecond Date.
            expirationDate.setText("Expires on " + dateFormat.format(
                    new Date(Long.valueOf(sExpirationDate))));
            Button redeem = (Button) rowView.findViewById(R.id.button_rain_check_redeem);
            // Pressing Redeem only asks for confirmation; the redemption screen opens only after
            // Yes in displayRedeemConfirmAlert.
            redeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed REDEEM for ID [" +
                            sRainCheckWashId + "], Wash Package [" +
                            sWashPackageName + "]");

                    // Play button sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Confirm redemption of the rain check wash.
                    displayRedeemConfirmAlert(rainCheckWash);
                }
            });
            return rowView;
        }
    }
}
