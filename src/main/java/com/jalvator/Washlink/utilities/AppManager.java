/*
 * Holds the process-wide state and helper routines of an Android Application subclass. The
 * platform creates it before any activity. onCreate publishes the object through a static
 * instance, builds the shared Volley request queue, and wires up push notification handlers and
 * text to speech. Later code reads the JSON configuration in appContent and the settings kept in
 * one SharedPreferences file through the helpers here. The web service methods each put parameters
 * in a map, post it as a JSON body on the shared queue and mostly only log the reply. Other
 * helpers format relative dates, map currency codes and font names, style views from the
 * configuration, blur bitmaps, convert option and extra lists to and from delimited strings, look
 * up English or Italian text in a table filled by the static initializer, and preload configured
 * images into a URL-keyed bitmap cache.
 */
package com.jalvator.Washlink.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform constructs one instance per process. Many methods reach their own state through
 * getInstance() rather than this. Both name the same object only after onCreate has stored
 * instance, so every such method depends on onCreate having run first.
 */
public class AppManager extends Application {

    /**
     * Configuration JSON read by most helpers. They expect a "styles", an "app" and a "balance"
     * object and a "locations" array inside it. It is null after construction and no method here
     * assigns it. getStripePublishableKey, getFavoriteLocationName and getLocalizedString test for
     * null; the styling, currency, debug-message, credit-prompt and preload helpers call into it
     * directly, so they must only run after it has been set.
     */
    public JSONObject appContent;
    /**
     * Apart from the constructor's null assignment, no method here reads or writes this field or
     * the four fields after it. They serve as public slots on the single shared instance.
     */
    public JSONObject networkAppContent;
    public JSONArray menuItems;
    public JSONArray pushNotificationHistory;
    public JSONObject stripeCustomer;
    public JSONObject monerisCustomer;
    /**
     * Shared Volley queue, created in onCreate from the application context. Every web service
     * method here adds its request to it, so none of them may be called before onCreate. Some
     * reach it through getInstance(), which refers to the same object.
     */
    public RequestQueue httpRequestQueue;
    /**
     * Card model from the Stripe library. Like the JSON slots above, only the constructor touches
     * it here.
     */
    public Card creditDebitCard;
    /**
     * Created empty in the constructor, so readers never see null. No method here adds or removes
     * items.
     */
    public ArrayList<ShoppingCartItem> shoppingCartItems;
    /**
     * Engine created in onCreate. It cannot speak until its asynchronous init callback reports
     * success, which is why speakText checks the flag below before using it.
     */
    public TextToSpeech textToSpeech;
    /**
     * Set true only when the engine's onInit reports SUCCESS, and never reset. While it is false,
     * speakText logs the text and drops it instead of queueing it.
     */
    private boolean textToSpeechReady;
    /**
     * Set true by the opened-notification handler. Nothing here clears it, so code that wants to
     * react only once must reset it itself.
     */
    public boolean openedPushNotification;

    /**
     * Maps an image URL to its decoded bitmap. ConcurrentHashMap lets any thread look up entries
     * without extra locking. Only DownloadBitmapTask.onPostExecute writes to it, and only with
     * non-null bitmaps, so a null get means "not cached yet". Entries are never removed.
     */
    public ConcurrentHashMap<String, Bitmap> bitmapCache;

    /**
     * Null until onCreate assigns it. getInstance(), and therefore every helper that goes through
     * it, sees null before that.
     */
    private static AppManager instance;
    /**
     * Maps each string key to a map from language code to text. Field initializers and static
     * blocks run in textual order, so this empty map is created first and then replaced by the
     * filled one built in the static initializer.
     */
    private static Map<String,Map<String,String>> localizedStrings = new HashMap<>();

    /**
     * Runs before the platform attaches a Context to the Application, so it only sets plain
     * defaults. Anything needing a Context, such as the request queue and the speech engine, waits
     * for onCreate. The list and the cache start non-null; everything else starts null or false.
     */
    public AppManager() {
        appContent = null;
        networkAppContent = null;
        menuItems = null;
        pushNotificationHistory = null;
        stripeCustomer = null;
        monerisCustomer = null;
        httpRequestQueue = null;
        creditDebitCard = null;
        shoppingCartItems = new ArrayList<>();
        textToSpeech = null;
        textToSpeechReady = false;
        openedPushNotification = false;

        bitmapCache = new ConcurrentHashMap<>();
    }

    /**
     * Static so that code without a Context, including the static getLocalizedString, can reach
     * the shared object. It returns whatever onCreate stored, which is null before onCreate.
     */
    public static AppManager getInstance() {
        return instance;
    }

