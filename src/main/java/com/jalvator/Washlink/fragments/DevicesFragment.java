/*
 * Shows the signed-in account's registered devices, lets the user tick which ones should be
 * active, and sends the resulting changes to a web service. onViewCreated checks for a session,
 * wires the back and save buttons, and starts getDevices. getDevices fetches a JSON array, and
 * loadDevices turns it into Device objects plus a working set of selected IDs that starts as the
 * server's active devices. Row taps toggle IDs in that set and call refreshView, which compares
 * the set with each device's active flag to enable the save button. Save checks the install limit,
 * confirms the diff, then processDeviceUpdates and updateDevices post it and reload the list on
 * success.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesFragment extends Fragment {

    /**
     * Host context captured on attach and cleared in onDetach, so code that runs after detachment
     * falls back to getActivity() or the AppManager instance.
     */
    Context context = null;



    FrameLayout frameLayout = null;
    ListView listView = null;
    Button saveButton = null;

    TextView infoMessage = null;
    TextView instructions = null;

    /**
     * Last array returned by the get-devices service; loadDevices rebuilds all list state from it.
     */
    JSONArray jsonDevices = null;

    /**
     * Devices in server order; the 1-based position in this list is the "Device N" label used both
     * in the rows and in the confirmation dialog.
     */
    ArrayList<Device> devices = new ArrayList<Device>();
    /**
     * Working selection: starts as the IDs the server reports active and is toggled by row taps,
     * so a device counts as changed whenever its active flag and its membership here disagree.
     */
    ArrayList<String> selectedDeviceIds = new ArrayList<>();
    /**
     * Scratch lists refilled before each use: they hold "Device N - model" labels for the
     * confirmation text, then raw device IDs for the update request.
     */
    ArrayList<String> addedDevices = new ArrayList<>();
    ArrayList<String> removedDevices = new ArrayList<>();

    /**
     * Maximum number of selected devices the save button accepts; stays 0 until a device list has
     * loaded.
     */
    int deviceInstallLimit = 0;

    /**
     * Both attach overloads store the same context; on platforms that call onAttach(Context) the
     * framework may also call the Activity overload, which only assigns the field again.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside DevicesFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform versions only call this overload, so it also feeds onAttachToContext.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside DevicesFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside DevicesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside DevicesFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_devices, container, false);
    }

    /**
     * Without a session flag, control goes to the sign-in screen and returns before any view
     * fields are bound or devices are requested.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside DevicesFragment onViewCreated...");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        //VALIDATE THAT USER HAS AN ACTIVE SESSION
        boolean userLoggedIn = preferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

        boolean deviceManagerLoggedIn = preferences.getBoolean("com.jalvator.Washlink.KEY_DEVICE_MANAGER_LOGGED_IN", false);

        // Either a user login or a device manager login is enough to see the device list.
        if (!userLoggedIn && !deviceManagerLoggedIn) {
            ((TabsActivity)getActivity()).displayFragment("DevicesSignIn", "Device Manager Login", true, null);
            return;
        }

        ImageView backButton = (ImageView)view.findViewById(R.id.img_devices_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                //DISPLAY SETTINGS
                ((TabsActivity) getActivity()).displayFragment("Settings", "Settings", false, null);
            }
        });

        listView = (ListView)view.findViewById(R.id.listview_devices);

        infoMessage = (TextView)view.findViewById(R.id.text_devices_info_message);

        instructions = (TextView)view.findViewById(R.id.text_devices_instructions);

        //SAVE BUTTON
        saveButton = (Button)view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View view)
            {
                view.playSoundEffect(SoundEffectConstants.CLICK);

                Log.i("INFO", "Pressed SAVE");

                //ENFORCE DEVICE INSTALL LIMIT
                if (selectedDeviceIds.size() > deviceInstallLimit) {

                    // Example: with a limit of 2 and three rows ticked, this alert reports 3
                    // against 2 and nothing is sent.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Exceeded Device Limit");
                    alertDialog.setMessage("You have selected " + selectedDeviceIds.size() + " devices, however, you are only allowed to have a maximum of " + deviceInstallLimit + " device(s) per account. Please reduce your active device count.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    return;
                }

                // Refilled from scratch on every press so labels from an earlier, cancelled
                // confirmation do not carry over.
                addedDevices.clear();
                removedDevices.clear();

                // Incremented before use, so labels are 1-based and match the "Device N" text the
                // adapter shows for the same row.
                int i = 0;
                for (Device device : devices) {
                    i++;
                    // A device active on the server but unticked is a deactivation; an inactive
                    // one that is ticked is an activation; a device whose flag is neither "Y" nor
                    // "N" is never listed.
                    if (device.getActive().equals("Y") && !selectedDeviceIds.contains(device.getDeviceId())) {
                        removedDevices.add("Device " + i + " - " + device.getDeviceModel());
                    } else if (device.getActive().equals("N") && selectedDeviceIds.contains(device.getDeviceId())) {
                        addedDevices.add("Device " + i + " - " + device.getDeviceModel());
                    }
                }

                // One label per line; an empty list leaves its section out of the message
                // entirely.
                String added = addedDevices.isEmpty() ? "" : TextUtils.join("\n", addedDevices);
                String removed = removedDevices.isEmpty() ? "" : TextUtils.join("\n", removedDevices);

                StringBuilder message = new StringBuilder();

                if (!added.isEmpty()) {
                    message.append("You are requesting to activate the following device(s):\n\n");
                    message.append(added);
                    message.append("\n\n");
                }

                if (!removed.isEmpty()) {
                    message.append("You are requesting to deactivate the following device(s):\n\n");
                    message.append(removed);
                    message.append("\n\n");
                }

                message.append("Would you like to proceed?\n");

                // The dialog needs a context even if the fragment was detached, so it tries the
                // stored context, then the activity, then the AppManager instance.
                Context myContext = context;

                if (myContext == null) {

                    myContext = getActivity();

                    if (myContext == null) {

                        myContext = AppManager.getInstance();
                    }
                }

                //PROMPT USER TO CONFIRM DEVICE ACTIVATION CHANGES
                AlertDialog alertDialog = new AlertDialog.Builder(myContext).create();
                alertDialog.setTitle("Please Confirm Changes");
                alertDialog.setMessage(message.toString());
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Only the positive button sends anything; Cancel leaves the selection as it is,
                // so the save button stays enabled.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes, Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        processDeviceUpdates();
                    }
                });
                alertDialog.show();
            }
        });

        // Runs only after the buttons and text views are bound, because the response handlers
        // write to them.
        getDevices();
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside DevicesFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside DevicesFragment onStop...");

        super.onStop();
    }

    /**
     * Clearing the context tells the asynchronous callbacks that the fragment is gone; the success
     * handler skips its dialog in that case.
     */
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside DevicesFragment onDetach...");

        super.onDetach();

        context = null;
    }



    /**
     * Rebuilds every piece of list state from jsonDevices, so the ticked set always starts equal
     * to the server's active devices and there is nothing to save right after a load.
     */
    private void loadDevices()
    {
        Log.i("INFO", "Load Devices...");

        // All four lists are cleared first, so a reload after a successful update starts with no
        // pending changes.
        devices.clear();

        selectedDeviceIds.clear();

        addedDevices.clear();

        removedDevices.clear();

        for (int i = 0; i < jsonDevices.length(); i++) {
            JSONObject jsonDevice = jsonDevices.optJSONObject(i);

            String deviceId = jsonDevice.optString("deviceId");
            String osType = jsonDevice.optString("osType");
            String osVersion = jsonDevice.optString("osVersion");
            String appVersion = jsonDevice.optString("appVersion");
            String deviceModel = jsonDevice.optString("deviceModel");
            String active = jsonDevice.optString("active");
            String lastUpdatedDate = jsonDevice.optString("lastUpdatedDate");

            // optInt yields 0 when the field is missing, which would cap the account at zero
            // selected devices.
            int limit = jsonDevice.optInt("deviceInstallLimit");

            // Only an exact "Y" pre-selects a device; any other value starts unticked.
            if (active.equals("Y")) {
                selectedDeviceIds.add(deviceId);
            }

            // Every entry overwrites the limit, so the value from the last device in the array is
            // the one used.
            deviceInstallLimit = limit;

            Device device = new Device(deviceId, osType, osVersion, appVersion, deviceModel, active, lastUpdatedDate);

            devices.add(device);
        }

        // An empty array keeps the limit from before (0 on first load) and replaces the list with
        // a message.
        if (devices.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Devices Available");
        }

        // Example: a limit of 1 gives "1 device per account is allowed"; a limit of 3 gives "Up to
        // 3 devices per account allowed".
        String instructionsText = (deviceInstallLimit == 1) ? "1 device per account is allowed" : "Up to " + deviceInstallLimit + " devices per account allowed";

        instructions.setText(instructionsText);

        refreshView();
    }

    /**
     * Recomputes whether the ticked set differs from the server state, restyles the save button to
     * match, and rebinds the list so every checkmark reflects selectedDeviceIds.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        // Uses the same two-way diff as the save and process steps and stops at the first
        // differing device.
        boolean hasChanges = false;
        for (Device device : devices) {

            if ((device.getActive().equals("Y") && !selectedDeviceIds.contains(device.getDeviceId()))
                    || (device.getActive().equals("N") && selectedDeviceIds.contains(device.getDeviceId()))) {
                hasChanges = true;
                break;
            }
        }

        // The platform has a two-argument getDrawable from Lollipop onward; older versions use the
        // one-argument form.
        Drawable background = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (hasChanges) {

            background = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Theme colours come from app content loaded by AppManager; without usable colours the
            // enabled drawable resource is kept.
            JSONObject stylesObject = AppManager.getInstance().appContent.optJSONObject("styles");

            String backgroundColorTopLeft = stylesObject.optString("buttonEnabledBackgroundColorTopLeft");
            String backgroundColorBottomRight = stylesObject.optString("buttonEnabledBackgroundColorBottomRight");

            // A colour counts as set only if it is non-empty, not the text "null", and contains
            // "rgb", which is the form passed to getColorWithRGB.
            boolean topLeftSet = (backgroundColorTopLeft != null && !"null".equals(backgroundColorTopLeft) && !backgroundColorTopLeft.isEmpty() && backgroundColorTopLeft.indexOf("rgb") >= 0);
            boolean bottomRightSet = (backgroundColorBottomRight != null && !"null".equals(backgroundColorBottomRight) && !backgroundColorBottomRight.isEmpty() && backgroundColorBottomRight.indexOf("rgb") >= 0);

            if (topLeftSet && bottomRightSet) {

                int cornerColorTopLeft = AppManager.getInstance().getColorWithRGB(backgroundColorTopLeft);
                int cornerColorBottomRight = AppManager.getInstance().getColorWithRGB(backgroundColorBottomRight);

                int[] colors = {cornerColorTopLeft, cornerColorBottomRight};
                // Both colours must be valid; the top-left value becomes the top of a vertical
                // gradient and the bottom-right value the bottom.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                background = gradient;

                // Converts 8 dp to pixels so the rounded corners keep the same physical size on
                // any screen density.
                float cornerRadius = AppManager.getInstance().getPixelValueFromDpValue(8);

                gradient.setCornerRadius(cornerRadius);
                gradient.setShape(GradientDrawable.RECTANGLE);
            }
        }

        saveButton.setEnabled(hasChanges);
        saveButton.setBackground(background);

        // A new adapter is built on each refresh, so every row is inflated again with current
        // checkmarks instead of relying on notifyDataSetChanged alone.
        DeviceArrayAdapter arrayAdapter = new DeviceArrayAdapter((context != null) ? context : AppManager.getInstance(), R.layout.list_row_device, devices);
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Turns the confirmed selection into comma-separated ID lists and hands them to updateDevices;
     * it is reached only from the confirmation dialog.
     */
    @SuppressWarnings("deprecation")
    private void processDeviceUpdates()
    {
        Log.i("INFO", "Process Device Updates");

        Drawable background = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        // Disabling the button while the request is running blocks a second submission;
        // refreshView re-enables it after a failed update.
        saveButton.setEnabled(false);
        saveButton.setBackground(background);

        addedDevices.clear();
        removedDevices.clear();

        // Same diff as the confirmation text, but collects device IDs. Example: device A active
        // and unticked, B inactive and ticked gives removed "A" and added "B".
        for (int i = 0; i < devices.size(); i++) {

            Device device = devices.get(i);

            if (device.getActive().equals("Y") && !selectedDeviceIds.contains(device.getDeviceId())) {
                removedDevices.add(device.getDeviceId());
            } else if (device.getActive().equals("N") && selectedDeviceIds.contains(device.getDeviceId())) {
                addedDevices.add(device.getDeviceId());
            }
        }

        // A side with no changes is sent as an empty string rather than left out of the request.
        String added = addedDevices.isEmpty() ? "" : TextUtils.join(",", addedDevices);
        String removed = removedDevices.isEmpty() ? "" : TextUtils.join(",", removedDevices);

        updateDevices(added, removed);
    }

    /**
     * Shows a one-button alert built from the stored context, used for both server-reported and
     * transport or parsing failures.
     */
    @SuppressWarnings("deprecation")
    private void displayErrorAlert(String errorAlertTitle, String errorMessage)
    {
        Log.i("INFO", "Display Error Alert... Title [" + errorAlertTitle + "], Message [" + errorMessage + "]");

        //DISPLAY ERROR MESSAGE
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(errorAlertTitle);
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Puts the screen into a loading state and requests the device list for the saved email
     * address; the success handler stores the array and calls loadDevices, the error handler only
     * changes the message text.
     */
    private void getDevices()
    {
        Log.i("INFO", "Get Devices...");

        // The list stays hidden until a response arrives, so no stale rows can be tapped while
        // loading.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        //GET PREFERENCE
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = preferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // The email is URL-encoded because it goes into the query string; a missing preference
        // sends an empty email.
        String url = "https://www.mobile-services.example/ws/mobile/getdevices.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);

        Response.Listener<JSONArray> onSuccess = new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Devices) = [" + response.toString() + "]");

                // Stored before loadDevices runs, since loadDevices reads the field rather than
                // taking a parameter.
                jsonDevices = response;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                loadDevices();
            }
        };

        // On failure the list stays hidden and the loading text becomes an error message; the
        // screen does not retry on its own.
        Response.ErrorListener onError = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Devices)... Error Message [" + error.getMessage() + "]");

                infoMessage.setText("Error Retrieving\nDevices");
            }
        };

        // Every request carries the access token from AppManager in a custom header.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, onSuccess, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so a reload after an update shows the server's current state.
        jsonArrayRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Posts the added and removed ID lists, then either reports the server's error and keeps the
     * user's selection, or shows a success alert and reloads from the server.
     */
    private void updateDevices(String added, String removed)
    {
        Log.i("INFO", "Update Devices... Added Device IDs [" + added + "], Removed Device IDs [" + removed + "]");

        //GET PREFERENCE
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = preferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.mobile-services.example/ws/mobile/updatedevices.php";

        Map<String, String> requestParameters = new HashMap<>();

        requestParameters.put("appid", AppManager.getInstance().getAppId());
        requestParameters.put("email", userEmailAddress);
        // Both keys are always present; an empty value means no devices on that side.
        requestParameters.put("added", added);
        requestParameters.put("removed", removed);

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Update Devices) = [" + response.toString() + "]");

                try {
                    // getBoolean throws when "error" is missing or not a boolean, which sends
                    // control to the generic parsing alert below.
                    boolean error = response.getBoolean("error");

                    // On error the selection is untouched, so refreshView still sees pending
                    // changes and re-enables the save button; on success getDevices resets the
                    // selection to the new server state.
                    if (error) {

                        refreshView();

                        String errorMessage = response.getString("errorMessage");

                        String errorAlertTitle = "Oops!";

                        displayErrorAlert(errorAlertTitle, errorMessage);

                        refreshView();

                    } else {

                        //DEVICE UPDATES WERE SUCCESSFULLY UPDATED
                        if (context != null) {
                            // The alert needs an attached context, so a response that arrives
                            // after detachment skips it but still triggers the reload.
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Success");
                            alertDialog.setMessage("Your list of active devices linked to your app user account has been updated.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }

                        //REFRESH DEVICE LIST TO REFLECT REAL-TIME CHANGES
                        getDevices();
                    }

                } catch (JSONException e) {

                    // Reached when "error" or "errorMessage" is missing or of the wrong type; the
                    // user sees a generic message and can try again.
                    Log.i("INFO", "Error Parsing JSON (Update Devices)... Message [" + e.getMessage() + "]");

                    String errorAlertTitle = "Oops!";

                    String errorMessage = "An unexpected error occurred when requesting your devices. Please try again or contact support to resolve this issue.";

                    displayErrorAlert(errorAlertTitle, errorMessage);

                    refreshView();
                }
            }
        };

        // Transport failures show the same generic alert; refreshView restores the save button so
        // the same changes can be resubmitted.
        Response.ErrorListener onError = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Update Devices)... Error Message [" + error.getMessage() + "]");

                String errorAlertTitle = "Oops!";

                String errorMessage = "An unexpected error occurred when requesting your devices. Please try again or contact support to resolve this issue.";

                displayErrorAlert(errorAlertTitle, errorMessage);

                refreshView();
            }
        };

        // Volley sends this as a POST because a JSON body is supplied; the map becomes a flat JSON
        // object of four string fields.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(requestParameters), onSuccess, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        int socketTimeout = 0;
        int maxRetries = -1;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + requestParameters.toString() + "]");
    }

    /**
     * Binds each Device to a row and lets a tap toggle its ID in the fragment's selectedDeviceIds,
     * reading and writing the outer fragment's state directly.
     */
    public class DeviceArrayAdapter extends ArrayAdapter<Device>
    {
        private final Context context;
        private final int resourceId;
        private final List<Device> values;

        public DeviceArrayAdapter(Context context, int resourceId, List<Device> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Each call inflates a fresh row and attaches its own click listener, which captures the
         * device ID for that position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Uses the adapter's context if set, otherwise the activity, otherwise the AppManager
            // instance, to get a layout inflater.
            Context myContext = context;

            if (myContext == null) {

                myContext = getActivity();

                if (myContext == null) {

                    myContext = AppManager.getInstance();
                }
            }

            LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(resourceId, parent, false);

            // Position indexes straight into the same list the fragment keeps in devices, since
            // refreshView passes that list in.
            final Device device = values.get(position);

            final String sDeviceId = device.getDeviceId();
            String osType = device.getOsType();
            String osVersion = device.getOsVersion();
            String appVersion = device.getAppVersion();
            String deviceModel = device.getDeviceModel();
            String active = device.getActive();
            String lastOpened = device.getLastOpened();

            Log.i("INFO", "Created Device Row... Device ID [" + sDeviceId + "]");

            TextView textViewDeviceType = (TextView)rowView.findViewById(R.id.text_device_type);
            // Adds 1 to the zero-based position so the label matches the numbering in the
            // confirmation dialog.
            textViewDeviceType.setText("Device " + (position + 1) + " - " + deviceModel);

            TextView textViewOS = (TextView)rowView.findViewById(R.id.text_device_os);
            textViewOS.setText(osType + " " + osVersion);

            TextView textViewAppVersion = (TextView)rowView.findViewById(R.id.text_app_version);
            textViewAppVersion.setText("App Version " + appVersion);

            TextView textViewDeviceStatus = (TextView)rowView.findViewById(R.id.text_device_status);

            // Shows the server's state, not the pending selection: any value other than "Y" is
            // shown as "Blocked", in red.
            if (active.equals("Y")) {
                textViewDeviceStatus.setText("Active");
                textViewDeviceStatus.setTextColor(Color.rgb(0,153,0));
            } else {
                textViewDeviceStatus.setText("Blocked");
                textViewDeviceStatus.setTextColor(Color.rgb(153,0,0));
            }

            TextView textViewLastOpened = (TextView)rowView.findViewById(R.id.text_device_last_opened);
            // Holds the value read from "lastUpdatedDate" when the device was loaded.
            textViewLastOpened.setText("Last Access " + lastOpened);

            ImageView checkmark = (ImageView)rowView.findViewById(R.id.image_device_selected_checkmark);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the device
            // is ticked.
            checkmark.setVisibility((selectedDeviceIds.contains(sDeviceId)) ? View.VISIBLE : View.INVISIBLE);

            //TOGGLE DEVICE SELECTION WHEN ROW IS PRESSED
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Device... ID [" + sDeviceId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Tapping toggles membership; ArrayList.remove(Object) removes only the first
                    // matching ID.
                    if (selectedDeviceIds.contains(sDeviceId)) {
                        selectedDeviceIds.remove(sDeviceId);
                    } else {
                        selectedDeviceIds.add(sDeviceId);
                    }

                    // Refreshing rebuilds all rows and recomputes whether the save button should
                    // be enabled.
                    refreshView();
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one device's server fields as strings; active holds the server's flag, with "Y"
     * meaning active.
     */
    public class Device
    {
        private String deviceId = "";
        private String osType = "";
        private String osVersion = "";
        private String appVersion = "";
        private String deviceModel = "";
        private String active = "";
        /**
         * Filled from the service's "lastUpdatedDate" field by loadDevices.
         */
        private String lastOpened = "";

        /**
         * Arguments are stored in the order given; loadDevices passes lastUpdatedDate as the last
         * one.
         */
        public Device(String deviceId, String osType, String osVersion,
                      String appVersion, String deviceModel, String active, String lastOpened)
        {
            this.deviceId = deviceId;
            this.osType = osType;
            this.osVersion = osVersion;
            this.appVersion = appVersion;
            this.deviceModel = deviceModel;
            this.active = active;
            this.lastOpened = lastOpened;
        }

        public String getDeviceId()
        {
            return deviceId;
        }

        public String getOsType()
        {
            return osType;
        }

        public String getOsVersion()
        {
            return osVersion;
        }

        public String getAppVersion()
        {
            return appVersion;
        }

        public String getDeviceModel()
        {
            return deviceModel;
        }

        public String getActive()
        {
            return active;
        }

        public String getLastOpened()
        {
            return lastOpened;
        }
    }
}
