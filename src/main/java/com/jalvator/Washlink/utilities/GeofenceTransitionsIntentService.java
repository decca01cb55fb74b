/*
 * Reacts to geofence transitions delivered by Google Play services location. onHandleIntent runs
 * on the IntentService worker thread and turns the intent into a GeofencingEvent. It logs any
 * error, and on an enter transition that carries a triggering location it calls
 * requestGeoNotification. That method reads the app id and a device id from the AppManager
 * singleton and the location id from the app's shared preferences. It then queues one uncached
 * JSON request on the shared Volley queue, and both the response and any error are only logged.
 */
package com.jalvator.Washlink.utilities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * IntentService needs a name for its worker thread, so the class's simple name is passed up.
     */
    public GeofenceTransitionsIntentService() {
        super(GeofenceTransitionsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("INFO", "Geofence Intent Service Was Triggered!");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent != null && geofencingEvent.getTriggeringLocation() != null) {
            geofencingEvent.getTriggeringGeofences().get(0);
        }

        // A missing event, or an event that reports an error, is only logged, with the error code
        // or the text null in its place, and nothing is sent.
        if (geofencingEvent == null || geofencingEvent.hasError()) {
            Log.e("ERROR", "Geofencing Event Error Code [" + (geofencingEvent != null ? geofencingEvent.getErrorCode() : "null") + "]");
        }
        else {
            // Get the geofence transition type.
            int iGeoFenceTransition = geofencingEvent.getGeofenceTransition();
            // Analyze the transition events that occurred
            if (iGeoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                // Only enter transitions get this far; exit and dwell transitions fall through
                // silently, as does an enter event that has no triggering location.
                if (geofencingEvent.getTriggeringLocation() != null) {
                    Log.i("INFO", "Entered Geofence at Location [" + geofencingEvent.getTriggeringLocation().toString() + "]");
                    requestGeoNotification();
                }
            }
        }
    }

    private void requestGeoNotification() {
        Log.i("INFO", "Send Request to Geo Notification Service");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sDeviceId = AppManager.getInstance().getDeviceId_2();
        // A location id that was never stored comes back as an empty string, and the request is
        // still sent with that empty value.
        String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", sDeviceId);
        postParams.put("locationid", sLocationId);

        // Listener for Web Service Success
        Response.Listener<JSONObject> requestGeoNotificationListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResult) {
                Log.i("INFO", "Web Service Response (Request Geo Notification) = [" + jsonResult.toString() + "]");
            }
        };

        // Listener for Web Service Error
        Response.ErrorListener requestGeoNotificationErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Request Geo Notification)... Error Message [" + error.getMessage() + "]");
            }
        };

        String sUrl = "https://www.vendor-portal.example/ws/mobile/requestgeonotification.php";
        // Given a non-null JSON body and no method argument, Volley's JsonObjectRequest sends a
        // POST whose body is the three parameters as one JSON object, not as form fields.
        final JsonObjectRequest requestGeoNotificationRequest = new JsonObjectRequest(sUrl, new JSONObject(postParams), requestGeoNotificationListener, requestGeoNotificationErrorListener);

        // Prevent web service data from being cached and always send a new request out to the web service
        requestGeoNotificationRequest.setShouldCache(false);

        // The queue belongs to the AppManager singleton, so the request runs on after this method
        // and onHandleIntent have returned.
        AppManager.getInstance().httpRequestQueue.add(requestGeoNotificationRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + postParams.toString() + "]");
    }

}
