/*
 * Shows a list of car wash fleet programs for one location and service, and routes the user's
 * choice to the screen that activates that program. When the view is created, it loads the themed
 * background and logo, reads the location and service from the fragment arguments, and requests
 * the programs with Volley. The response array is kept in a field and filtered into the programs
 * list by the user's restriction flag. A nested adapter builds each row's colors and click
 * handler. Tapping a row adds the program's details to the shared parameters map and passes that
 * map to the next fragment through TabsActivity.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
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

/**
 * The views and the programs list are fields because the Volley callbacks and
 * refreshCarWashPrograms run after onViewCreated returns and need to reach the same widgets.
 */
public class CarWashFleetSelectProgramFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach. Code that uses it after detach has
     * to fall back to another context, as refreshCarWashPrograms and the adapter do.
     */
    Context context;
    ListView listView;
    TextView infoMessage, restrictionsMessage;
    FrameLayout frameLayout;
    /**
     * Holds the raw response from the last successful fetch. It stays null until onResponse runs,
     * so refreshCarWashPrograms must only be called after that.
     */
    JSONArray jsonCarWashPrograms;

    /**
     * The same list instance is handed to the adapter. It is cleared and refilled in place rather
     * than replaced.
     */
    ArrayList<CarWashFleetProgramItem> programs = new ArrayList<>();

    /**
     * Newer platform entry point. Both overloads funnel into onAttachToContext, so the stored
     * context is the same whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context)
    {
        // Always call the superclass method.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older Activity-based entry point, kept so that context is also stored on platforms that only
     * call this overload.
     */
    @Override
    @SuppressWarnings( "deprecation" )
    public void onAttach(Activity activity)
    {
        // Always call the superclass method.
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place that records the attach context used later for Picasso, animations and the
     * adapter.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Always call the superclass method.
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onCreateView...");

        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_car_wash_fleet_select_program, container, false);

        return view;
    }

    /**
     * Does all of the screen setup. A JSONException from a missing "styles" or "carwashfleet"
     * object jumps to the catch at the end, which skips everything after that point, including the
     * program fetch.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onViewCreated...");

        try {

            String carWashLogoImageUrl = "";
            String backgroundImageUrl = "";

            // optString with a null fallback means a missing key gives null, not an empty string.
            backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // An off-screen ImageView that Picasso decodes into. It is never added to the layout;
            // only its drawable is copied to the container background.
            ImageView imageViewBackground = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_select_program_container);

            // A final copy is needed so the anonymous Callback can log the URL.
            final String backgroundImageUrlFinal = backgroundImageUrl;

            // Asynchronous: onSuccess runs later on the main thread. The rest of onViewCreated
            // continues immediately, so the background may appear after the list starts loading.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imageViewBackground, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrlFinal + "]");

                    // optString without a fallback returns "" when the key is absent, so a missing
                    // setting reads as empty.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blurs when the setting is empty or exactly "Y". Any other value, such as
                    // "N", uses the image as loaded. The second clause adds nothing to a plain
                    // equals("Y") test, but the empty case is what makes blur the default.
                    if (viewBackgroundImageBlur.isEmpty() == true || (viewBackgroundImageBlur.isEmpty() == false && viewBackgroundImageBlur.equals("Y") == true)) {

                        try {

                            // The cast relies on Picasso having set a BitmapDrawable on the view.
                            BitmapDrawable drawable = (BitmapDrawable) imageViewBackground.getDrawable();
                            Bitmap bitmap = drawable.getBitmap();

                            // Scale the bitmap down before blurring
                            float scaleWidth = 0.25f, scaleHeight = 0.25f;
                            int bitmapWidth = bitmap.getWidth();
                            // Downscaling to a quarter first makes the blur cheaper. For example,
                            // 1080x1920 becomes 270x480 and is scaled back to 1080x1920. With a
                            // width of 1081 the cast truncates 270.25 to 270, and scaling back
                            // gives 1080, so up to three pixels per side can be lost.
                            int scaledBitMapWidth = (int) (bitmapWidth * scaleWidth);
                            int bitmapHeight = bitmap.getHeight();
                            int scaledBitMapHeight = (int) (bitmapHeight * scaleHeight);
                            bitmap = Bitmap.createScaledBitmap(bitmap, scaledBitMapWidth, scaledBitMapHeight, false);

                            // Blur the bitmap
                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            // Scale back up
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * (1 / scaleWidth)), (int) (bitmap.getHeight() * (1 / scaleHeight)), false);

                            // Storing the result back in the off-screen view lets the next line
                            // and the OutOfMemoryError handler read the same drawable.
                            imageViewBackground.setImageBitmap(bitmap);

                            frameLayout.setBackground(imageViewBackground.getDrawable());

                        } catch (OutOfMemoryError e) {

                            // If memory runs out during scaling or blurring, the view still holds
                            // the unblurred image, so the unblurred background is used instead of
                            // none.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            frameLayout.setBackground(imageViewBackground.getDrawable());
                        }

                    } else {

                        frameLayout.setBackground(imageViewBackground.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On failure no background is set, and the container keeps whatever its layout
                    // defines.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Unlike the background URL, a missing logo key gives "", which the check below skips.
            carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("carWashLogoImageUrl");

            ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);

            // Picasso is only called when there is a non-blank URL, so the logo view keeps its
            // layout image otherwise.
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(carWashLogoImageUrl).into(imageView);
            }

            // The caller must supply this map under BUNDLE_PARAMETERS_MAP. The location name and
            // selected service id are read from it here, and the row click handler later adds the
            // chosen program to it.
            HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            String locationName = (String)parametersMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");

            TextView locationNameView = (TextView) view.findViewById(R.id.text_car_wash_fleet_location_name);
            locationNameView.setText(locationName);

            // These three views must be looked up before getCarWashProgramsFleet runs, because it
            // sets their visibility and text straight away.
            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_fleet_select_program_info_message);

            restrictionsMessage = (TextView) view.findViewById(R.id.text_car_wash_fleet_select_program_restrictions_message);

            listView = (ListView) view.findViewById(R.id.listview_car_wash_fleet_programs);

            String selectedServiceId = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID");

            // Starts the network request. The list is filled later, from the Volley response
            // callback.
            getCarWashProgramsFleet(selectedServiceId);

            TextView membershipQuestionView = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_question);

            // The color is applied only when the value contains "rgb" and is converted by
            // AppManager.getColorWithRGB. Any other format is ignored and the layout colors stay.
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            if (carWashMembershipTextColor.isEmpty() == false) {

                if (carWashMembershipTextColor.indexOf("rgb") >= 0) {

                    int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                    membershipQuestionView.setTextColor(color);

                    locationNameView.setTextColor(color);

                    restrictionsMessage.setTextColor(color);
                }
            }

            // Load the Animations
            Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // Each Animation object is shared by the views it starts on. The left slide is used
            // for both the location name and the question text, so they move together.
            Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Looks up the same list view as the field again, for local use in starting the
            // animation.
            ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_fleet_programs);

            imageView.startAnimation(animationSlideInTopFadeIn);
            locationNameView.startAnimation(animationSlideInLeftFadeIn);
            membershipQuestionView.startAnimation(animationSlideInLeftFadeIn);
            listView.startAnimation(animationSlideInBottomFadeIn);

        }
        catch (JSONException e) {

            // Only logs. The screen stays in whatever partial state was reached before the
            // exception.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        // The field is cleared after the superclass call. Any Volley response that arrives later
        // builds its adapter with the AppManager fallback instead of this context.
        Log.i("INFO", "Inside CarWashFleetSelectProgramFragment onDetach...");

        super.onDetach();

        // Set the following to null to prevent memory leaks.

        this.context = null;
    }

    /**
     * Rebuilds the list from jsonCarWashPrograms and sets the empty, error and restriction
     * messages. It is called only from the fetch success callback, after that callback has made
     * the list visible. The empty case below therefore overrides that visibility.
     */
    private void refreshCarWashPrograms()
    {
        Log.i("INFO", "Refresh Car Wash Programs...");

        HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Anything other than "Y", including a missing entry, means the user is unrestricted and
        // sees every program.
        String userHasRestrictions = (String)parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_FLEET_HAS_RESTRICTIONS");

        try {

            // Clearing first keeps repeated responses from stacking duplicate rows in the shared
            // list.
            programs.clear();

            // getJSONObject throws if an element is not an object. That aborts the whole list and
            // shows the error text, rather than skipping the one entry.
            for (int i = 0; i < jsonCarWashPrograms.length(); i++) {

                JSONObject jsonProgram = jsonCarWashPrograms.getJSONObject(i);

                String programId = jsonProgram.optString("programId");
                String programName = jsonProgram.optString("programName");
                String programDescription = jsonProgram.optString("programDescription");
                String checkRestrictions = jsonProgram.optString("checkRestrictions");
                String allowRestrictions = jsonProgram.optString("allowRestrictions");
                String price = jsonProgram.optString("price");
                String perMinute = jsonProgram.optString("perMinute");
                String preAuthorizationAmount = jsonProgram.optString("preAuthorizationAmount");
                String activationMethod = jsonProgram.optString("activationMethod");
                String nayaxMachineId = jsonProgram.optString("nayaxMachineId");
                String backgroundColor = jsonProgram.optString("backgroundColor");
                String textColor = jsonProgram.optString("textColor");
                String gradientTopColor = jsonProgram.optString("gradientTopColor");
                String gradientBottomColor = jsonProgram.optString("gradientBottomColor");
                String timeCharge = jsonProgram.optString("timeCharge");
                String posType = jsonProgram.optString("posType");
                String barcodeType = jsonProgram.optString("barcodeType");
                String barcodePercentWidth = jsonProgram.optString("barcodePercentWidth");

                // Restricted users only get programs whose allowRestrictions is exactly "Y". For
                // example, with 5 programs of which 2 are marked "Y", the list shows 2.
                if (userHasRestrictions == null || userHasRestrictions.equals("Y") == false) {

                    programs.add(new CarWashFleetProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, perMinute, preAuthorizationAmount, activationMethod, nayaxMachineId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, timeCharge, posType, barcodeType, barcodePercentWidth));

                } else {

                    if (allowRestrictions.equals("Y") == true) {

                        programs.add(new CarWashFleetProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, price, perMinute, preAuthorizationAmount, activationMethod, nayaxMachineId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, timeCharge, posType, barcodeType, barcodePercentWidth));
                    }
                }
            }

            // A new adapter is created on every refresh, even though it wraps the same programs
            // list.
            CarWashFleetProgramItemArrayAdapter arrayAdapter;

            // Create the Array Adapter that will populate the ListView.
            arrayAdapter = new CarWashFleetProgramItemArrayAdapter(context != null ? context : AppManager.getInstance(), R.layout.list_row_car_wash_fleet_program_item, programs);

            // Set the above ArrayAdapter as the adapter for the ListView.
            listView.setAdapter(arrayAdapter);

            // If there are no programs that apply
            if (programs.isEmpty() == true)
            {
                // Replaces the list with a text message. The list was set visible by onResponse
                // just before this method ran.
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Programs Available");
            }

            // The restrictions note appears only when the restriction filter actually removed
            // something. With 5 programs and 2 shown, 5 != 2 makes it visible. If all 5 allow
            // restrictions, it stays hidden.
            int visibility = View.GONE;

            if (userHasRestrictions != null && userHasRestrictions.equals("Y") == true && jsonCarWashPrograms.length() != programs.size()) {

                visibility = View.VISIBLE;
            }

            restrictionsMessage.setVisibility(visibility);
        }
        catch (JSONException e) {

            // A malformed entry hides the list and shows the error text instead of a partial list.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Programs");
        }
    }

    /*
     * private void getCarWashProgramsFleet(String selectedServiceId)
     *
     * Description: Gets the Car Wash Fleet Programs.
     *
     */
    private void getCarWashProgramsFleet(String selectedServiceId)
    {
        // Issues a single GET for the fleet programs and puts the screen into a loading state. The
        // listeners then switch it to the list or an error text.
        Log.i("INFO", "Get Car Wash Programs Fleet... Selected Service ID [" + selectedServiceId + "]");

        // Loading state: only the info message shows until a response arrives.
        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        String appId = AppManager.getInstance().getAppId();

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Falls back to "" when no location has been stored, so the request is sent with an empty
        // locationid.
        String locationId = prefs.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // The fleet account comes from the app content, not from the arguments.
        String fleetAccountId = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("fleetAccountId");

        // The query values are appended as they are, without URL encoding.
        String url = "https://www.service-host.example/ws/mobile/getcarwashprogramsfleet.php?appid=" + appId + "&locationid=" + locationId + "&serviceid=" + selectedServiceId + "&fleetaccountid=" + fleetAccountId;

        // Create the listener for the HTTP call.
        Response.Listener<JSONArray> jsonArrayListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray jsonArray)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Programs Fleet) = [" + jsonArray.toString() + "]");

                // Stored before refreshCarWashPrograms runs, because that method reads this field
                // rather than taking the array as an argument.
                jsonCarWashPrograms = jsonArray;

                // Shows the list before refreshing. refreshCarWashPrograms can then hide it again
                // if nothing applies.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashPrograms();
            }
        };

        // Create Error Listener.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs Fleet)... Error Message [" + error.getMessage() + "]");

                // Only the text changes. The list stays hidden and the info message stays visible
                // from the loading state, so the error replaces "Loading...".
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        // Create JsonArrayRequest instance for Volley library/framework.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, jsonArrayListener, errorListener) {

            // Volley calls this when it sends the request. The token is therefore read from
            // AppManager at send time, not when the request is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Setup request headers.

                Map<String, String> headers = new HashMap<>();

                // Add access token
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }

        };

        // Disables Volley's response cache, so each call goes to the network and never shows an
        // older program list.
        jsonArrayRequest.setShouldCache(false);

        // Define retry policy with no retries.
        int initialTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // A retry count of -1 makes the first failure final, so the error listener runs without
        // any retry. The timeout is Volley's default.
        int totalRetries = -1;
        float backoffMultiplier = 1.0f;
        // Volley reads this policy when a request times out or fails, before deciding whether to
        // call the error listener.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(initialTimeout, totalRetries, backoffMultiplier);
        jsonArrayRequest.setRetryPolicy(retryPolicy);

        // Add request to request queue.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * An inner, non-static class, so it can reach the fragment's getActivity and getArguments.
     * Each row is built fresh and styled from its program's color fields, and clicking it hands
     * the program on to the next screen.
     */
    public class CarWashFleetProgramItemArrayAdapter extends ArrayAdapter<CarWashFleetProgramItem>
    {
        /**
         * The same list object as the fragment's programs field, indexed by position in getView.
         */
        private final List<CarWashFleetProgramItem> values;
        private final int resourceId;
        private final Context context;

        public CarWashFleetProgramItemArrayAdapter(Context context, int resource, List<CarWashFleetProgramItem> values) {

            super(context, resource, values);
            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        /*
         * we are overriding the getView method here - this is what defines how each
         * list item will look.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            // Picks a context for inflating: the adapter's own, else the fragment's activity, else
            // the AppManager instance. That keeps inflation working even when the fragment has
            // detached.
            Context tContext = context;

            if (tContext == null) {

                if (getActivity() == null) {

                    tContext = AppManager.getInstance();

                } else {

                    tContext = getActivity();
                }
            }

            // A new row layout is always inflated
            LayoutInflater inflater = (LayoutInflater) tContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);

            // Now we can fill the layout with the right values
            final CarWashFleetProgramItem item = values.get(position);

            // Final copies let the click listener below capture the values for this row's program.
            final String sProgramId = item.getProgramId();
            final String sProgramName = item.getProgramName();
            final String sProgramDescription = item.getProgramDescription();
            final String sCheckRestrictions = item.getCheckRestrictions();
            final String sAllowRestrictions = item.getAllowRestrictions();
            final String sPrice = item.getPrice();
            final String sPerMinute = item.getPerMinute();
            final String sPreAuthorizationAmount = item.getPreAuthorizationAmount();
            final String sActivationMethod = item.getActivationMethod();
            final String sNayaxMachineId = item.getNayaxMachineId();
            final String sBackgroundColor = item.getBackgroundColor();
            final String sTextColor = item.getTextColor();
            final String sGradientTopColor = item.getGradientTopColor();
            final String sGradientBottomColor = item.getGradientBottomColor();
            final String sTimeCharge = item.getTimeCharge();
            final String sPosType = item.getPosType();
            final String sBarcodeType = item.getBarcodeType();
            final String sBarcodePercentWidth = item.getBarcodePercentWidth();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Check Restrictions [" + sCheckRestrictions + "], Allow Restrictions [" + sAllowRestrictions + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            // White is the default. A text color replaces it only when it is set, is not the
            // literal "null" (what optString yields for a JSON null) and contains "rgb".
            int color = Color.WHITE;

            if (sTextColor != null && "null".equals(sTextColor) == false && !sTextColor.isEmpty()) {

                if (sTextColor.indexOf("rgb") >= 0) {

                    color = AppManager.getInstance().getColorWithRGB(sTextColor);
                }
            }

            TextView programNameView = (TextView) convertView.findViewById(R.id.text_car_wash_program_name);
            programNameView.setText(sProgramName);

            programNameView.setTextColor(color);

            TextView programDescriptionView = (TextView) convertView.findViewById(R.id.text_car_wash_program_description);
            programDescriptionView.setText(sProgramDescription);

            programDescriptionView.setTextColor(color);

            // The app-wide button color is read here for each row. It is used only when the
            // program has neither a usable gradient nor a background color.
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Set the background for the list item.

            boolean hasLinearGradientColors = false;

            // A gradient requires both the top and bottom colors to pass the same set, not "null",
            // contains "rgb" test.
            if (sGradientTopColor != null && "null".equals(sGradientTopColor) == false && !sGradientTopColor.isEmpty()) {

                if (sGradientTopColor.indexOf("rgb") >= 0) {

                    hasLinearGradientColors = true;
                }
            }

            // Example: a top color "rgb(...)" with an empty bottom color leaves
            // hasGradientBottomColor false. The gradient is then dropped and the background color
            // is tried next.
            boolean hasGradientBottomColor = false;

            if (sGradientBottomColor != null && "null".equals(sGradientBottomColor) == false && !sGradientBottomColor.isEmpty()) {

                if (sGradientBottomColor.indexOf("rgb") >= 0) {

                    hasGradientBottomColor = true;
                }
            }

            // A gradient needs both a top and a bottom color
            hasLinearGradientColors = hasLinearGradientColors && hasGradientBottomColor;

            // Background precedence is gradient, then the program's background color, then the
            // style button color, then the bundled drawable. Each custom variant is a rectangle
            // with 8dp corners.
            Drawable backgroundDrawable = null;

            // The top-to-bottom gradient uses colors[0] at the top and colors[1] at the bottom.
            if (hasLinearGradientColors) {

                int colors[] = new int[2];
                colors[0] = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
                colors[1] = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);

                backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                ((GradientDrawable) backgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // Set the radius in pixel!

                ((GradientDrawable) backgroundDrawable).setShape(GradientDrawable.RECTANGLE);

            } else {

                // A background color that is set but lacks "rgb" falls through to the same
                // button-color chain as an unset one, so both branches below behave alike.
                if (sBackgroundColor != null && "null".equals(sBackgroundColor) == false && !sBackgroundColor.isEmpty()) {

                    if (sBackgroundColor.indexOf("rgb") >= 0) {

                        int backgroundColor = AppManager.getInstance().getColorWithRGB(sBackgroundColor);

                        backgroundDrawable = new GradientDrawable();

                        ((GradientDrawable) backgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // Set the radius in pixel!

                        ((GradientDrawable) backgroundDrawable).setShape(GradientDrawable.RECTANGLE);

                        ((GradientDrawable) backgroundDrawable).setColor(backgroundColor);

                    } else {
                        // The style button color is only used when it contains "rgb". A value in
                        // any other format, or none, gives the bundled drawable.
                        if (carWashMembershipButtonColor.isEmpty() == false) {

                            if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {

                                int colorButton = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                                backgroundDrawable = new GradientDrawable();

                                ((GradientDrawable) backgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // Set the radius in pixel!

                                ((GradientDrawable) backgroundDrawable).setShape(GradientDrawable.RECTANGLE);

                                ((GradientDrawable) backgroundDrawable).setColor(colorButton);

                            } else {
                                // getContext here is the ArrayAdapter's context, the one passed to
                                // its constructor.
                                backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                            }

                        } else {
                            backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                        }
                    }
                } else {
                    // Same fallback chain as above, for a program with no usable background color
                    // at all.
                    if (carWashMembershipButtonColor.isEmpty() == false) {

                        if (carWashMembershipButtonColor.indexOf("rgb") >= 0) {

                            int colorButton = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                            backgroundDrawable = new GradientDrawable();

                            ((GradientDrawable) backgroundDrawable).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); // Set the radius in pixel!

                            ((GradientDrawable) backgroundDrawable).setShape(GradientDrawable.RECTANGLE);

                            ((GradientDrawable) backgroundDrawable).setColor(colorButton);

                        } else {
                            backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                        }

                    } else {
                        backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                    }
                }
            }

            // setBackground replaces any background defined in the row layout.
            convertView.setBackground(backgroundDrawable);

            // Routes by activation method. Three specific method strings open their own screens.
            // Any other value, including an empty one, opens the wash code screen.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");

                    // Play a click sound effect.
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Get the parameters map.
                    HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    // Add the selected program info to the parameters map.
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    // All selection details are written before navigating, so the next fragment
                    // finds them in the map it receives. The map is the one read from this
                    // fragment's arguments.
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE", sPrice);
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute);
                    parametersMap.put("com.jalvator.Washlink.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
                    parametersMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", sActivationMethod);
                    parametersMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
                    parametersMap.put("com.jalvator.Washlink.KEY_TIME_CHARGE", sTimeCharge);
                    parametersMap.put("com.jalvator.Washlink.KEY_POS_TYPE", sPosType);
                    parametersMap.put("com.jalvator.Washlink.KEY_BARCODE_TYPE", sBarcodeType);
                    parametersMap.put("com.jalvator.Washlink.KEY_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                    // Display the fragment that matches the program's activation method.
                    if (sActivationMethod.equals("attendant") == true) {

                        ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);
                    } else if (sActivationMethod.equals("nayax") == true) {

                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetNayax", "", false, parametersMap);
                    } else if (sActivationMethod.equals("qrcodeautomatic") == true) {

                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeAutomatic", "", false, parametersMap);
                    } else {

                        ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, parametersMap);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * A holder for one program's fields, all kept as strings. In refreshCarWashPrograms each value
     * comes from optString, so a missing key becomes "" and a JSON null becomes the text "null".
     */
    public class CarWashFleetProgramItem
    {
        private String programId;
        private String programName;
        private String programDescription;
        private String checkRestrictions;
        private String allowRestrictions;
        private String price;
        private String perMinute;
        private String preAuthorizationAmount;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String timeCharge;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;

        /**
         * Takes the eighteen values in the same order that refreshCarWashPrograms reads them from
         * the JSON. Swapping two string arguments compiles without error, so the order must be
         * kept in step with that caller.
         */
        public CarWashFleetProgramItem(String programId, String programName, String programDescription, String checkRestrictions, String allowRestrictions, String price, String perMinute, String preAuthorizationAmount, String activationMethod, String nayaxMachineId, String backgroundColor, String textColor, String gradientTopColor, String gradientBottomColor, String timeCharge, String posType, String barcodeType, String barcodePercentWidth) {

            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.price = price;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;

            this.timeCharge = timeCharge;

            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
        }

        /**
         * The getters only return the fields. The holder has no setters, so a row's values stay as
         * they were when the list was built.
         */
        public String getProgramId()
        {
            return this.programId;
        }

        public String getProgramName()
        {
            return this.programName;
        }

        public String getProgramDescription() { return this.programDescription; }

        public String getCheckRestrictions()
        {
            return this.checkRestrictions;
        }

        public String getAllowRestrictions()
        {
            return this.allowRestrictions;
        }

        public String getPrice()
        {
            return this.price;
        }

        public String getPerMinute()
        {
            return this.perMinute;
        }

        public String getPreAuthorizationAmount() { return this.preAuthorizationAmount; }

        public String getActivationMethod()
        {
            return this.activationMethod;
        }

        public String getNayaxMachineId()
        {
            return this.nayaxMachineId;
        }

        public String getBackgroundColor()
        {
            return this.backgroundColor;
        }

        public String getTextColor()
        {
            return this.textColor;
        }

        public String getGradientTopColor() { return this.gradientTopColor; }

        public String getGradientBottomColor() { return this.gradientBottomColor; }

        public String getTimeCharge()
        {
            return this.timeCharge;
        }

        public String getPosType()
        {
            return this.posType;
        }

        public String getBarcodeType()
        {
            return this.barcodeType;
        }

        public String getBarcodePercentWidth()
        {
            return this.barcodePercentWidth;
        }

    }
}
