/*
 * Shows a signed-in user's car wash membership QR code, or sends a signed-out user to the account
 * overview screen instead. When logged in, onViewCreated fills in the toolbar title, greeting and
 * instructions, loads the QR image with Picasso from a web service keyed on the app ID and encoded
 * email, then calls refreshView to show the user ID. refreshView reads the user ID from cached app
 * content and, when it is missing, asks the activity once for fresh content tagged with a source
 * string. Between onStart and onStop the window brightness is forced to full and the inner
 * receiver is registered, and it calls refreshView again when that tagged reply arrives.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CarWashScanQrCodeFragment extends Fragment {


    /* Member Variables */

    Context context = null;

    /**
     * A new receiver is created in onStart and the same instance must be handed to
     * unregisterReceiver in onStop, so it is kept here.
     */
    BroadcastReceiver broadcastReceiver;

    TextView qrCodeId;
    /**
     * Window brightness saved in onStart before it is forced to 1.0 and written back in onStop; a
     * negative value means the window follows the system setting, and that is restored the same
     * way.
     */
    float currentScreenBrightness;

    /**
     * True once refreshView has asked for updated app content for the current view, so the
     * tagged reply does not start another request.
     */
    boolean userIdRequested = false;


    /* Initialize Fragment */

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");

        onAttachToContext(context);

    }


    /**
     * Older platform versions call only this overload; both overloads just store the context, so
     * being called twice does no harm.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }


    private void onAttachToContext(Context context) {

        this.context = context;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_scan_qr_code, container, false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");

        // Check If User Already Logged In

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean userLoggedIn = preferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);  // True if user is already logged in

        // getArguments() must be non-null here; these three values are read before the login check
        // because the signed-out branch forwards them under the pre-login keys.
        String menuItemFragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // In this branch none of the views are filled and qrCodeId stays null, and refreshView is
        // never reached.
        if (!userLoggedIn) {

            HashMap<String, String> params = new HashMap<String, String>();

            params.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", menuItemFragmentId);
            params.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The map holds only strings, so the flag travels as "Y" or "N".
            params.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));

            params.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            params.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");

            params.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            params.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");

            params.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity) this.getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, params);

            return;

        }


        // Set Toolbar Title

        TextView title = (TextView) view.findViewById(R.id.top_toolbar_car_wash_scan_qr_code_title);
        title.setText(getArguments().getString("MENU_ITEM_TITLE"));


        // Welcome User

        String welcome = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_WELCOME");

        String firstName = preferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");  // Default is empty string

        // With a welcome string "Welcome" and first name "Lee" this gives "Welcome, Lee!"; an
        // empty name gives just "Welcome!".
        if (firstName.isEmpty()) firstName = welcome + "!";
        else firstName = welcome + ", " + firstName + "!";

        TextView welcomeText = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_welcome);
        welcomeText.setText(firstName);


        // Display Car Wash Scan QR Code Instructions

        JSONObject carWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        // appContent must contain a "carwashmembership" object, because optJSONObject returns null
        // for a missing key; a missing instructions key yields an empty string.
        String instructions = carWashMembership.optString("carWashScanQrCodeInstructions");

        TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_instructions);
        instructionsText.setText(instructions);


        // Retrieve QR Code Image

        String userEmail = preferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");  // Default is empty string

        String qrCodeUrl = "https://www.washapp.example/ws/mobile/getqrcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmail);

        ImageView carWashQrCode = (ImageView) view.findViewById(R.id.img_car_wash_scan_qr_code);
        // Picasso loads the image asynchronously and sets it on the view when it arrives.
        Picasso.with(context).load(qrCodeUrl).into(carWashQrCode);

        this.qrCodeId = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_id);

        // Reset for each new view, so each view may request updated content once.
        this.userIdRequested = false;
        refreshView();

    }


    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");

        super.onStart();

        // Maximize Screen Brightness

        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        // Saved before the override so onStop can put back whatever the window had.
        currentScreenBrightness = layout.screenBrightness;
        layout.screenBrightness = 1.0F;
        // Changing the LayoutParams object alone does not apply it; setAttributes pushes it to the
        // window.
        getActivity().getWindow().setAttributes(layout);

        // Register For Web Service Responses

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // The receiver keeps a reference to this fragment so its onReceive can call refreshView on
        // this instance.
        this.broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);

        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }


    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");

        super.onStop();

        // Reset Screen Brightness

        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        // Restores the value captured in onStart.
        layout.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layout);

        // Unregister For Web Service Responses

        getActivity().unregisterReceiver(this.broadcastReceiver);

    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");

        super.onDetach();

        // Dropping the context here means code running after detach sees null for this field.
        this.context = null;

    }


    /* Fragment Refresh */

    private void refreshView() {

        Log.i("INFO", "Refresh Scan QR Code View...");

        // appContent must contain a "settings" object for the lookup below.
        JSONObject settings = AppManager.getInstance().appContent.optJSONObject("settings");

        String userId = settings.optString("userId");

        // optString turns a JSON null into the text "null". In that case updated content is
        // requested once per view with a source tag that the receiver below matches on. The ID
        // shows blank until the reply arrives.
        if (userId == null || "null".equals(userId))  // User ID not available yet, so request updated app content
        {
            if (!this.userIdRequested) {
                this.userIdRequested = true;
                ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_USER_ID");
            }
            // Shows an empty ID until the tagged reply triggers another refresh.
            userId = "";
        }

        // qrCodeId is assigned in onViewCreated before the first call, and the receiver that calls
        // this again is only registered in onStart, after the view exists.
        this.qrCodeId.setText(userId);

    }


    /* Back Button Pressed */

    public void onBackPressed() {

        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");

        // getView() must be non-null, so this only works while the fragment's view exists.
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        ((TabsActivity) this.getActivity()).displayFragment("HomeDashboard", "", false, null);

    }


    /* Fragment Receiver Class */

    public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver {

        /**
         * The fragment whose refreshView is called when a matching broadcast arrives.
         */
        private CarWashScanQrCodeFragment fragment = null;

        public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment fragment) {

            this.fragment = fragment;

        }

        // Process Intent

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + action + "]");

            // The filter registers only this action; the check repeats it before reading the
            // source extra.
            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                String source = intent.getStringExtra("com.jalvator.Washlink.SOURCE");

                // Only responses tagged with the source refreshView requested trigger a refresh,
                // which stops other app-content broadcasts from looping, and so is one without a
                // SOURCE extra.
                if ("com.jalvator.Washlink.SOURCE_UPDATED_USER_ID".equals(source)) this.fragment.refreshView();


            }

        }

    }


}
