/*
 * Turns the locations list in app content into enter-only circular geofences of 200 metres and
 * registers them with the Google Play services geofencing client. configureGeofence first checks
 * the fine location permission, then builds the list through getGeofences. It then registers the
 * list with a PendingIntent that targets GeofenceTransitionsIntentService. Nothing is registered
 * without the permission or when no location has both coordinates.
 */
package com.jalvator.Washlink.utilities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers a geofence around each of the operator's locations, delivering transitions to
 * GeofenceTransitionsIntentService. Called on a background thread each time app content arrives.
 */
public class GeofenceConfigurationManager {
    private static final float GEOFENCE_RADIUS_METERS = 200f;
    /**
     * Created lazily in getInstance, which is synchronized so two threads cannot each create an
     * instance.
     */
    private static GeofenceConfigurationManager instance;

    public static synchronized GeofenceConfigurationManager getInstance() {
        if (instance == null) {
            instance = new GeofenceConfigurationManager();
        }
        return instance;
    }

    // Geofences built from the locations in app content; locations without coordinates are skipped.
    private List<Geofence> getGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        // A missing locations array ends the loop at once, giving an empty list.
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            String latitude = location.optString("latitude");
            String longitude = location.optString("longitude");
            // optString returns an empty string for an absent key, so a location lacking either
            // coordinate is skipped.
            if (!latitude.isEmpty() && !longitude.isEmpty()) {
                Log.i("INFO", "Configure Geofence... Location [" + location.optString("locationId") + "]");
                // The locationId becomes the geofence request ID, which a transition reports back
                // to identify the location.
                geofences.add(new Geofence.Builder()
                        .setRequestId(location.optString("locationId"))
                        .setCircularRegion(Double.valueOf(latitude), Double.valueOf(longitude), GEOFENCE_RADIUS_METERS)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .build());
            }
        }
        return geofences;
    }

    public void configureGeofence() {
        AppManager appManager = AppManager.getInstance();
        // Geofencing needs the fine location permission that onboarding asks for.
        if (ContextCompat.checkSelfPermission(appManager, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("INFO", "Configure Geofence... Location Permission Not Granted");
            return;
        }
        List<Geofence> geofences = getGeofences();
        // GeofencingRequest.Builder rejects a request with no geofences, so returning here avoids
        // building an empty one.
        if (geofences.isEmpty()) {
            return;
        }
        // INITIAL_TRIGGER_ENTER also fires for any fence the device is already inside when
        // registration happens.
        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        Intent intent = new Intent(appManager, GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        // FLAG_MUTABLE lets Play services add the transition data to the intent.
        PendingIntent pendingIntent = PendingIntent.getService(appManager, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Registration runs asynchronously and its result is only logged, with no retry.
        LocationServices.getGeofencingClient(appManager).addGeofences(geofencingRequest, pendingIntent)
                .addOnCompleteListener(task -> Log.i("INFO", "Configure Geofence... Registration Success [" + task.isSuccessful() + "]"));
    }
}