    /**
     * The order of steps matters. instance is assigned first because the push callback and most
     * helpers go through getInstance(). The queue is built next because the ids callback may call
     * saveDeviceTokenPlayerId, which adds to it. Lifecycle logging, push setup and the speech
     * engine follow.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Built with the application context, so the queue does not keep an activity alive. It
        // lives for the whole process and is shared by every request this class sends.
        httpRequestQueue = Volley.newRequestQueue(getApplicationContext());
        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

        // Register Lifecycle Callbacks for App Manager
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        // Push Notification Configuration
        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new PushNotificationReceivedHandler())
                .setNotificationOpenedHandler(new PushNotificationOpenedHandler())
                .init();
        // Asks the push SDK for the player ID and device token. The handler receives them
        // asynchronously and may run after onCreate has returned. Each time it runs, it stores
        // both values and then sends them to the server only if a device ID is already stored.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String deviceToken) {
                // The divider lines make the two IDs easy to find in a busy log.
                Log.i("INFO", "----------------------------------------------------------------");
                Log.i("INFO", "OneSignal Player ID [" + playerId + "], Device Token [" + deviceToken + "]");
                Log.i("INFO", "----------------------------------------------------------------");

                // Uses the same preferences file name as every other read and write in this class.
                // A different name would create a separate, empty store.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                // Stored under its own key, so later code can read the player ID without waiting
                // for this callback again.
                editor.putString("com.jalvator.Washlink.KEY_ONESIGNAL_PLAYER_ID", playerId);
                // The device token is stored under a key whose name differs from the source of the
                // value. Readers must use this exact key string.
                editor.putString("com.jalvator.Washlink.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", deviceToken);
                // commit writes to disk synchronously before returning. The IDs are therefore
                // persisted before the server call below is queued.
                editor.commit();

                // getDeviceId_2 returns an empty string when no device ID has been saved. In that
                // case the IDs stay only in preferences, because the server call needs the device
                // ID to link them. Nothing in this callback retries later.
                if (AppManager.getInstance().getDeviceId_2().equals("")) {
                    // Only a log entry is written on this path; the stored IDs are left in place
                    // for later use.
                    Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
                } else {
                    // Make Web Service Call to Save Device Token and Player ID
                    AppManager.getInstance().saveDeviceTokenPlayerId(deviceToken, playerId);
                }
            }
        });

        // Initialize Text to Speech
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            // The engine calls this asynchronously once it has bound (or failed to bind). Any
            // status other than SUCCESS leaves textToSpeechReady false for the rest of the
            // process.
            @Override
            public void onInit(int status) {
                Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");

                // Only SUCCESS flips the flag. An ERROR status is logged above and otherwise
                // ignored.
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeechReady = true;
                }
            }
        });
        // Requests US English as the speech language for all later speakText calls.
        textToSpeech.setLanguage(Locale.US);
    }

    /**
     * Only logs. The bitmap cache and other held state are not trimmed in response to memory
     * pressure.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    /**
     * Only logs. The platform does not call this on production devices, so cleanup code placed
     * here would not run in practice.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i("INFO", "Inside Application onTerminate()...");
    }

    /**
     * Registered once in onCreate, it receives a callback for every activity transition in the
     * process and only logs the activity's class name relative to the app package. It is static
     * and holds no fields, so it keeps no reference to AppManager or to any activity.
     */
    private static final class AppManagerActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Logs only. The outState bundle is left untouched, so nothing extra is saved on the
            // activity's behalf.
            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }
    }

    // Send Device Token and Player ID to Web Service
    public void saveDeviceTokenPlayerId(String deviceToken, String playerId) {
        // Posts the app ID, the stored device ID, the device token and the player ID as one JSON
        // body; Volley's JsonObjectRequest uses POST when given a non-null body. The caller in
        // onCreate checks for a device ID first, but this method itself sends whatever
        // getDeviceId_2 returns, including an empty string. The reply is only logged, and no flag
        // records success.
        Log.i("INFO", "Save Device Token [" + deviceToken + "] and OneSignal Player ID [" + playerId + "]");
        // This preferences handle is fetched but not read below; the device ID comes from
        // getDeviceId_2 instead.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String deviceId = getInstance().getDeviceId_2();

        // Make Web Service Call to Save Device Token and Player ID
        Map webServiceParameters = new HashMap();
        // new JSONObject(map) turns each entry into a JSON field with exactly these key names. The
        // server reads these names, so renaming a key changes the request contract.
        webServiceParameters.put("appid", getInstance().getAppId());
        webServiceParameters.put("deviceid", deviceId);
        webServiceParameters.put("devicetoken", deviceToken);
        webServiceParameters.put("playerid", playerId);
        // Volley delivers responses on the main thread. Here the body is only logged; no field of
        // it is checked or stored.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + response.toString() + "]");
            }
        };
        // Called for network failures, timeouts and HTTP error statuses. The failure is logged and
        // the request is not re-queued, so a failed save waits for the next ids callback.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }
        };
        // The body built above is attached here. The same parameter map is logged afterwards, so
        // the log shows exactly what was sent.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.app-services.example/ws/mobile/savedevicetokenplayerid.php", new JSONObject(webServiceParameters), successListener, errorListener);
        // Turning off caching stops Volley from storing this response or serving a stored copy, so
        // each call reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // add only queues the request and returns at once. Dispatch happens on Volley's worker
        // threads, and the listeners run later.
        httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.app-services.example/ws/mobile/savedevicetokenplayerid.php], Post Parameters [" + webServiceParameters.toString() + "]");
    }

    // Push Notification Received Handler
    class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            // Logs whether the app was in the foreground and the raw payload before notifying the
            // rest of the app.
            Log.i("INFO", "Received OneSignal Push Notification... App in Focus [" + notification.isAppInFocus + "], Payload [" + notification.payload.rawPayload + "]");
            // The broadcast carries only an action string and no extras. Receivers learn that a
            // notification arrived, not what it said, and must reload whatever they display.
            Intent intent = new Intent();
            intent.setAction("com.jalvator.Washlink.PUSH_NOTIFICATION_RECEIVED");
            // sendBroadcast is called on the enclosing Application. That is why this handler is an
            // inner, non-static class rather than a static nested one.
            sendBroadcast(intent);
        }
    }

    // Push Notification Opened Handler
    class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            // Logs the body text and raw payload of the opened notification for tracing.
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + result.notification.payload.body + "], Raw Payload [" + result.notification.payload.rawPayload + "]");
            // Writes the outer instance's field. This is the only place in this class that sets
            // it, and nothing here sets it back to false.
            openedPushNotification = true;
        }
    }

    // Send Debug Message to Web Service
    public void sendDebugMessage(String debugMessage) {
        // Make sure debugging is enabled
        String sendDebugEmailEnabled = getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        // Debug messages go out only when styles.sendDebugEmailEnabled is exactly "Y". optString
        // returns an empty string for a missing key, so an absent setting disables sending. A
        // lowercase "y" also disables it, because equals is case-sensitive. appContent must
        // already hold a "styles" object.
        boolean enabled = false;
        if (!sendDebugEmailEnabled.isEmpty()) {
            if (sendDebugEmailEnabled.equals("Y")) {
                enabled = true;
            }
        }

        // When disabled, the method returns without logging the message at all.
        if (enabled) {
            Log.i("INFO", "Send Debug Message [" + debugMessage + "]");
            // Make Web Service Call to Save Debug Message
            Map webServiceParameters = new HashMap();
            webServiceParameters.put("debugmessage", debugMessage);
            // The reply is only logged. A sent debug message is not confirmed anywhere else.
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Send Debug Message) = [" + response.toString() + "]");
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
                }
            };
            // Built and queued the same way as the other requests: JSON body, POST, and the
            // listeners above.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.app-services.example/ws/mobile/senddebugmessage.php", new JSONObject(webServiceParameters), successListener, errorListener);
            // Caching is off, so repeated identical messages are each delivered rather than
            // answered from a stored response.
            jsonObjectRequest.setShouldCache(false);
            httpRequestQueue.add(jsonObjectRequest);
            Log.i("INFO", "Invoked Web Service at URL [https://www.app-services.example/ws/mobile/senddebugmessage.php], Post Parameters [" + webServiceParameters.toString() + "]");
        }
    }

    // Create Stripe Customer ID
    public void createStripeCustomerId() {
        // Reads the saved location ID and email address. Both default to an empty string when they
        // were never stored.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = preferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String email = preferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        // The log shows the values even when one is empty, which helps explain why no request
        // followed.
        Log.i("INFO", "Create Stripe Customer ID... Email [" + email + "], Location ID [" + locationId + "]");

        // Make Web Service Call to Create Stripe Customer ID
        if (!locationId.isEmpty() && !email.isEmpty()) {
            // The request is built only when both values are present. Otherwise the method ends
            // after the log line above and sends nothing.
            Map webServiceParameters = new HashMap();
            webServiceParameters.put("appid", getInstance().getAppId());
            webServiceParameters.put("locationid", locationId);
            webServiceParameters.put("email", email);
            // This is the only web service reply in this class that changes local state.
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + response.toString() + "]");

                    try {
                        // getBoolean throws JSONException when "error" is missing or is not a
                        // boolean. The catch below logs it, and no flag is written in that case.
                        boolean error = response.getBoolean("error");
                        // A false "error" means the server reports success, and the flag below is
                        // then stored.
                        if (!error) {
                            // Remember Stripe Customer ID was Created
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                            // Only ever set to true here and never cleared in this class. A reply
                            // with "error" true leaves any earlier value unchanged.
                            editor.putBoolean("com.jalvator.Washlink.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            // Synchronous write, so the flag is on disk before the listener
                            // returns.
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        // Parse failures end here. The request is not retried.
                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + e.getMessage() + "]");
                    }
                }
            };
            // Network and HTTP failures are only logged, and the created flag stays as it was.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                }
            };
            // The body sends app ID, location ID and email under the exact names the server
            // expects.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.app-services.example/ws/mobile/stripecreatecustomerid.php", new JSONObject(webServiceParameters), successListener, errorListener);
            jsonObjectRequest.setShouldCache(false);
            // getInstance() returns this same object, so this is the shared queue used by the
            // other requests.
            getInstance().httpRequestQueue.add(jsonObjectRequest);
            Log.i("INFO", "Invoked Web Service at URL [https://www.app-services.example/ws/mobile/stripecreatecustomerid.php], Post Parameters [" + webServiceParameters.toString() + "]");
        }
    }

    // Process NFC Tag
    public void processNfcTag(String nfcTagId) {
        // Sends the tag ID together with the app, device and location IDs. Unlike
        // createStripeCustomerId, nothing is checked for emptiness, so missing stored IDs go out
        // as empty strings.
        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcTagId + "]");
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // getDeviceId_2 returns an empty string when no device ID has been saved.
        String deviceId = getInstance().getDeviceId_2();
        String locationId = preferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // Make Web Service Call to Process NFC Tag
        Map webServiceParameters = new HashMap();
        webServiceParameters.put("appid", getInstance().getAppId());
        webServiceParameters.put("deviceid", deviceId);
        webServiceParameters.put("locationid", locationId);
        // The tag ID is passed through exactly as the caller supplied it; no formatting is
        // applied.
        webServiceParameters.put("nfcid", nfcTagId);
        // The reply is logged and otherwise ignored, so the outcome of processing the tag is not
        // reported back to the caller.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Queued like the other requests, with caching turned off so every tap reaches the server.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://www.app-services.example/ws/mobile/processnfctag.php", new JSONObject(webServiceParameters), successListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [https://www.app-services.example/ws/mobile/processnfctag.php], Post Parameters [" + webServiceParameters.toString() + "]");
    }

    /**
     * Returns the saved device ID, or an empty string when none is stored. onCreate treats the
     * empty string as "no device ID yet".
     */
    public String getDeviceId_2() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return preferences.getString("com.jalvator.Washlink.KEY_DEVICE_ID", "");
    }

    /**
     * Returns the saved access token, or an empty string when none is stored. It reads the same
     * preferences file as every other accessor here.
     */
    public String getAccessToken() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return preferences.getString("com.jalvator.Washlink.KEY_ACCESS_TOKEN", "");
    }

    /**
     * Finds the key for the user's saved location by scanning appContent.locations. The loop does
     * not stop at a match, so if two entries share a locationId the later one wins;
     * getFavoriteLocationName returns the first instead. Example: stored ID "12" and locations
     * with IDs "7" then "12" gives the second entry's key.
     */
    public String getStripePublishableKey() {
        // Stays empty when appContent is null or no location matches, and that empty string is
        // what gets returned.
        String stripePublishableKey = "";
        if (getInstance().appContent != null) {
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String locationId = preferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
            // When appContent is set, it must contain a "locations" array, because length() is
            // called on the result without a null check.
            JSONArray locations = getInstance().appContent.optJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.optJSONObject(i);
                // optString yields an empty string for a missing locationId. If no location ID is
                // stored, the empty string matches only an entry whose ID is missing or empty.
                if (location.optString("locationId").equals(locationId)) {
                    stripePublishableKey = location.optString("stripeApiPublishableKey");
                }
            }
        }
        // Logs the chosen key, or an empty value when nothing matched.
        Log.i("INFO", "Get Stripe Publishable API Key [" + stripePublishableKey + "]");
        return stripePublishableKey;
    }

    // Get Pixel Value from dp Value
    public int getPixelValueFromDpValue(int dpValue) {
        // Converts dp to pixels with densityDpi / 160, where 160 is
        // DisplayMetrics.DENSITY_DEFAULT. Example: at 480 dpi the factor is 3.0, so 16 dp gives 48
        // px. At 420 dpi the factor is 2.625, so 10 dp gives 26.25, which is truncated to 26.
        int pixelValue = 0;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        // The cast to double makes this a real division. Integer division would turn 420 / 160
        // into 2 and shrink every result.
        double scaledDensity = densityDpi / (double) DisplayMetrics.DENSITY_DEFAULT;
        // The int cast truncates toward zero instead of rounding, so fractional pixels are
        // dropped.
        pixelValue = (int) (dpValue * scaledDensity);

        return pixelValue;
    }

    // Blur Image
    public Bitmap blurImage(Bitmap sourceBitmap) {
        // Returns null for a null source. Otherwise it returns a new bitmap of the same size
        // holding a blurred copy of the source.
        Bitmap outputBitmap = null;

        if (sourceBitmap != null) {
            // The output bitmap is made from the source, so it starts with the source's size and
            // pixels before the blur overwrites them.
            outputBitmap = Bitmap.createBitmap(sourceBitmap);
            // The RenderScript context is created from this Application for each call, so the
            // method can be used from any screen.
            RenderScript rs = RenderScript.create(this);
            // Allocations wrap the bitmaps' pixel memory so the script can read the source and
            // write the output.
            Allocation inputAllocation = Allocation.createFromBitmap(rs, sourceBitmap);
            Allocation outputAllocation = Allocation.createFromBitmap(rs, outputBitmap);
            // U8_4 means four unsigned 8-bit channels per pixel, which matches ARGB_8888 bitmaps.
            // The source is expected to use that pixel format.
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // 25 is the largest radius ScriptIntrinsicBlur accepts (the valid range is above 0 up
            // to 25), so this is the strongest blur available.
            scriptIntrinsicBlur.setRadius(25f);
            scriptIntrinsicBlur.setInput(inputAllocation);
            // Runs the blur from the input allocation into the output allocation.
            scriptIntrinsicBlur.forEach(outputAllocation);
            // Copies the blurred pixels back into outputBitmap. Without this step, the returned
            // bitmap would still hold the unblurred pixels.
            outputAllocation.copyTo(outputBitmap);
        }

        // The result is either null (for null input) or the bitmap filled by copyTo above.
        return outputBitmap;
    }

    // Check/Display Download Credit Prompt
    public void checkDisplayDownloadCreditPrompt(Context context) {
        // Shows the sign-up credit dialog at most once per install: once the preference flag below
        // is true, the dialog never appears again until app data is cleared. appContent must hold
        // a "balance" object.
        SharedPreferences preferences = getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = preferences.getBoolean("com.jalvator.Washlink.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        // The amount is kept as the original string so it can be shown exactly as received.
        String downloadCreditReceived = getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");
        // Double.valueOf throws NumberFormatException for an empty or non-numeric value, so the
        // balance object must carry a number in string form. "0" or "0.00" parses to zero and
        // skips the dialog.
        double downloadCreditAmount = Double.valueOf(downloadCreditReceived);
        // Both conditions are needed. Example: "5.00" with the flag false shows the dialog; the
        // same value with the flag true shows nothing.
        if (downloadCreditAmount > 0 && !downloadCreditAlertDisplayed) {
            // Display Download Credit Alert
            String firstName = preferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
            // The title depends on whether a first name has been stored.
            String title;
            // With no stored first name, the title is the localized generic congratulation.
            // Otherwise it is built from English text plus the name, so a first name X gives
            // "Congratulations, X!".
            if (firstName.isEmpty()) {
                title = getLocalizedString("com.jalvator.Washlink.STRING_CONGRATULATIONS");
            } else {
                title = "Congratulations, " + firstName + "!";
            }
            // virtualCardName from the balance object names the card in the message below.
            String virtualCardName = getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            // The currency symbol is joined to the raw amount string without reformatting.
            // Example: "$" and "5.00" give "$5.00", while "5" would show as "$5".
            String message = "You earned a FREE " + getInstance().getCurrencySymbol() + downloadCreditReceived + " credit on your " + virtualCardName + " for signing up and being a valued customer!";

            // The dialog needs a context that can host a window, such as an Activity. The
            // application context would not work here.
            AlertDialog downloadCreditAlertDialog = new AlertDialog.Builder(context).create();
            downloadCreditAlertDialog.setTitle(title);
            downloadCreditAlertDialog.setMessage(message);
            // The single neutral button only dismisses the dialog; it triggers nothing else.
            downloadCreditAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // show returns at once, so the flag below is written while the dialog is still on
            // screen.
            downloadCreditAlertDialog.show();

            // The flag is stored right after show rather than on dismissal. The credit therefore
            // counts as announced even if the user never taps OK.
            SharedPreferences.Editor editor = preferences.edit();
            // This key is the one read at the top of the method.
            editor.putBoolean("com.jalvator.Washlink.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();
        }
    }

    // Get Currency Symbol
    public String getCurrencySymbol() {
        // Starts from the configured app.currencySymbol, then replaces it for five known codes.
        // Example: code "GBP" returns the pound sign whatever symbol is configured. An unlisted
        // code keeps the configured symbol, or an empty string if none is configured. appContent
        // must hold an "app" object.
        String currencySymbol = getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        String currencyCode = getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // The codes are distinct, so at most one of these checks matches. The comparison is
        // case-sensitive, so "usd" is not matched.
        if (currencyCode.equals("USD")) {
            currencySymbol = "$";
        }
        if (currencyCode.equals("CAD")) {
            currencySymbol = "$";
        }
        if (currencyCode.equals("AUD")) {
            currencySymbol = "$";
        }
        if (currencyCode.equals("GBP")) {
            // Unicode escape for the pound sign, which keeps the source file free of non-ASCII
            // characters.
            currencySymbol = "\u00A3";
        }
        if (currencyCode.equals("EUR")) {
            // Unicode escape for the euro sign.
            currencySymbol = "\u20AC";
        }
        // Returns either a replaced symbol or the configured one.
        return currencySymbol;
    }

    // Get Currency Symbol
    public String getCurrencySymbol(String currencyCode) {
        // This overload ignores the configuration and returns an empty string for any code other
        // than the five listed. Example: "EUR" gives the euro sign, "JPY" gives an empty string. A
        // null code would fail at the first equals call.
        String currencySymbol = "";
        // Case-sensitive comparison, so the caller must pass upper-case codes.
        if (currencyCode.equals("USD")) {
            currencySymbol = "$";
        }
        if (currencyCode.equals("CAD")) {
            currencySymbol = "$";
        }
        if (currencyCode.equals("AUD")) {
            currencySymbol = "$";
        }
        if (currencyCode.equals("GBP")) {
            currencySymbol = "\u00A3";
        }
        if (currencyCode.equals("EUR")) {
            currencySymbol = "\u20AC";
        }
        return currencySymbol;
    }

    // Get Date for Display Purposes
    public String getTwitterDisplayDate(String date) {
        // Returns the input unchanged if parsing fails. Otherwise it returns a relative phrase
        // chosen by elapsed seconds, or a calendar date once more than nine days have passed.
        String timeStamp = date;
        try {
            // Expects a weekday and a month abbreviation, a two-digit day, a 24-hour time, a
            // numeric zone offset, then the year. Names are parsed in the device's default locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");
            // parse throws ParseException on a mismatch. That jumps to the catch, leaving the
            // original string as the result.
            Date startDate = simpleDateFormat.parse(date);

            // Get time difference in seconds
            Date endDate = new Date();
            // Whole seconds elapsed, truncated by integer division. A start time in the future
            // gives a negative value, which falls into the first branch.
            long difference = (endDate.getTime() - startDate.getTime()) / 1000;

            // Example buckets: 0 or 1 second, or any negative value, gives "just now"; 2 to 19
            // seconds gives the count, such as "12 seconds ago".
            if (difference <= 1) {
                timeStamp = "just now";
            } else if (difference < 20) {
                timeStamp = difference + " seconds ago";
            } else if (difference < 40) {
                timeStamp = "half a minute ago";
            } else if (difference < 60) {
                timeStamp = "less than a minute ago";
            } else if (difference <= 90) {
                timeStamp = "one minute ago";
            } else if (difference <= 3540) {
                // 91 to 3540 seconds: minutes truncated. Example: 150 / 60 = 2.5, shown as "2
                // minutes ago".
                double value = (double) difference / 60.0;
                timeStamp = "" + (int) value + " minutes ago";
            } else if (difference <= 5400) {
                timeStamp = "1 hour ago";
            } else if (difference <= 86400) {
                // 5401 to 86400 seconds: hours truncated. Example: 7300 / 3600 is about 2.03,
                // shown as "2 hours ago"; 86400 shows "24 hours ago".
                double value = (double) difference / 3600.0;
                timeStamp = "" + (int) value + " hours ago";
            } else if (difference <= 129600) {
                timeStamp = "1 day ago";
            } else if (difference >= 604800) {
                // Up to nine days (777600 seconds) reads as one week. Anything longer shows the
                // calendar date instead.
                if (difference <= 777600) {
                    timeStamp = "1 week ago";
                } else {
                    // Full month name, day without padding and four-digit year, formatted in the
                    // default locale.
                    SimpleDateFormat dateFormat =  new SimpleDateFormat("MMMM d, yyyy");
                    timeStamp = dateFormat.format(startDate);
                }
            } else {
                // 129601 to 604799 seconds: days truncated. Example: 200000 / 86400 is about 2.31,
                // shown as "2 days ago".
                double value = (double) difference / 86400.0;
                timeStamp = "" + (int) value + " days ago";
            }
        } catch (ParseException e) {
            // Only parse failures are caught here. The caller receives the unparsed input string.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
        return timeStamp;
    }


    // Get Date for Display Purposes
    public String getInstagramDisplayDate(String date) {
        // Takes a Unix timestamp in seconds, as a string, and returns a compact age such as "45s",
        // "2m", "2h", "1d" or "3w". Any failure, including a non-numeric or null input, leaves the
        // result as an empty string.
        String timeStamp = "";

        try {
            // Long.valueOf throws NumberFormatException for text that is not a whole number. The
            // broad catch below handles it.
            long seconds = Long.valueOf(date);
            // Multiplies by 1000 because Date expects milliseconds since the epoch.
            Date startDate = new Date(seconds * 1000);

            // Get time difference in seconds
            Date endDate = new Date();
            // Whole seconds elapsed. A future timestamp gives a negative number, which the first
            // branch prints as, for example, "-5s".
            long difference = (endDate.getTime() - startDate.getTime()) / 1000;

            // Under a minute, the raw seconds are shown. Example: 45 gives "45s".
            if (difference < 60) {
                timeStamp = difference + "s";
            } else if (difference < 3600) {
                // Truncated minutes. Example: 150 seconds gives "2m".
                double value = (double) difference / 60.0;
                timeStamp = "" + (int) value + "m";
            } else if (difference < 86400) {
                // Truncated hours. Example: 7200 seconds gives "2h".
                double value = (double) difference / 3600.0;
                timeStamp = "" + (int) value + "h";
            } else if (difference < 604800) {
                // Truncated days. Example: 90000 seconds gives "1d".
                double value = (double) difference / 86400.0;
                timeStamp = "" + (int) value + "d";
            } else {
                // From one week on, truncated weeks with no upper cap. Example: 1209600 seconds
                // gives "2w".
                double value = (double) difference / 604800.0;
                timeStamp = "" + (int) value + "w";
            }
        } catch (Exception e) {
            // Catches every exception type, so the method never throws to its caller.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Either the computed age or an empty string.
        return timeStamp;
    }

    // Get Font File Name
    public String getFontFileName(String fontFamily) {
        // Maps a configured font family name to a file name under the assets folder "fonts/". The
        // map is rebuilt on every call. Keys must match exactly, including case and hyphens. An
        // unknown family returns null, and every caller here checks for null before loading a
        // typeface.
        Map<String, String> fontFiles = new HashMap();
        fontFiles.put("OpenSansBold", "OpenSans-Bold.ttf");
        fontFiles.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fontFiles.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fontFiles.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fontFiles.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fontFiles.put("OpenSansLight", "OpenSans-Light.ttf");
        fontFiles.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fontFiles.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fontFiles.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fontFiles.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        fontFiles.put("RussoOne", "RussoOne.ttf");
        fontFiles.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        // File extensions differ between entries, so the stored name must be used exactly as
        // given.
        fontFiles.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");

        // get returns null for any family not listed above.
        String fileName = fontFiles.get(fontFamily);
        // Logs the pair even when the file name is null, which shows unmapped family names.
        Log.i("INFO", "Got Font File Name [" + fileName + "] for Font Family [" + fontFamily + "]");
        // May be null; see the callers' null checks.
        return fileName;
    }

    // Configure Navigation Bar Appearance
    public void configureNavigationBarAppearance(Context context, RelativeLayout relativeLayout, TextView navigationTitleTextView, ImageView navigationArrowImage) {
        // Configure Navigation Title Text
        String navigationBarTitleColor = getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");
        // The title colour is applied only when the setting uses rgb(r,g,b) notation. Hex or named
        // colours are silently ignored. A missing setting reads as an empty string and is skipped.
        if (!navigationBarTitleColor.isEmpty()) {
            // Check for rgb(r,g,b) Color Notation
            if (navigationBarTitleColor.indexOf("rgb") >= 0) {
                // getColorWithRGB needs plain comma-separated integers; see its rules below.
                int color = getInstance().getColorWithRGB(navigationBarTitleColor);
                navigationTitleTextView.setTextColor(color);
            }
        }
        // Font for the title. The family goes through getFontFileName, and unknown names are
        // skipped because it returns null.
        String navigationBarFont = getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");
        if (!navigationBarFont.isEmpty()) {
            String fontFileName = getInstance().getFontFileName(navigationBarFont);
            if (fontFileName != null) {
                // createFromAsset throws if the named file is not in the app's assets, so every
                // mapped file must be bundled under fonts/.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                navigationTitleTextView.setTypeface(typeface);
            }
        }

        // Configure Navigation Bar Background
        String navigationBarBackgroundClear = getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");
        // Only the value "Y" changes the background. Any other value leaves the layout's existing
        // background.
        if (!navigationBarBackgroundClear.isEmpty()) {
            if (navigationBarBackgroundClear.equals("Y")) {
                // Alpha 0 makes the bar fully transparent. The RGB components have no visible
                // effect.
                relativeLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
            }
        }

        // Configure Navigation Bar Arrow/Front Button Color
        if (navigationArrowImage != null) {
            // The arrow image is optional; a null view skips this step. Only rgb notation is
            // applied, the same as for the title.
            String navigationBarArrowColor = getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");
            if (!navigationBarArrowColor.isEmpty()) {
                // Check for rgb(r,g,b) Color Notation
                if (navigationBarArrowColor.indexOf("rgb") >= 0) {
                    int color = getInstance().getColorWithRGB(navigationBarArrowColor);
                    // setColorFilter tints the whole image with the colour, leaving its shape
                    // unchanged.
                    navigationArrowImage.setColorFilter(color);
                }
            }
        }
    }

    // Configure Action Button Font
    public void configureActionButtonFont(Context context, Button actionButton) {
        // Applies the configured action button font, following the same skip rules as the
        // navigation title: an empty setting or an unmapped family leaves the button's typeface
        // unchanged.
        String actionButtonFont = getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");
        if (!actionButtonFont.isEmpty()) {
            String fontFileName = getInstance().getFontFileName(actionButtonFont);
            if (fontFileName != null) {
                // A new Typeface is loaded from assets on every call; nothing here caches it.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                actionButton.setTypeface(typeface);
            }
        }
    }

    // Configure Header Font
    public void configureHeaderFont(Context context, TextView headerTextView) {
        // Same pattern for header text. An empty setting or an unknown family leaves the view's
        // current typeface.
        String headerFont = getInstance().appContent.optJSONObject("styles").optString("headerFont");
        if (!headerFont.isEmpty()) {
            String fontFileName = getInstance().getFontFileName(headerFont);
            if (fontFileName != null) {
                // The asset path is "fonts/" plus the mapped file name, and the file must exist
                // there.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
                headerTextView.setTypeface(typeface);
            }
        }
    }

    // Configure Back Button Image
    public void configureBackButtonImage(Context context, ImageView backButtonImage) {
        // Loads the configured back-arrow image. The URL is used only if it contains "http"
        // anywhere, since indexOf does not require a prefix.
        String leftArrowImageUrl = getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");
        if (!leftArrowImageUrl.isEmpty()) {
            // Check for http Notation
            if (leftArrowImageUrl.indexOf("http") >= 0) {
                // Picasso fetches the image asynchronously and sets it on the view when it
                // arrives. The method returns before the image is shown.
                Picasso.with(context).load(leftArrowImageUrl).into(backButtonImage);
            }
        }
    }

    // Get Color with rgb String
    public int getColorWithRGB(String color) {
        // Expects the form rgb(r,g,b) with plain integers and no spaces. Example: "rgb(255,128,0)"
        // gives Color.rgb(255,128,0), which is fully opaque.
        Log.i("INFO", "Get Color from RGB [" + color + "]");
        // Removing the prefix and the closing parenthesis leaves only the comma-separated numbers.
        color = color.replace("rgb(", "");
        color = color.replace(")", "");
        // Splitting on commas alone means "rgb(255, 128, 0)" yields " 128" and " 0".
        // Integer.parseInt rejects the leading space and throws NumberFormatException.
        String[] rgb = color.split(",");
        // Fewer than three parts would throw ArrayIndexOutOfBoundsException on the later index
        // reads.
        int red = Integer.parseInt(rgb[0]);
        int green = Integer.parseInt(rgb[1]);
        int blue = Integer.parseInt(rgb[2]);
        // Color.rgb always sets alpha to 255, so this notation cannot express transparency.
        return Color.rgb(red, green, blue);
    }

    // Print Formatted JSON Object
    public void printFormattedJsonObject(JSONObject jsonObject) {
        // Falls back to the compact form if pretty printing throws, so something is always logged.
        String formattedJson = jsonObject.toString();
        try {
            // An indent of four spaces per level makes nested objects readable in the log.
            formattedJson = jsonObject.toString(4);
        } catch (JSONException e) {
            // Nothing to do
        }
        // Logs at most 4000 characters per call so long JSON spreads over several entries instead
        // of being cut off. Example: 9500 characters log as 4000, 4000 and 1500.
        while (formattedJson.length() > 4000) {
            Log.i("INFO", formattedJson.substring(0, 4000));
            formattedJson = formattedJson.substring(4000);
        }
        // Logs the remainder. When the length was an exact multiple of 4000, the last full chunk
        // arrives here instead of in the loop.
        if (formattedJson.length() > 0) {
            Log.i("INFO", formattedJson);
        }
    }

    // Print Formatted JSON Array
    public void printFormattedJsonArray(JSONArray jsonArray) {
        // Same as the object version, but for arrays.
        String formattedJson = jsonArray.toString();
        try {
            formattedJson = jsonArray.toString(4);
        } catch (JSONException e) {
            // Nothing to do
        }
        // Same 4000-character chunking as above. Example: 4001 characters log as 4000 and then 1.
        while (formattedJson.length() > 4000) {
            Log.i("INFO", formattedJson.substring(0, 4000));
            formattedJson = formattedJson.substring(4000);
        }
        if (formattedJson.length() > 0) {
            Log.i("INFO", formattedJson);
        }
    }

    // Get Minimum Charge Amount
    public double getMinimumChargeAmount() {
        // The minimum depends on Constants.PAYMENT_PROCESSOR: 0.50 for STRIPE, 0.10 for either of
        // the other two processors listed, and 0.0 for any other value. The checks are
        // independent, but only one can match a single setting.
        double minimumAmount = 0.0;
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
            minimumAmount = 0.50;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            minimumAmount = 0.10;
        }
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
            minimumAmount = 0.10;
        }
        return minimumAmount;
    }

    // Get Favorite Location Name
    public String getFavoriteLocationName() {
        // Returns the name of the first location whose ID equals the stored location ID. It
        // returns an empty string when appContent is null or nothing matches.
        String favoriteLocationName = "";
        if (getInstance().appContent != null) {
            SharedPreferences preferences = getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String locationId = preferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
            // When appContent is set, it must contain a "locations" array.
            JSONArray locations = getInstance().appContent.optJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.optJSONObject(i);
                if (location.optString("locationId").equals(locationId)) {
                    // Returns at the first match, unlike getStripePublishableKey, which keeps
                    // scanning.
                    return location.optString("locationName");
                }
            }
        }
        return favoriteLocationName;
    }

    // Deserialize Menu Item Option Values
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String menuItemOptionValueString) {
        // Parses records of the form
        // "categoryId:3<PARAMS>itemId:8<PARAMS>optionId:2<PARAMS>valueId:5<PARAMS>title:Large<PARAMS>price:1.50".
        // Several records are joined with "<VALUES>". A record missing any of the six fields, or
        // holding an empty value, is silently dropped. An empty input string yields an empty list.
        // The input must be non-null.
        ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<>();

        String[] values = {};
        // Without the separator, the whole string is treated as one record.
        if (menuItemOptionValueString.contains("<VALUES>")) {
            values = menuItemOptionValueString.split("<VALUES>");
        } else {
            values = new String[]{menuItemOptionValueString};
        }

        // Each record is parsed on its own, so one malformed record does not affect the others.
        for (String value : values) {

            // Each field starts empty. An empty value doubles as "not seen yet" in the checks
            // below.
            String categoryId = "";
            String itemId = "";
            String optionId = "";
            String valueId = "";
            String title = "";
            String price = "";

            // Fields may appear in any order. Parts with an unrecognised prefix are ignored.
            String[] params = value.split("<PARAMS>");
            for (String param : params) {
                // The isEmpty guard keeps the first non-empty value when a key repeats. Example:
                // "title:A<PARAMS>title:B" gives "A".
                if (param.startsWith("categoryId:") && categoryId.isEmpty()) {
                    categoryId = param.replace("categoryId:", "");
                }
                if (param.startsWith("itemId:") && itemId.isEmpty()) {
                    itemId = param.replace("itemId:", "");
                }
                if (param.startsWith("optionId:") && optionId.isEmpty()) {
                    optionId = param.replace("optionId:", "");
                }
                if (param.startsWith("valueId:") && valueId.isEmpty()) {
                    valueId = param.replace("valueId:", "");
                }
                if (param.startsWith("title:") && title.isEmpty()) {
                    title = param.replace("title:", "");
                }
                if (param.startsWith("price:") && price.isEmpty()) {
                    price = param.replace("price:", "");
                }
            }

            // All six fields are required; the price stays a string and is not checked as a
            // number.
            if (!categoryId.isEmpty() && !itemId.isEmpty() && !optionId.isEmpty() && !valueId.isEmpty() && !title.isEmpty() && !price.isEmpty()) {
                // Field order in the constructor matches the order the values are read in.
                MenuItemOptionValue menuItemOptionValue = new MenuItemOptionValue(categoryId, itemId, optionId, valueId, title, price);
                menuItemOptionValues.add(menuItemOptionValue);
            }

        }

        // Records appear in the same order as in the input string.
        return menuItemOptionValues;
    }

    // Serialize Menu Item Option Values
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> menuItemOptionValues) {
        // Writes every item in a fixed field order, in the format that
        // deserializeMenuItemOptionValues reads. A round trip keeps an item only if all six values
        // are non-empty and none contains "<PARAMS>" or "<VALUES>". An empty list yields an empty
        // string.
        ArrayList<String> items = new ArrayList<>();

        for (MenuItemOptionValue menuItemOptionValue : menuItemOptionValues) {
            String categoryId = menuItemOptionValue.getCategoryId();
            String itemId = menuItemOptionValue.getItemId();
            String optionId = menuItemOptionValue.getOptionId();
            String valueId = menuItemOptionValue.getValueId();
            String title = menuItemOptionValue.getTitle();
            String price = menuItemOptionValue.getPrice();

            // Every value is written even when empty. The reader drops such records, so they do
            // not survive a round trip.
            String formattedString = "categoryId:" + categoryId + "<PARAMS>itemId:" + itemId + "<PARAMS>optionId:" + optionId + "<PARAMS>valueId:" + valueId + "<PARAMS>title:" + title + "<PARAMS>price:" + price;
            items.add(formattedString);
        }

        // join places the separator only between items, with none at the start or end.
        return TextUtils.join("<VALUES>", items);
    }

    // Deserialize Car Wash Extra
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String extrasString) {
        // Parses extra records in the same "<PARAMS>"/"<VALUES>" format. Eleven fields are read.
        // The description and tag IDs may be empty, but a record missing any of the other nine is
        // dropped. The input must be non-null; an empty string yields an empty list.
        ArrayList<CarWashExtraItem> extras = new ArrayList<>();

        String[] values = {};
        // Without the separator, the whole string is treated as one record.
        if (extrasString.contains("<VALUES>")) {
            values = extrasString.split("<VALUES>");
        } else {
            values = new String[]{extrasString};
        }

        for (String value : values) {

            String extraId = "";
            String extraName = "";
            String extraDescription = "";
            String price = "";
            String textColor = "";
            String gradientTopColor = "";
            String gradientBottomColor = "";
            String downgrade = "";
            String tagIds = "";
            String applySalesTax = "";
            String salesTaxAmount = "";

            // Fields may appear in any order; an unrecognised prefix is ignored.
            String[] params = value.split("<PARAMS>");
            for (String param : params) {
                // As with the menu options, the first non-empty value wins when a key repeats.
                if (param.startsWith("extraId:") && extraId.isEmpty()) {
                    extraId = param.replace("extraId:", "");
                }
                if (param.startsWith("extraName:") && extraName.isEmpty()) {
                    extraName = param.replace("extraName:", "");
                }
                // The description is read like the others but is not required below.
                if (param.startsWith("extraDescription:") && extraDescription.isEmpty()) {
                    extraDescription = param.replace("extraDescription:", "");
                }
                if (param.startsWith("price:") && price.isEmpty()) {
                    price = param.replace("price:", "");
                }
                if (param.startsWith("textColor:") && textColor.isEmpty()) {
                    textColor = param.replace("textColor:", "");
                }
                if (param.startsWith("gradientTopColor:") && gradientTopColor.isEmpty()) {
                    gradientTopColor = param.replace("gradientTopColor:", "");
                }
                if (param.startsWith("gradientBottomColor:") && gradientBottomColor.isEmpty()) {
                    gradientBottomColor = param.replace("gradientBottomColor:", "");
                }
                if (param.startsWith("downgrade:") && downgrade.isEmpty()) {
                    downgrade = param.replace("downgrade:", "");
                }
                // Tag IDs are kept as one raw string, not split here.
                if (param.startsWith("tagIds:") && tagIds.isEmpty()) {
                    tagIds = param.replace("tagIds:", "");
                }
                if (param.startsWith("applySalesTax:") && applySalesTax.isEmpty()) {
                    applySalesTax = param.replace("applySalesTax:", "");
                }
                if (param.startsWith("salesTaxAmount:") && salesTaxAmount.isEmpty()) {
                    salesTaxAmount = param.replace("salesTaxAmount:", "");
                }
            }

            // The nine required fields leave out the description and tag IDs, so
            // "extraDescription:" with nothing after it still gives a valid extra with an empty
            // description.
            if (!extraId.isEmpty() && !extraName.isEmpty() && !price.isEmpty() && !textColor.isEmpty() && !gradientTopColor.isEmpty() && !gradientBottomColor.isEmpty() && !downgrade.isEmpty() && !applySalesTax.isEmpty() && !salesTaxAmount.isEmpty()) {
                // Argument order matches the getters used by serializeCarWashExtras.
                CarWashExtraItem extra = new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount);
                extras.add(extra);
            }

        }

        // Extras appear in the same order as in the input string.
        return extras;
    }

    // Serialize Car Wash Extras
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> extras) {
        // Writes all eleven fields in a fixed order that deserializeCarWashExtras accepts. An
        // empty description or tag list is written as a bare prefix and reads back as an empty
        // string. Values must not contain "<PARAMS>" or "<VALUES>".
        ArrayList<String> items = new ArrayList<>();

        for (CarWashExtraItem extra : extras) {
            String extraId = extra.getExtraId();
            String extraName = extra.getExtraName();
            String extraDescription = extra.getExtraDescription();
            String price = extra.getPrice();
            String textColor = extra.getTextColor();
            String gradientTopColor = extra.getGradientTopColor();
            String gradientBottomColor = extra.getGradientBottomColor();
            String downgrade = extra.getDowngrade();
            String tagIds = extra.getTagIds();
            String applySalesTax = extra.getApplySalesTax();
            String salesTaxAmount = extra.getSalesTaxAmount();

            // The field order here is fixed, but the reader accepts fields in any order.
            String formattedString = "extraId:" + extraId + "<PARAMS>extraName:" + extraName + "<PARAMS>extraDescription:" + extraDescription + "<PARAMS>price:" + price + "<PARAMS>textColor:" + textColor + "<PARAMS>gradientTopColor:" + gradientTopColor + "<PARAMS>gradientBottomColor:" + gradientBottomColor + "<PARAMS>downgrade:" + downgrade + "<PARAMS>tagIds:" + tagIds + "<PARAMS>applySalesTax:" + applySalesTax + "<PARAMS>salesTaxAmount:" + salesTaxAmount;
            items.add(formattedString);
        }

        // An empty list gives an empty string, which deserializes back to an empty list.
        return TextUtils.join("<VALUES>", items);
    }

    // Get Localized String
    public static String getLocalizedString(String stringKey) {
        // Static lookup of UI text. The language is app.languageCode from appContent, or "en"
        // while appContent is null. The key must be one added in the static initializer.
        // getInstance() must already be set, and a set appContent must hold an "app" object. The
        // table only has "en" and "it"; a missing languageCode reads as an empty string and the
        // lookup returns null.
        String languageCode = "en";
        if (AppManager.getInstance().appContent != null) {
            // optString returns an empty string when the key is absent, and the empty string has
            // no entry in any inner map.
            languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        }
        // The outer get returns null for an unregistered key, and calling get on that null throws.
        // New keys must therefore be added below before any caller uses them.
        return localizedStrings.get(stringKey).get(languageCode);
    }

    // Initialize Localized Strings
    static {
        // Runs once, when the class is first loaded. The platform loads this class before
        // constructing it, so the table is complete before onCreate or any lookup.
        Log.i("INFO", "Inside Static Initializer for App Manager");

        // Reused as a variable only. Each key below receives its own newly created map.
        Map<String,String> stringLanguages;

        // Replaces the empty map created by the field initializer with the one filled below.
        localizedStrings = new HashMap<>();

        // A new inner map is created for every key because put stores a reference. Reusing one map
        // would make every key show the texts of the last entry.
        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Welcome");
        stringLanguages.put("it", "Benvenuto");
        // Keys follow the pattern of the package name, then STRING_, then a screen and purpose;
        // lookups must use the full string.
        localizedStrings.put("com.jalvator.Washlink.STRING_WELCOME", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Ready to experience the");
        stringLanguages.put("it", "Pronto a sperimentare");
        localizedStrings.put("com.jalvator.Washlink.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "future of car washing?");
        stringLanguages.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.jalvator.Washlink.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Get Started");
        stringLanguages.put("it", "Iniziamo");
        localizedStrings.put("com.jalvator.Washlink.STRING_WELCOME_FRAGMENT_GET_STARTED", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Location Verification");
        stringLanguages.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.jalvator.Washlink.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        stringLanguages.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.jalvator.Washlink.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "No Thanks");
        stringLanguages.put("it", "No Grazie");
        localizedStrings.put("com.jalvator.Washlink.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Yes, Confirm My Location");
        stringLanguages.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.jalvator.Washlink.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Wallet Balance");
        stringLanguages.put("it", "Saldo Disponibile");
        localizedStrings.put("com.jalvator.Washlink.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Reward Points");
        stringLanguages.put("it", "Punti Premio");
        localizedStrings.put("com.jalvator.Washlink.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Welcome");
        stringLanguages.put("it", "Benvenuto");
        localizedStrings.put("com.jalvator.Washlink.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "More");
        stringLanguages.put("it", "Altro");
        localizedStrings.put("com.jalvator.Washlink.STRING_MENU_ITEM_MORE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Member Summary");
        stringLanguages.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Vehicle and Plan");
        stringLanguages.put("it", "Veicolo e Piano");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Your membership summary");
        stringLanguages.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Welcome");
        stringLanguages.put("it", "Benvenuto");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Change Plan");
        stringLanguages.put("it", "Cambia Piano");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "License Plate Scanning");
        stringLanguages.put("it", "Scansione Targa");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Welcome");
        stringLanguages.put("it", "Benvenuto");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Update Plan");
        stringLanguages.put("it", "Aggiorna Piano");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Cancel\nPlan");
        stringLanguages.put("it", "Cancella\nPiano");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Continue");
        stringLanguages.put("it", "Continua");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Cancel Plan");
        stringLanguages.put("it", "Cancella Piano");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "EMAIL");
        stringLanguages.put("it", "EMAIL");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "VEHICLE");
        stringLanguages.put("it", "VEICOLO");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "PLAN");
        stringLanguages.put("it", "PIANO");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Cancel My Plan");
        stringLanguages.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        stringLanguages.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Update Billing");
        stringLanguages.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Update Plan");
        stringLanguages.put("it", "Registra");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        stringLanguages.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "CARD");
        stringLanguages.put("it", "CARTA");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "VEHICLE");
        stringLanguages.put("it", "VEICOLO");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "PLAN");
        stringLanguages.put("it", "PIANO");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "TOTAL");
        stringLanguages.put("it", "TOTALE");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select reload amount above");
        stringLanguages.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        stringLanguages.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select your wash type below");
        stringLanguages.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "My Reward Points");
        stringLanguages.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Reward Chart");
        stringLanguages.put("it", "Tabella Premi");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Ready to Redeem?");
        stringLanguages.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "eGift Cards");
        stringLanguages.put("it", "eGift Cards");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select your gift amount and pay!");
        stringLanguages.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "RECIPIENT");
        stringLanguages.put("it", "DESTINATARIO");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "CARD");
        stringLanguages.put("it", "CARTA");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "DELIVERY DATE");
        stringLanguages.put("it", "DATA DI CONSEGNA");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_DELIVERY_DATE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Choose date");
        stringLanguages.put("it", "Scegli la data");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "TOTAL");
        stringLanguages.put("it", "TOTALE");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select gift amount above");
        stringLanguages.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter gift recipient email");
        stringLanguages.put("it", "Inserisci l'indirizzo email");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter Recipient Email");
        stringLanguages.put("it", "Inserisci l'E-mail del Destinatario");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Recipient Email Address");
        stringLanguages.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Earn Free Money");
        stringLanguages.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.jalvator.Washlink.STRING_REFERRAL_CODE_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "View My Completed Referrals");
        stringLanguages.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.jalvator.Washlink.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "SEND YOUR PROMO CODE");
        stringLanguages.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.jalvator.Washlink.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Address");
        stringLanguages.put("it", "Indirizzo");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_ADDRESS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Get Directions");
        stringLanguages.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Phone");
        stringLanguages.put("it", "Telefono");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_PHONE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Call Us");
        stringLanguages.put("it", "Chiamaci");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_CALL_US", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Hours");
        stringLanguages.put("it", "Ore");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_HOURS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Email");
        stringLanguages.put("it", "Email");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_EMAIL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Email Us");
        stringLanguages.put("it", "Inviaci Una Email");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_EMAIL_US", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Website");
        stringLanguages.put("it", "Website");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_WEBSITE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Open");
        stringLanguages.put("it", "Apri");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_OPEN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Fleet Wash Program");
        stringLanguages.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Contact Us");
        stringLanguages.put("it", "Contattaci");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Wash History");
        stringLanguages.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.jalvator.Washlink.STRING_MENU_ITEM_USAGE_HISTORY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Messages");
        stringLanguages.put("it", "Messaggi");
        localizedStrings.put("com.jalvator.Washlink.STRING_MENU_ITEM_MESSAGES", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Rate This App");
        stringLanguages.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.jalvator.Washlink.STRING_MENU_ITEM_RATE_THIS_APP", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Tell a Friend");
        stringLanguages.put("it", "Condividi con un Amico");
        localizedStrings.put("com.jalvator.Washlink.STRING_MENU_ITEM_TELL_FRIEND", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Settings");
        stringLanguages.put("it", "Impostazioni");
        localizedStrings.put("com.jalvator.Washlink.STRING_MENU_ITEM_SETTINGS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "ACCOUNT");
        stringLanguages.put("it", "ACCOUNT");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_ACCOUNT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter Your Phone Number");
        stringLanguages.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Update Phone Number");
        stringLanguages.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Update Your Card");
        stringLanguages.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Update Card");
        stringLanguages.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Change Your Password");
        stringLanguages.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Change Password");
        stringLanguages.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Redeem");
        stringLanguages.put("it", "Riscatta");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Start Washing");
        stringLanguages.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Points");
        stringLanguages.put("it", "Punti");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "BONUS");
        stringLanguages.put("it", "BONUS");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "BONUS for You");
        stringLanguages.put("it", "BONUS per Te");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "BONUS");
        stringLanguages.put("it", "BONUS");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "CARD");
        stringLanguages.put("it", "CARTA");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "TOTAL");
        stringLanguages.put("it", "TOTALE");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Manage Devices");
        stringLanguages.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "NOTIFICATIONS");
        stringLanguages.put("it", "NOTIFICHE");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Push Notifications");
        stringLanguages.put("it", "Notifiche Push");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "HELP");
        stringLanguages.put("it", "AIUTO");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_HELP", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Contact Support");
        stringLanguages.put("it", "Contatto di Supporto");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Version");
        stringLanguages.put("it", "Versione");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_VERSION", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Sign Out");
        stringLanguages.put("it", "Disconnettiti");
        localizedStrings.put("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_SIGN_OUT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        stringLanguages.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "CARD");
        stringLanguages.put("it", "CARTA");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "SERVICE");
        stringLanguages.put("it", "SERVIZIO");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "TOTAL");
        stringLanguages.put("it", "TOTALE");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "REFERRAL CODE");
        stringLanguages.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "COUPON CODE");
        stringLanguages.put("it", "CODICE COUPON");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "VEHICLE");
        stringLanguages.put("it", "VEICOLO");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter Referral Code");
        stringLanguages.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Please enter your friend's referral code below and you will both save money");
        stringLanguages.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter Coupon Code");
        stringLanguages.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Please enter a valid coupon code below to save money on your wash program");
        stringLanguages.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "My Vehicles");
        stringLanguages.put("it", "I Miei Veicoli");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Done");
        stringLanguages.put("it", "Fatto");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select or add a vehicle");
        stringLanguages.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Vehicle");
        stringLanguages.put("it", "VEICOLO");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Add Vehicle");
        stringLanguages.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Add New Plan");
        stringLanguages.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.jalvator.Washlink.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select Plan");
        stringLanguages.put("it", "Seleziona Piano");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Continue");
        stringLanguages.put("it", "Continua");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Add Billing");
        stringLanguages.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        stringLanguages.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "CARD");
        stringLanguages.put("it", "CARTA");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "VEHICLE");
        stringLanguages.put("it", "VEICOLO");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "PLAN");
        stringLanguages.put("it", "PIANO");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "TOTAL");
        stringLanguages.put("it", "TOTALE");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "COUPON CODE");
        stringLanguages.put("it", "CODICE COUPON");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "REFERRAL CODE");
        stringLanguages.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select your vehicle");
        stringLanguages.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter to save");
        stringLanguages.put("it", "Invio per salvare");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Purchase Plan");
        stringLanguages.put("it", "Registrati");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Per Month");
        stringLanguages.put("it", "Al Mese");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter Referral Code");
        stringLanguages.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Please enter your friend's referral code below and you will both save money");
        stringLanguages.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter Coupon Code");
        stringLanguages.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Please enter a valid coupon code below to save money on your wash program");
        stringLanguages.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Per Month");
        stringLanguages.put("it", "Per Mese");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Completed Referrals");
        stringLanguages.put("it", "Referral Completati");
        localizedStrings.put("com.jalvator.Washlink.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "No Completed\nReferrals Yet");
        stringLanguages.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.jalvator.Washlink.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter to save");
        stringLanguages.put("it", "Invio per salvare");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select your vehicle");
        stringLanguages.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter account email");
        stringLanguages.put("it", "Inserisci l'email dell'account");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        stringLanguages.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Add New Vehicle");
        stringLanguages.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter the details of your vehicle below");
        stringLanguages.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Save");
        stringLanguages.put("it", "Salva");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select Make");
        stringLanguages.put("it", "Seleziona Marca");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select Model");
        stringLanguages.put("it", "Seleziona il Modello");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Select Color");
        stringLanguages.put("it", "Seleziona il Colore");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Enter License Plate Number");
        stringLanguages.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", stringLanguages);

        // The _1 and _2 entries are the text before and after an inserted order reference. The
        // first ends with a space and the second begins with a full stop, so they read correctly
        // when joined around the reference.
        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        stringLanguages.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", ". The attendant will scan your phone to verify your purchase.");
        stringLanguages.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Order Complete!");
        stringLanguages.put("it", "Ordine Completato!");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Plate");
        stringLanguages.put("it", "Targa");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Next Billing Date");
        stringLanguages.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Cancellation Date");
        stringLanguages.put("it", "Data di Annullamento");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", stringLanguages);

        // Another pair meant to surround a number. The trailing and leading spaces keep words
        // apart once the number is inserted.
        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Not enough points yet! You need ");
        stringLanguages.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", " more points to redeem.");
        stringLanguages.put("it", " punti in piu.");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", stringLanguages);

        // Text before an inserted amount; the matching _2 entry supplies the text after it.
        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just click 'Yes' below if you would like to add ");
        stringLanguages.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", " to your account balance (wallet).");
        stringLanguages.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Please select a card");
        stringLanguages.put("it", "Seleziona una carta");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Pay with ");
        stringLanguages.put("it", "Paga con ");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        stringLanguages.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Your Account Balance");
        stringLanguages.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        stringLanguages.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Pay with ");
        stringLanguages.put("it", "Paga con ");
        localizedStrings.put("com.jalvator.Washlink.STRING_PAY_WITH", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Please select a card");
        stringLanguages.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.jalvator.Washlink.STRING_PLEASE_SELECT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Processing...");
        stringLanguages.put("it", "In Lavorazione...");
        localizedStrings.put("com.jalvator.Washlink.STRING_PROCESSING", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Payment Successful");
        stringLanguages.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.jalvator.Washlink.STRING_PAYMENT_SUCCESSFUL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Pay");
        stringLanguages.put("it", "Pagare");
        localizedStrings.put("com.jalvator.Washlink.STRING_PAY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Buy Using Wallet");
        stringLanguages.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.jalvator.Washlink.STRING_BUY_USING_BALANCE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Buy Using Coupon");
        stringLanguages.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.jalvator.Washlink.STRING_BUY_USING_COUPON", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Use Coupon & Balance");
        stringLanguages.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.jalvator.Washlink.STRING_BUY_USING_BALANCE_COUPON", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Use");
        stringLanguages.put("it", "Usa");
        localizedStrings.put("com.jalvator.Washlink.STRING_USE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Balance");
        stringLanguages.put("it", "Prepagato");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Coupon");
        stringLanguages.put("it", "Coupon");
        localizedStrings.put("com.jalvator.Washlink.STRING_COUPON", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Please be sure to enter a referral code in order to save it.");
        stringLanguages.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.jalvator.Washlink.STRING_REFERRAL_CODE_ERROR", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Congratulations!");
        stringLanguages.put("it", "Congratulazioni!");
        // Used by checkDisplayDownloadCreditPrompt as the title when no first name is stored.
        localizedStrings.put("com.jalvator.Washlink.STRING_CONGRATULATIONS", stringLanguages);

        // Ends with a comma and a space so that a name can be appended directly.
        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Congratulations, ");
        stringLanguages.put("it", "Congratulazioni, ");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONGRATULATIONS_COMMA", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Is This Email Correct?");
        stringLanguages.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.jalvator.Washlink.STRING_IS_THIS_EMAIL_CORRECT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "No");
        stringLanguages.put("it", "No");
        localizedStrings.put("com.jalvator.Washlink.STRING_NO", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Yes");
        stringLanguages.put("it", "Si");
        localizedStrings.put("com.jalvator.Washlink.STRING_YES", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Change Password");
        stringLanguages.put("it", "Cambia la Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_CHANGE_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Current Password");
        stringLanguages.put("it", "Password Attuale");
        localizedStrings.put("com.jalvator.Washlink.STRING_CURRENT_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "New Password");
        stringLanguages.put("it", "Nuova Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_NEW_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Confirm New Password");
        stringLanguages.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONFIRM_NEW_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Change Your Password");
        stringLanguages.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_CHANGE_YOUR_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Update Card");
        stringLanguages.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.jalvator.Washlink.STRING_UPDATE_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Add New Card Details");
        stringLanguages.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.jalvator.Washlink.STRING_ADD_NEW_CARD_DETAILS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "No Usage Yet");
        stringLanguages.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.jalvator.Washlink.STRING_NO_USAGE_YET", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Tap Here\nto Continue");
        stringLanguages.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.jalvator.Washlink.STRING_TAP_HERE_TO_CONTINUE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        stringLanguages.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        localizedStrings.put("com.jalvator.Washlink.STRING_CAMERA_PERMISSION_ERROR", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "No Internet Connection");
        stringLanguages.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.jalvator.Washlink.STRING_NO_INTERNET_CONNECTION_TITLE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        stringLanguages.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.jalvator.Washlink.STRING_NO_INTERNET_CONNECTION_MESSAGE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Here's a free credit on ");
        stringLanguages.put("it", "Ecco un credito gratuito per ");
        localizedStrings.put("com.jalvator.Washlink.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Error");
        stringLanguages.put("it", "Errore");
        localizedStrings.put("com.jalvator.Washlink.STRING_ERROR", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Referral Code");
        stringLanguages.put("it", "Codice Passaparola");
        localizedStrings.put("com.jalvator.Washlink.STRING_REFERRAL_CODE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Done");
        stringLanguages.put("it", "Fatto");
        localizedStrings.put("com.jalvator.Washlink.STRING_DONE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Cancel");
        stringLanguages.put("it", "Cancella");
        localizedStrings.put("com.jalvator.Washlink.STRING_CANCEL", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Save Card");
        stringLanguages.put("it", "Salva Carta");
        localizedStrings.put("com.jalvator.Washlink.STRING_SAVE_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Order Complete!");
        stringLanguages.put("it", "Ordine Completato!");
        localizedStrings.put("com.jalvator.Washlink.STRING_ORDER_COMPLETE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        stringLanguages.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.jalvator.Washlink.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Loading vehicles... please wait a second and try again.");
        stringLanguages.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.jalvator.Washlink.STRING_LOADING_VEHICLES_ERROR_MESSAGE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Is This Email Correct?");
        stringLanguages.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.jalvator.Washlink.STRING_IS_EMAIL_CORRECT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Current Stored Card");
        stringLanguages.put("it", "Carta Memorizzata");
        localizedStrings.put("com.jalvator.Washlink.STRING_CURRENT_STORED_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Sign Up or Sign Into Your Account");
        stringLanguages.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.jalvator.Washlink.STRING_SIGN_UP_OR_SIGN_IN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Check out this great new app I'm using");
        stringLanguages.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.jalvator.Washlink.STRING_SHARE_EMAIL_BODY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "How do you like this app so far");
        stringLanguages.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.jalvator.Washlink.STRING_RATE_APP_HOW_DO_YOU_LIKE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "It's OK");
        stringLanguages.put("it", "E' OK");
        localizedStrings.put("com.jalvator.Washlink.STRING_ITS_OK", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "It's Great!");
        stringLanguages.put("it", "E' GRANDE!");
        localizedStrings.put("com.jalvator.Washlink.STRING_ITS_GREAT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "We'd love to hear more");
        stringLanguages.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.jalvator.Washlink.STRING_RATE_LOVE_TO_HEAR_MORE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        stringLanguages.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.jalvator.Washlink.STRING_NEGATIVE_RATING_PROMPT_BODY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Not Now");
        stringLanguages.put("it", "Non Adesso");
        localizedStrings.put("com.jalvator.Washlink.STRING_NOT_NOW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Give Feedback");
        stringLanguages.put("it", "Scrivici");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIVE_FEEDBACK", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Excellent");
        stringLanguages.put("it", "Eccellente");
        localizedStrings.put("com.jalvator.Washlink.STRING_EXCELLENT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Give Rating");
        stringLanguages.put("it", "Scrivi Recensione");
        localizedStrings.put("com.jalvator.Washlink.STRING_GIVE_RATING", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        stringLanguages.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        localizedStrings.put("com.jalvator.Washlink.STRING_POSITIVE_RATING_PROMPT_BODY", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Cancellation Complete");
        stringLanguages.put("it", "Cancellazione Completata");
        localizedStrings.put("com.jalvator.Washlink.STRING_CANCELLATION_COMPLETE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Reset Your Password");
        stringLanguages.put("it", "Resetta la tua Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_RESET_YOUR_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        stringLanguages.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.jalvator.Washlink.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Email Address");
        stringLanguages.put("it", "Indirizzo Email");
        localizedStrings.put("com.jalvator.Washlink.STRING_EMAIL_ADDRESS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Confirm Email Address");
        stringLanguages.put("it", "Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONFIRM_EMAIL_ADDRESS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Password");
        stringLanguages.put("it", "Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Confirm Password");
        stringLanguages.put("it", "Conferma Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_CONFIRM_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Reset My Password");
        stringLanguages.put("it", "Resetta la Password");
        localizedStrings.put("com.jalvator.Washlink.STRING_RESET_MY_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Your Password is Reset");
        stringLanguages.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.jalvator.Washlink.STRING_YOUR_PASSWORD_IS_RESET", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Forgot Your Password?");
        stringLanguages.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.jalvator.Washlink.STRING_FORGOT_YOUR_PASSWORD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Sign In");
        stringLanguages.put("it", "Accedi");
        localizedStrings.put("com.jalvator.Washlink.STRING_SIGN_IN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Sign Up");
        stringLanguages.put("it", "Iscriviti");
        localizedStrings.put("com.jalvator.Washlink.STRING_SIGN_UP", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Create New Account");
        stringLanguages.put("it", "Crea Account");
        localizedStrings.put("com.jalvator.Washlink.STRING_JOIN_NOW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Your Membership Awaits");
        stringLanguages.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.jalvator.Washlink.STRING_YOUR_MEMBERSHIP_AWAITS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        stringLanguages.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Member Sign Up");
        stringLanguages.put("it", "Iscrizione Membro");
        localizedStrings.put("com.jalvator.Washlink.STRING_MEMBER_SIGN_UP", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        stringLanguages.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your login info below\nto access your member perks.");
        stringLanguages.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Start Washing Now");
        stringLanguages.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.jalvator.Washlink.STRING_START_WASHING_NOW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        stringLanguages.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Sign Up Now");
        stringLanguages.put("it", "Iscriviti Ora");
        localizedStrings.put("com.jalvator.Washlink.STRING_SIGN_UP_NOW", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your login info below\nto access your wash account.");
        stringLanguages.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Your eGift Account");
        stringLanguages.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.jalvator.Washlink.STRING_YOUR_EGIFT_ACCOUNT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        stringLanguages.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Account Sign Up");
        stringLanguages.put("it", "Registrazione dell'Account");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        stringLanguages.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your login info below\nto send a gift card now.");
        stringLanguages.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Your Bonus Awaits");
        stringLanguages.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.jalvator.Washlink.STRING_YOUR_BONUS_AWAITS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        stringLanguages.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        stringLanguages.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        stringLanguages.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your login info below\nto access your rewards.");
        stringLanguages.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Your Points Balance");
        stringLanguages.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.jalvator.Washlink.STRING_YOUR_POINTS_BALANCE", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        stringLanguages.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your login info below\nto access your reward points.");
        stringLanguages.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        stringLanguages.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Your Account");
        stringLanguages.put("it", "Il Tuo Account");
        localizedStrings.put("com.jalvator.Washlink.STRING_YOUR_ACCOUNT", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        stringLanguages.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your info below to\ncreate your account.");
        stringLanguages.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Just enter your login info below\nto access your account.");
        stringLanguages.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "First Name");
        stringLanguages.put("it", "Nome di Battesimo");
        localizedStrings.put("com.jalvator.Washlink.STRING_FIRST_NAME", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Sign Me Up");
        stringLanguages.put("it", "Iscrivimi");
        localizedStrings.put("com.jalvator.Washlink.STRING_SIGN_ME_UP", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "How to Redeem");
        stringLanguages.put("it", "Come Riscattare");
        localizedStrings.put("com.jalvator.Washlink.STRING_HOW_TO_REDEEM", stringLanguages);

        stringLanguages = new HashMap<>();
        stringLanguages.put("en", "Coupon Details");
        stringLanguages.put("it", "Dettagli del Coupon");
        // The last entry. Each new key should follow the same pattern and include both "en" and
        // "it", so a lookup in either language finds text.
        localizedStrings.put("com.jalvator.Washlink.STRING_COUPON_DETAILS", stringLanguages);
    }

    // Speak Text
    public void speakText(String text) {
        // The text is always logged. It is spoken only after the engine has initialised
        // successfully; earlier calls are dropped, not held back.
        Log.i("INFO", "Speak Text [" + text + "]");
        if (textToSpeechReady) {
            // QUEUE_ADD appends after any utterance already playing instead of interrupting it.
            // Passing null for the parameters uses the engine's defaults.
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    // Bitmap Cache
    public boolean bitmapCacheContainsImage(String imageUrl) {
        // Returns true only when the URL is non-empty, contains "http", and the cache holds a
        // bitmap for it. These are the same tests preloadImages applies before downloading. The
        // URL must be non-null.
        boolean bitmapCacheContains = false;
        // URLs that fail this test are never stored by preloadImages, so they always read as not
        // cached.
        if (!imageUrl.isEmpty() && imageUrl.indexOf("http") >= 0) {
            // The map never holds null values, so a non-null result means the bitmap is available.
            if (bitmapCache.get(imageUrl) != null) {
                bitmapCacheContains = true;
            }
        }
        // Logs the outcome for each URL checked.
        Log.i("INFO", "Bitmap Cache Contains [" + imageUrl + "] ... [" + bitmapCacheContains + "]");
        return bitmapCacheContains;
    }

    // Preload Images
    public void preloadImages() {
        // Starts a background download for each of eight style image URLs that is non-empty,
        // contains "http" and is not yet cached. It returns at once; bitmaps reach the cache
        // later. appContent must hold a "styles" object. The cache is checked at call time, so a
        // download still in progress is not yet counted as cached.
        Log.i("INFO", "Preload Images...");

        // Preload Puzzle Game Images
        String puzzleGameBackgroundImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        // Each URL is read with optString, so a missing setting becomes an empty string and is
        // skipped below.
        String puzzleGameTitleImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6RetinaImageUrl = getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");
        // The same three checks guard each URL: not empty, contains "http", and not yet in the
        // cache.
        if (!puzzleGameBackgroundImageUrl.isEmpty() && puzzleGameBackgroundImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGameBackgroundImageUrl) == null) {
                // Each image gets its own task, so a failure for one URL does not stop the others.
                new DownloadBitmapTask().execute(puzzleGameBackgroundImageUrl);
            }
        }
        if (!puzzleGameTitleImageUrl.isEmpty() && puzzleGameTitleImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGameTitleImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGameTitleImageUrl);
            }
        }
        if (!puzzleGamePiece1RetinaImageUrl.isEmpty() && puzzleGamePiece1RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece1RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece1RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece2RetinaImageUrl.isEmpty() && puzzleGamePiece2RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece2RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece2RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece3RetinaImageUrl.isEmpty() && puzzleGamePiece3RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece3RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece3RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece4RetinaImageUrl.isEmpty() && puzzleGamePiece4RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece4RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece4RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece5RetinaImageUrl.isEmpty() && puzzleGamePiece5RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece5RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece5RetinaImageUrl);
            }
        }
        if (!puzzleGamePiece6RetinaImageUrl.isEmpty() && puzzleGamePiece6RetinaImageUrl.indexOf("http") >= 0) {
            if (bitmapCache.get(puzzleGamePiece6RetinaImageUrl) == null) {
                new DownloadBitmapTask().execute(puzzleGamePiece6RetinaImageUrl);
            }
        }

    }

    /**
     * Downloads one image per task. It is an inner class so that onPostExecute can store the
     * result in the enclosing instance's cache. One instance runs once, since an AsyncTask cannot
     * be executed twice.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs these in that order, so
         * the URL logged and used as the key is the one downloaded.
         */
        private String imageUrl;

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first argument is used; preloadImages always passes exactly one URL.
            imageUrl = urls[0];
            Bitmap result = null;
            try {
                // new URL throws MalformedURLException for text it cannot parse, which the catch
                // below handles.
                URL url = new URL(imageUrl);
                // Opens the connection and reads the bytes on the background thread. decodeStream
                // returns null when the bytes are not a decodable image.
                result = BitmapFactory.decodeStream(url.openStream());
            } catch (Exception e) {
                // Any failure, whether a bad URL, a network error or a decode error, is logged
                // here and turned into a null result.
                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                result = null;
            }
            // Null means "nothing to cache".
            return result;
        }

        /**
         * Runs on the main thread after doInBackground has finished.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Logged even when the download failed, so the log alone does not show success.
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + imageUrl + "]");
            // A null result is not stored. The URL stays uncached, and a later preloadImages call
            // will try it again.
            if (bitmap != null) {
                // Keyed by the exact URL string, so lookups must use the identical string.
                bitmapCache.put(imageUrl, bitmap);
            }
        }

    }

    // Get App ID
    public String getAppId() {
        // Returns a fixed string, sent as the "appid" field by the web service methods above.
        return "YOUR_APP_ID";
    }

}
