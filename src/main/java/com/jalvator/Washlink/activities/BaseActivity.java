/*
 * Refreshes app state from a mobile backend whenever the activity comes back to the foreground,
 * using Volley requests placed on AppManager's shared httpRequestQueue. Each fetch method builds a
 * URL or JSON body from SharedPreferences values and AppManager getters. The reply goes into a
 * public AppManager field and is announced by an implicit broadcast, so other screens learn of new
 * data through receivers rather than return values. Device registration, access logging, location
 * saving and balance updates POST JSON and mostly only log the reply. Every request is
 * asynchronous except in testInternetConnection, which blocks on a future.
 */
package com.jalvator.Washlink.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.GeofenceConfigurationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain Activity whose methods all need an Activity context, either for SharedPreferences and
 * sendBroadcast or for an AlertDialog. The lifecycle overrides call super first and then only log,
 * except onRestart.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside BaseActivity onCreate... savedInstanceState is null [" + (savedInstanceState == null) + "]");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO","Inside BaseActivity onStart...");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("INFO","Inside BaseActivity onPause...");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("INFO","Inside BaseActivity onRestart...");
        // onRestart runs when a stopped activity becomes visible again, not on first creation. The
        // refresh therefore happens on returns to the foreground, tagged with the restart source
        // so receivers can tell it apart.
        applicationDidBecomeActive("com.jalvator.Washlink.SOURCE_RESTART");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO","Inside BaseActivity onResume...");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO","Inside BaseActivity onSaveInstanceState...");
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO","Inside BaseActivity onRestoreInstanceState...");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("INFO","Inside BaseActivity onStop...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("INFO","Inside BaseActivity onDestroy...");
    }

    /**
     * Chooses what to refresh from two checks. With no connection it only shows a dialog and sends
     * no requests and no broadcast. With a connection but an empty app id it still sends the
     * APPLICATION_DID_BECOME_ACTIVE broadcast, yet fetches nothing.
     */
    public void applicationDidBecomeActive(final String source) {
        Log.i("INFO","Application Did Become Active... Source [" + source + "]");

        if (isInternetActive()) {
            if (!AppManager.getInstance().getAppId().isEmpty()) {
                // These three requests are queued back to back and run concurrently, so their
                // broadcasts can arrive in any order. A receiver must not assume app content comes
                // before the menu items.
                getAppContent(source);
                getMenuItems(source);
                getPushNotificationHistory();

                // An empty device id means the device has not been registered yet. Registration
                // stores the id returned by the server, while a known id only reports this access
                // through logAccess.
                String deviceId = AppManager.getInstance().getDeviceId_2();
                if (deviceId.isEmpty()) {
                    createAppUserDevice();
                }
                else {
                    Log.i("INFO", "Loaded Device ID [" + deviceId + "]");
                    logAccess();
                }
            }

            // The broadcast goes out right after queuing, before any reply arrives. Receivers get
            // the "became active" signal ahead of the data broadcasts.
            Intent intent = new Intent();
            intent.setAction("com.jalvator.Washlink.APPLICATION_DID_BECOME_ACTIVE");
            sendBroadcast(intent);
        }
        else {
            // The dialog is tied to this activity, so it needs a window that is still valid. The
            // neutral OK button only dismisses it and does not retry.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("No Internet Connection");
            alertDialog.setMessage("This app requires an active Internet connection to function. Please try again once your connection is restored.");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Returns true without asking the system when Build.MANUFACTURER, lowercased, equals the
     * compared value. Otherwise it chooses between the older and newer connectivity APIs by SDK
     * level.
     */
    public boolean isInternetActive() {
        boolean connected = false;
        boolean bypassTest = Build.MANUFACTURER.toLowerCase().equals("samsung");

        if (!bypassTest) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //possible deprecated API call
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // isConnectedOrConnecting also counts a network that is still coming up as
                // connected. A null active network means no connection.
                connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            } else { //API version 23+
                Network activeNetwork = connectivityManager.getActiveNetwork();
                // The capability check only says the active network claims internet access; it
                // does not prove the backend is reachable. Null capabilities, for example when no
                // network is active, count as not connected.
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                connected = networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        else {
            connected = true;
        }

        Log.i("INFO","Internet Active [" + connected + "], Manufacturer [" + Build. MANUFACTURER + "], Model [" + Build.MODEL + "]");

        return connected;
    }

    public boolean isValidEmail(final String target) {
        Log.i("INFO","Checking for Email Validity [" + target + "]");
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Computes HMAC-SHA256 over the UTF-8 bytes of blueprint, keyed with the UTF-8 bytes of key,
     * and returns it as Base64 without line breaks. Any exception is logged and an empty string is
     * returned, and callers still send that empty string as the hash.
     */
    private String generateHashHMAC(String blueprint, String key) {
        Log.i("INFO","Generate Hash HMAC... Blueprint [" + blueprint + "], Key [" + key + "]");
        String value = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secretKeySpec);
            value = Base64.encodeToString(mac.doFinal(blueprint.getBytes("UTF-8")), Base64.NO_WRAP);

            Log.i("INFO","Generated Hash HMAC [" + value + "]");
        }
        catch (Exception e) {
            Log.e("ERROR","Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        return value;
    }

    /**
     * Registers this installation with the backend through a JSON POST (Volley sends a POST
     * because the body is non-null). It relies on Volley's default retry policy, because no retry
     * policy is set on this request.
     */
    public void createAppUserDevice() {
        Log.i("INFO","Create App User Device...");

        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("ostype", "android");
        postParams.put("osversion", Build.VERSION.RELEASE);
        // The version is a literal "1.2" rather than one read from the package. It must stay in
        // step with the "1.2" in logAccess and in the updateAccountBalance blueprint.
        postParams.put("appversion", "1.2");
        postParams.put("devicemodel", Build.MANUFACTURER + " " + Build.MODEL);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Create App User Device) = [" + response.toString() + "]");

                try {
                    // The server signals failure through the "error" boolean. A missing "error" or
                    // "deviceId" key throws JSONException, which is only logged, so no id is
                    // stored.
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        String deviceId = response.getString("deviceId");
                        Log.i("INFO","Got Device ID [" + deviceId + "]");

                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // commit writes synchronously, so the new id is in the preferences file
                        // before the push tag and crash key below use it.
                        editor.putString("com.jalvator.Washlink.KEY_DEVICE_ID",deviceId);
                        editor.commit();

                        JSONObject onesignalTags = new JSONObject();
                        onesignalTags.put("deviceId", deviceId);
                        OneSignal.sendTags(onesignalTags);

                        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", deviceId);

                        // The messaging token and the push player id are saved to AppManager only
                        // when both are already stored. If either is still empty, nothing is sent
                        // here.
                        String androidFirebaseMessagingDeviceToken = sharedPreferences.getString("com.jalvator.Washlink.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", "");
                        String onesignalPlayerId = sharedPreferences.getString("com.jalvator.Washlink.KEY_ONESIGNAL_PLAYER_ID", "");
                        if (!androidFirebaseMessagingDeviceToken.equals("") && !onesignalPlayerId.equals("")) {
                            AppManager.getInstance().saveDeviceTokenPlayerId(androidFirebaseMessagingDeviceToken, onesignalPlayerId);
                        }
                    }
                    else {
                        Log.i("INFO","Error Creating App User Device...");
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Create App User Device)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Create App User Device)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest("https://www.mobilebackend.example/ws/mobile/createappuserdevice.php", new JSONObject(postParams), responseListener, responseErrorListener);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [https://www.mobilebackend.example/ws/mobile/createappuserdevice.php], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Blocks the calling thread for up to 10000 ms until the test endpoint answers. The future
     * serves as both listener and error listener, so a Volley error surfaces as
     * ExecutionException. Volley delivers replies on the main thread by default, so calling this
     * on the main thread would stall until the timeout.
     */
    private boolean testInternetConnection() {
        boolean isConnected = false;

        Log.i("INFO","Test Internet Connection");

        String url = "https://www.mobilebackend.example/ws/mobile/testinternetconnection.php";
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, future, future);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Added URL Request to Queue for URL [" + url + "]");

        try {
            JSONObject result = future.get(10000, TimeUnit.MILLISECONDS);

            Log.i("INFO","Web Service Response (Test Internet Connection) [Length " + result.length() + "]:");
            AppManager.getInstance().printFormattedJsonObject(result);
            // Only a parsed JSON object within the time limit counts as connected. Interruption,
            // request errors and timeouts all leave the result false.
            isConnected = true;
        }
        catch (InterruptedException e) {
            Log.i("INFO","InterruptedException [" + e.getMessage() + "]");
        }
        catch (ExecutionException e) {
            Log.i("INFO","ExecutionException [" + e.getMessage() + "]");
        }
        catch (TimeoutException e) {
            Log.i("INFO","TimeoutException [" + e.getMessage() + "]");
        }

        return isConnected;
    }

    /**
     * Fetches content that does not depend on the stored user, device or location, since the URL
     * carries a fixed query. The reply replaces AppManager.networkAppContent and is announced with
     * the caller's source.
     */
    public void getNetworkAppContent(final String source) {
        Log.i("INFO","Get Network App Content... Source [" + source + "]");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Get Network App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().networkAppContent = response;

                Intent intent = new Intent();
                intent.setAction("com.jalvator.Washlink.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.jalvator.Washlink.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Get Network App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.mobilebackend.example/ws/mobile/getnetworkappcontent.php?networkappid=xxxxxxxxxxxx";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener);
        jsonObjectRequest.setShouldCache(false);
        // A maximum retry count of -1 leaves no retry after the first failure, so errors go
        // straight to the error listener. The same policy is set on every request here except
        // createAppUserDevice, monerisGetCustomer and testInternetConnection.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Builds the query from the stored email (URI-encoded), device id, app id and stored location
     * id. The device and location ids are concatenated unencoded, so they are expected to be
     * URL-safe. An empty stored location id is what lets the response pick a default location
     * below.
     */
    public void getAppContent(final String source) {
        Log.i("INFO","Get App Content... Source [" + source + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String deviceId = AppManager.getInstance().getDeviceId_2();
        final String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        String url = "https://www.mobilebackend.example/ws/mobile/getappcontent.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&deviceid=" + deviceId + "&locationid=" + locationId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Get App Content) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                // appContent is replaced before parsing, so it holds the new reply even if a later
                // JSONException aborts the branch and no broadcast is sent.
                AppManager.getInstance().appContent = response;

                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                try {
                    // A reply without a "locations" array throws JSONException into the outer
                    // catch. In that case neither the default-location path nor the broadcast
                    // runs.
                    JSONArray locations = AppManager.getInstance().appContent.getJSONArray("locations");

                    // Auto-selection happens only when the server lists exactly one location and
                    // none is stored. For example, one location with id "7" and a stored "" takes
                    // this branch, while two locations, or one location with "7" already stored,
                    // go to the else branch.
                    if (locations.length() == 1 && "".equals(locationId)) {
                        //User has no location configured, so set the active location to the only location
                        for (int i=0; i<locations.length(); i++){
                            JSONObject location = locations.getJSONObject(i);
                            String parsedLocationId = location.optString("locationId");

                            if (!parsedLocationId.isEmpty()) {
                                // The id is written with commit before getAppContent is called
                                // again. The repeat request then reads "7" instead of "", takes
                                // the else branch and sends the content broadcast.
                                editor.putString("com.jalvator.Washlink.KEY_LOCATION_ID", parsedLocationId);
                                editor.commit();

                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    // A customer record is created only when a publishable key is
                                    // configured; an empty key skips it.
                                    AppManager.getInstance().createStripeCustomerId();
                                }

                                try {
                                    JSONObject onesignalTags = new JSONObject();
                                    onesignalTags.put("locationId", parsedLocationId);
                                    OneSignal.sendTags(onesignalTags);
                                }
                                catch (JSONException e) {
                                    Log.e("ERROR","Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                }

                                // Saves the choice on the server as well, keyed by device id.
                                saveLocationId(parsedLocationId);

                                getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_REFRESH");
                                getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_REFRESH");
                                getPushNotificationHistory();

                                // Returning here means this first reply sends no content broadcast
                                // and does not configure the geofence; the refreshed reply does
                                // both. If the single location's id is empty, the loop ends
                                // without storing anything and this response does nothing further.
                                return;
                            }
                        }
                    } else {
                        // This branch also runs when "locations" is empty. It then reads
                        // "settings.activeSubscription", and a missing key aborts the branch into
                        // the outer catch.
                        AppManager.getInstance().preloadImages();

                        JSONObject settings = AppManager.getInstance().appContent.getJSONObject("settings");
                        String activeSubscription = settings.getString("activeSubscription");
                        String onesignalTagActiveSubscription = sharedPreferences.getString("com.jalvator.Washlink.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "");
                        // The push tag is sent only when the stored copy is empty or differs, and
                        // the stored copy is then updated. For example, stored "" or "no" with a
                        // new value of "yes" sends the tag, while stored "yes" with a new "yes"
                        // sends nothing.
                        if (onesignalTagActiveSubscription.equals("") || !activeSubscription.equals(onesignalTagActiveSubscription)) {
                            try {
                                JSONObject onesignalTags = new JSONObject();
                                onesignalTags.put("activeSubscription", activeSubscription);
                                OneSignal.sendTags(onesignalTags);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            // The stored copy is updated even if building the tag object failed,
                            // so that value is not resent on the next refresh.
                            editor.putString("com.jalvator.Washlink.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", activeSubscription);
                            editor.commit();
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intent.putExtra("com.jalvator.Washlink.SOURCE", source);
                        sendBroadcast(intent);

                        // Geofence setup runs on AsyncTask's background executor, after the
                        // broadcast, so receivers may see the new content before the geofence is
                        // configured.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                GeofenceConfigurationManager.getInstance().configureGeofence();
                            }
                        });
                    }

                } catch (JSONException e) {
                    Log.e("ERROR","Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Get App Content)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Menu items depend on the stored location, so a change of location must be followed by this
     * call, as the auto-selection path does. Volley sends a GET and expects a top-level JSON
     * array.
     */
    public void getMenuItems(final String source) {
        Log.i("INFO","Get Menu Items... Source [" + source + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.mobilebackend.example/ws/mobile/getmenuitems.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress);

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO","Web Service Response (Get Menu Items) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonArray(response);
                // The whole array replaces the previous menu list. On error the old list stays in
                // place and no broadcast is sent.
                AppManager.getInstance().menuItems = response;

                Intent intent = new Intent();
                intent.setAction("com.jalvator.Washlink.WEB_SERVICE_MENU_ITEMS_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("com.jalvator.Washlink.SOURCE", source);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Get Menu Items)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, responseErrorListener);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

    /**
     * History is looked up by app, device, email and location. Unlike the content and menu
     * broadcasts, its broadcast carries no source extra.
     */
    public void getPushNotificationHistory() {
        Log.i("INFO","Get Push Notification History...");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getDeviceId_2();
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        String url = "https://www.mobilebackend.example/ws/mobile/getpushnotificationhistory.php?appid=" + AppManager.getInstance().getAppId() + "&deviceid=" + deviceId + "&email=" + Uri.encode(userEmailAddress) + "&locationid=" + locationId;

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO","Web Service Response (Get Push Notification History) = [" + response.toString() + "]");
                AppManager.getInstance().pushNotificationHistory = response;

                Intent intent = new Intent();
                intent.setAction("com.jalvator.Washlink.WEB_SERVICE_PUSH_NOTIFICATION_HISTORY_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Get Push Notification History)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, responseErrorListener);
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Records an access for an already registered device. applicationDidBecomeActive calls it only
     * when a device id exists, otherwise the id sent would be empty.
     */
    public void logAccess() {
        Log.i("INFO","Log Access...");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getDeviceId_2();

        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("appversion", "1.2");
        postParams.put("osversion", Build.VERSION.RELEASE);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Log Access) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Log Access)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.mobilebackend.example/ws/mobile/logaccess.php";
        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(url, new JSONObject(postParams), responseListener, responseErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Only reports the location to the server. Storing it locally and refreshing content are left
     * to the caller, as in getAppContent.
     */
    public void saveLocationId(final String locationId) {
        Log.i("INFO","Save Location ID [" + locationId + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getDeviceId_2();

        Map<String, String> postParams = new HashMap<>();
        postParams.put("locationid", locationId);
        postParams.put("deviceid", deviceId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Save Location ID) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Save Location ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.mobilebackend.example/ws/mobile/savelocationid.php";
        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(url, new JSONObject(postParams), responseListener, responseErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Convenience overload that uses the stored location id, which is empty if none is stored.
     */
    public void stripeGetCustomer() {
        Log.i("INFO", "Stripe Get Customer...");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        stripeGetCustomer(locationId);
    }

    /**
     * The reply replaces AppManager.stripeCustomer whatever its contents, including an error
     * payload, since the listener does not inspect it.
     */
    public void stripeGetCustomer(final String locationId) {
        Log.i("INFO","Stripe Get Customer... Location ID [" + locationId + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.mobilebackend.example/ws/mobile/stripegetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&locationid=" + locationId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Stripe Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().stripeCustomer = response;

                Intent intent = new Intent();
                intent.setAction("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Stripe Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Same pattern as stripeGetCustomer but always uses the stored location and fills
     * AppManager.monerisCustomer. No retry policy is set, so Volley's default applies.
     */
    public void monerisGetCustomer() {
        Log.i("INFO","Moneris Get Customer...");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        String url = "https://www.mobilebackend.example/ws/mobile/monerisgetcustomer.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&locationid=" + locationId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Moneris Get Customer) [Length " + response.length() + "]:");
                AppManager.getInstance().printFormattedJsonObject(response);
                AppManager.getInstance().monerisCustomer = response;

                Intent intent = new Intent();
                intent.setAction("com.jalvator.Washlink.WEB_SERVICE_MONERIS_CUSTOMER_RECEIVED");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(intent);
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Moneris Get Customer)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, responseErrorListener);
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "]");
    }

    public void updateAccountBalance(final String amount) {
        Log.i("INFO","Update Account Balance [" + amount + "]");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = AppManager.getInstance().getDeviceId_2();
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParams = new HashMap<>();
        String blueprint = deviceId + "." + AppManager.getInstance().getAppId() + "." + userEmailAddress + ".1.2." + amount;
        // The HMAC key is the app id itself.
        String hmac = generateHashHMAC(blueprint,AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("amount", amount);
        postParams.put("hash", hmac);
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", userEmailAddress);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Update Account Balance) = [" + response.toString() + "]");

                try {
                    boolean error = response.getBoolean("error");

                    // On success only the app content is refreshed, with a dedicated source, so
                    // receivers can react to the balance change. A server-reported error is
                    // silently ignored.
                    if (!error) {
                        getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Update Account Balance)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Update Account Balance)... Error Message [" + error.getMessage() + "]");
            }
        };

        String url = "https://www.mobilebackend.example/ws/mobile/updatebalance.php";
        JsonObjectRequest jsonObjectRequest =  new JsonObjectRequest(url, new JSONObject(postParams), responseListener, responseErrorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }
}
