/*
 * Shows a list of events taken from the app's shared content, and lets the user sign up for one
 * through a web service. When the view is created it loads a remote background image, blurring it
 * when styled to, and then builds the list rows. It also finishes any sign-up left pending from
 * before a login. A Register tap asks the user to confirm, then either posts the sign-up or, for a
 * user who is not logged in, saves the event id in shared preferences and moves to the account
 * screens. A broadcast receiver, live between onStart and onStop, rebuilds the list when fresh
 * content arrives tagged as an events refresh.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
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
import org.json.JSONException;
import org.json.JSONObject;

public class EventsFragment extends Fragment
{
    /**
     * Set in onViewCreated before refreshEventsList runs, because that method installs the adapter
     * on it.
     */
    ListView listView;
    /**
     * The same list instance is handed to each new adapter, so clearing it in refreshEventsList
     * also empties the adapter's backing data until it is refilled.
     */
    ArrayList<EventItem> events = new ArrayList<>();
    /**
     * Host context captured in onAttach and nulled in onDetach; the alert methods check it so that
     * late network callbacks after detach show nothing.
     */
    Context context;
    EventArrayAdapter eventArrayAdapter;
    /**
     * Holds the receiver created in onStart so that onStop can unregister the very same instance.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Kept as a field because the Picasso callback sets the background on it after the image load
     * finishes.
     */
    FrameLayout frameLayout;

    public EventsFragment()
    {
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside EventsFragment onAttach(Context)...");
        // Both attach overloads route here, so the field holds the host whichever overload the
        // platform calls.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside EventsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context thisContext)
    {
        context = thisContext;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i("INFO", "Inside EventsFragment onStart...");

        /*
            Register Broadcast Receiver with the Activity so that App Content updates
            trigger a refresh of the Events List.
        */
        IntentFilter intentFilter = new IntentFilter();
        // Only this content-received action reaches the receiver; the receiver also filters on a
        // source extra.
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // A new receiver is made on each start, and onStop always unregisters the one from the
        // most recent start.
        broadcastReceiver = new EventsFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.i("INFO", "Inside EventsFragment onStop...");
        // Pairs with the registration in onStart, so broadcasts are not delivered while the
        // fragment is stopped.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside EventsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside EventsFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_events, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside EventsFragment onViewCreated...");
        // Every setup step (title, back button, list and pending sign-up) sits inside this try, so
        // a missing "styles" object makes getJSONObject throw and skips all of them.
        try
        {
            // Load Background Image from WebService...
            String backgroundImageUrl =AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // An off-screen ImageView used only as a Picasso target; its drawable is copied to the
            // container background once loading succeeds.
            final ImageView backgroundImageView = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_events_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImageView, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Check if user wants to Blur Background Image...
                    String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The condition reduces to a value that is non-empty and not "Y", which keeps
                    // the image sharp; "Y", an empty value or a missing key (optString gives "")
                    // goes to the blur branch.
                    if (blurBackgroundImage.isEmpty() == false && (blurBackgroundImage.isEmpty() == true || blurBackgroundImage.equals("Y") == false))
                    {
                        frameLayout.setBackground(backgroundImageView.getDrawable());
                    }
                    else
                    {
                        try
                        {
                            // Scale Down the Background Image...
                            Bitmap bitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();
                            // Shrinking to a quarter of each side before blurring gives the blur a
                            // sixteenth of the pixels; for example, 1000x800 becomes 250x200.
                            int smallerW = (int) ( ((double) bitmap.getWidth()) * 0.25d);
                            int smallerH = (int) ( ((double) bitmap.getHeight()) * 0.25d);
                            Bitmap smaller = Bitmap.createScaledBitmap(bitmap, smallerW, smallerH, false);

                            // Do the Blur Magic...
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(smaller);

                            // Now Scale Back Up the Background Image back to original size, stretching the Image...
                            // This bitmap will be used as the Background for the View...
                            int largerW = (int) ( ((double) blurredBitmap.getWidth()) * 4.0d);
                            // Scaling back by four restores the size, less truncation: 250x200
                            // returns to 1000x800, but a 1001-pixel width gives 250 and then 1000.
                            int largerH = (int) ( ((double) blurredBitmap.getHeight()) * 4.0d);
                            // The false filter flag skips bilinear filtering, so the upscale is a
                            // plain pixel stretch of the blurred image.
                            Bitmap larger = Bitmap.createScaledBitmap(blurredBitmap, largerW, largerH, false);

                            backgroundImageView.setImageBitmap(larger);
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                        catch (OutOfMemoryError outOfMemoryError)
                        {
                            // If memory runs out while scaling or blurring, the unblurred drawable
                            // still held by the ImageView is used as the background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                    }
                }

                @Override
                public void onError()
                {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set Top Toolbar Title...
            TextView textView = (TextView) view.findViewById(R.id.top_toolbar_events_title);
            // The caller must supply MENU_ITEM_TITLE in the fragment arguments; getArguments() is
            // assumed to be non-null.
            textView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Set Back Button ClickListener (if Fragment was displayed using the Tab header buttons,
            // the button will not be shown and exist in the Top Toolbar)...
            ImageView button = (ImageView) view.findViewById(R.id.img_events_back_button);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // A missing INCLUDE_BACK_BUTTON argument reads as false, so the button is hidden by
            // default.
            int backButtonVisibility = (getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true) ? View.VISIBLE : View.GONE;
            button.setVisibility(backButtonVisibility);

            // Display Events List...
            listView = (ListView) view.findViewById(R.id.listview_events);
            // Needs listView set first and reads the "events" array from the shared app content.
            refreshEventsList();

            // Check for Auto Login, if so, check if Event Registration pending...
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String eventId = sharedPreferences.getString("com.jalvator.Washlink.KEY_PENDING_REGISTRATION_EVENT_ID", "");
            boolean autoLoginSuccessful = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
            // A sign-up saved by registerForEventVerification before the user went to log in is
            // completed here once the logged-in flag is true.
            if (autoLoginSuccessful == true && eventId.isEmpty() == false)
            {
                // Complete the Registration for this Event...
                registerForEvent(eventId);

                // Reset Registering Event Id...
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Clearing the pending id after starting the sign-up stops it from being sent
                // again the next time this view is created.
                editor.putString("com.jalvator.Washlink.KEY_PENDING_REGISTRATION_EVENT_ID", "");
                // commit writes synchronously, so the cleared value is stored before anything
                // reads these preferences again.
                editor.commit();
            }
        }
        catch (JSONException e)
        {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside EventsFragment onDetach...");
        super.onDetach();

        // Release the reference to the Context...
        context = null;
    }

    /**
     * Gatekeeper for a Register confirmation: logged-in users are signed up at once, while others
     * have the event id saved and are sent to the account screens. After login, onViewCreated
     * completes the saved sign-up the next time this fragment's view is created.
     */
    private void registerForEventVerification(String eventId)
    {
        Log.i("INFO", "Register for Event Verification... Event ID [" + eventId + "]");

        // If user is logged in, register them for the Event...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userHasBeenLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
        if (userHasBeenLoggedIn == true)
        {
            registerForEvent(eventId);
        }
        else
        {
            // Save pending Event Id to register for...
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("com.jalvator.Washlink.KEY_PENDING_REGISTRATION_EVENT_ID", eventId);
            editor.commit();

            // Get Fragment Id and Title that was used to display Registered Menu Item Fragment...
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // User is not logged in, if they are not... have them Sign In or Sign Up...
            HashMap<String, String> argumentHashMap = new HashMap<>();
            argumentHashMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            argumentHashMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The boolean is sent as "Y" or "N" because the argument map holds only strings.
            argumentHashMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton == true ? "Y" : "N");
            argumentHashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Event Registration");
            argumentHashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Signing up for our events is simple\nusing our app, and we will also send\nyou a reminder the day before.");
            argumentHashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Event Sign Up");
            argumentHashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\ncan add you to the attendee list.");
            argumentHashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto register for events.");

            // Now display Registration Verification Screen...
            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, argumentHashMap);
        }
    }

    /**
     * Sends the sign-up for one event as a JSON body to the events web service, using the stored
     * email address and location id. Missing preferences are sent as empty strings. The result is
     * delivered later on Volley's listeners, and this method returns as soon as the request is
     * queued.
     */
    public void registerForEvent(String eventId)
    {
        Log.i("INFO", "Register for Event... Event ID [" + eventId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // Create Post Parameter Hash Map to be used to invoke web service...
        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", emailAddress);
        postParams.put("eventid", eventId);
        postParams.put("locationid", locationId);

        Response.Listener<JSONObject> registerForEventResponseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject)
            {
                Log.i("INFO", "Web Service Response (Register for Event) = [" + jsonObject.toString() +"]");

                try
                {
                    // The service reports failure in-band through an "error" boolean with an
                    // "errorMessage", as well as through HTTP errors that go to the error
                    // listener.
                    boolean error = jsonObject.getBoolean("error");
                    if (error == true)
                    {
                        String errorMessage = jsonObject.getString("errorMessage");
                        displayEventRegistrationErrorAlert("Error", errorMessage);
                    }
                    else
                    {
                        // The activity can be gone by the time the response arrives, so the
                        // content reload is requested only while the fragment is attached.
                        if (getActivity() != null)
                        {
                            ((TabsActivity)getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_EVENTS_REFRESH");
                        }
                        // Shown whether or not the activity is attached; the context check inside
                        // makes it do nothing after detach.
                        displayEventRegistrationSuccessAlert();
                    }
                }
                catch (JSONException je)
                {
                    // A malformed body (for example, one with no "error" key) falls back to the
                    // generic message.
                    Log.i("INFO", "Error Parsing JSON (Register for Event)... Message [" + je.getMessage() + "]");
                    displayEventRegistrationErrorAlert("Oops!", "An error occurred while trying to register you for this event, please try again or contact our support team.");
                }
            }
        };

        Response.ErrorListener registerForEventErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Log.i("INFO", "Error in Web Service Response (Register for Event)... Error Message [" + volleyError.getMessage() + "]");
                displayEventRegistrationErrorAlert("Oops!", "An error occurred while trying to register you for this event, please try again or contact our support team.");
            }
        };

        // Invoke WebService...
        String url = "https://api.events.example/ws/mobile/" + "registerevent.php";
        // Volley sends a request with a non-null JSON body as a POST, with the parameter map
        // serialised as a JSON object.
        JsonObjectRequest webServiceJsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams) , registerForEventResponseListener, registerForEventErrorListener);
        // Turns off Volley's response cache, so a repeated sign-up always reaches the server.
        webServiceJsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(webServiceJsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    private void displayEventRegistrationErrorAlert(String alertTitle, String alertMessage)
    {
        Log.i("INFO", "Display Event Registration Error Alert... Title [" + alertTitle + "], Message [" + alertMessage + "]");

        // Network callbacks can run after onDetach has nulled the context; returning here avoids
        // building a dialog without a host.
        if (context == null)
        {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(alertTitle);
        alertDialog.setMessage(alertMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void displayEventRegistrationSuccessAlert()
    {
        Log.i("INFO", "Display Event Registration Success Alert...");

        // The same guard as the error alert: a response that arrives after detach is only logged.
        if (context == null)
        {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle("Registration Successful");
        alertDialog.setMessage("Thank you for signing up! You've been added to the attendee list, and we look forward to seeing you there!");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Rebuilds the list from scratch: the shared list is emptied and refilled from the current app
     * content, and then a new adapter wraps it. Each field is read with optString, so absent keys
     * become empty strings rather than throwing. Because the list is read again from AppManager,
     * calling this after new content arrives shows that content.
     */
    private void refreshEventsList()
    {
        Log.i("INFO", "Refresh Events List...");

        events.clear();

        JSONArray jsonArray = AppManager.getInstance().appContent.optJSONArray("events");
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // Row order follows the order of the JSON array, and every field is kept as the raw
            // string, including the "registered" flag and the epoch start time.
            EventItem eventItem = new EventItem(jsonObject.optString("id"), jsonObject.optString("title"), jsonObject.optString("description"), jsonObject.optString("imageUrl"), jsonObject.optString("startDateTimeUTC"), jsonObject.optString("registered"));
            events.add(eventItem);
        }
        // Uses the attached context; the fragment must be attached when this runs.
        eventArrayAdapter = new EventArrayAdapter(context, R.layout.list_row_event_item, events);
        listView.setAdapter(eventArrayAdapter);
        eventArrayAdapter.notifyDataSetChanged();
    }

    /*
        Broadcast Receiver Implementation Class for this Fragment... Allows received Broadcasts
        to trigger actions within the Fragment. It is registered in the onStart() function
        of this Fragment.
    */
    public class EventsFragmentReceiver extends BroadcastReceiver
    {
        private EventsFragment fragment = null;

        public EventsFragmentReceiver(EventsFragment eventsFragment)
        {
            fragment = eventsFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Runs on the main thread and reaches the fragment through the reference passed in,
            // rather than through the outer instance.
            Log.i("", "EventsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            /*
                com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED
                    SOURCE (to indicate the source of the broadcast received):
                    --> com.jalvator.Washlink.SOURCE_EVENTS_REFRESH
            */
            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED") == true)
            {
                String source = intent.getStringExtra("com.jalvator.Washlink.SOURCE");
                // The constant is written first, so a missing source extra (null) simply fails the
                // match instead of throwing.
                if ("com.jalvator.Washlink.SOURCE_EVENTS_REFRESH".equals(source))
                {
                    // Other sources of the same action are ignored, so only content reloads tagged
                    // as events refreshes rebuild the list.
                    fragment.refreshEventsList();
                }
            }
        }
    }

    /**
     * Turns each EventItem into a row: title, an optional rounded image, an optional description,
     * a formatted start time and a Register button whose state depends on the registered flag. As
     * an inner class it calls registerForEventVerification on the fragment directly.
     */
    public class EventArrayAdapter extends ArrayAdapter<EventItem>
    {
        private final Context context;
        private final int resourceId;
        private final List<EventItem> values;

        public EventArrayAdapter(Context context, int resourceId, List<EventItem> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on each call and convertView is not reused, so every listener
            // below is attached to a fresh view.
            final View rowView = inflater.inflate(resourceId, group, false);

            final EventItem item = values.get(position);
            final String id = item.getId();
            final String title = item.getTitle();
            // The literal text "null" is treated as absent, since a JSON null read with optString
            // can arrive as that text; absent descriptions and images are hidden.
            final String description = item.getDescription() != null && "null".equals(item.getDescription()) == false ? item.getDescription() : null;
            final String imageUrl = item.getImageUrl() != null && "null".equals(item.getImageUrl()) == false ? item.getImageUrl() : null;
            final String startDateTimeUTC = item.getStartDateTimeUTC();
            final String registered = item.getRegistered();

            TextView titleTextView = (TextView) rowView.findViewById(R.id.text_event_title);
            titleTextView.setText(title);

            final ImageView eventImageIcon = (ImageView)rowView.findViewById(R.id.img_event_icon);
            if (imageUrl != null)
            {
                eventImageIcon.setVisibility(View.VISIBLE);
                eventImageIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Use Picasso to Download and Cache Image...
                Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();
                Picasso.with(context).load(imageUrl).transform(transformation).into(eventImageIcon);
            }
            else
            {
                eventImageIcon.setVisibility(View.GONE);
            }

            TextView descriptionTextView = (TextView) rowView.findViewById(R.id.text_event_description);
            if (description != null)
            {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(description);
            }
            else
            {
                descriptionTextView.setVisibility(View.GONE);
            }

            TextView startDateTimeTextView = (TextView) rowView.findViewById(R.id.text_event_start_date_time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM yyyy 'at' h:mm a");
            // The stored value must be epoch milliseconds; a non-numeric or empty string makes
            // Long.valueOf throw NumberFormatException. The date is shown in the device's default
            // zone and locale, so "0" shows as "1 January 1970 at 12:00 AM" on a UTC device.
            String startDateTimeFormattedDisplay = simpleDateFormat.format(new Date(Long.valueOf(startDateTimeUTC)));
            startDateTimeTextView.setText("Starts on " + startDateTimeFormattedDisplay);

            Button button = (Button) rowView.findViewById(R.id.button_event_register);
            // Only the exact string "Y" counts as registered; such a row gets a disabled button
            // and no click listener.
            if ("Y".equals(registered) == true)
            {
                button.setText("You've Registered!");
                button.setEnabled(false);
                button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_event_register_complete));
            }
            else
            {
                button.setText("Register");
                button.setEnabled(true);
                button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_event_register));

                button.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed REGISTER!");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setTitle("Please Confirm");
                        alertDialog.setMessage("Would you like to register for this event?");
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                // Captures this row's event id, so the confirmation always signs
                                // up for the event that was tapped.
                                registerForEventVerification(id);
                            }
                        });
                        alertDialog.show();
                    }
                });
            }

            // Set Event Image View Layout Parameters after it has been Measured...
            ViewTreeObserver viewTreeObserver = rowView.getViewTreeObserver();
            // The row has no width until it is laid out, so the image size is set in a one-shot
            // global layout callback.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (eventImageIcon.getVisibility() == View.VISIBLE)
                    {
                        // The image is made a square a quarter of the row's width; for example, a
                        // 1080-pixel row gives a 270x270 image.
                        int newWidth = (int) (rowView.getWidth() * 0.25d);
                        Log.i("INFO", "Setting Image Dimensions... Width [" + newWidth  + "], Height [" + newWidth + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        eventImageIcon.getLayoutParams().width = newWidth;
                        eventImageIcon.getLayoutParams().height = newWidth;
                    }
                    // Removing the listener after its first call keeps later layout passes from
                    // resizing the image again.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

    /**
     * Plain holder for one event's fields, kept as the raw strings read from the content JSON,
     * including the "Y" registered flag and the start time in epoch milliseconds.
     */
    public class EventItem
    {
        private String id;
        private String title;
        private String description;
        private String imageUrl;
        private String startDateTimeUTC;
        private String registered;

        public EventItem(String id, String title, String description, String imageUrl, String startDateTimeUTC, String registered)
        {
            this.id = id;
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.startDateTimeUTC = startDateTimeUTC;
            this.registered = registered;
        }

        public String getId()
        {
            return id;
        }

        public String getTitle()
        {
            return title;
        }

        public String getDescription()
        {
            return description;
        }

        public String getImageUrl()
        {
            return imageUrl;
        }

        public String getStartDateTimeUTC()
        {
            return startDateTimeUTC;
        }

        public String getRegistered()
        {
            return registered;
        }
    }
}
