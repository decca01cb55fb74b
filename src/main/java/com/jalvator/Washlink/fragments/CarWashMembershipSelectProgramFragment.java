/*
 * Lists the car wash membership programs for a location and service picked on an earlier screen,
 * and passes the user's pick on to the next screen. onViewCreated styles the screen from the
 * appContent JSON held by AppManager and reads the location name and service ID from the argument
 * bundle's parameter map. It then calls getCarWashPrograms, which sends a GET request through the
 * shared Volley queue. On success the raw array is kept in jsonCarWashPrograms, and
 * refreshCarWashPrograms filters it into programs and binds that list to the ListView through the
 * inner adapter. Tapping a row writes the program's fields into the parameter map and asks
 * TabsActivity to show the next fragment.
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

import com.android.volley.Request;
import com.android.volley.Response;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the platform android.app.Fragment, which is why both onAttach overloads are overridden
 * and getActivity() is cast to TabsActivity for navigation.
 */
public class CarWashMembershipSelectProgramFragment extends Fragment {

    /**
     * Backing list for the adapter, filled only by refreshCarWashPrograms; it is cleared and
     * refilled on each refresh.
     */
    ArrayList<CarWashMembershipProgramItem> programs = new ArrayList<>();

    /**
     * Raw response from the last successful request; it stays null until then, so
     * refreshCarWashPrograms must only run after onResponse has set it.
     */
    JSONArray jsonCarWashPrograms;

    FrameLayout frameLayout;
    TextView infoMessage;
    TextView restrictionsMessage;
    ListView listView;
    /**
     * Host context stored on attach and cleared in onDetach; the code that uses it falls back to
     * AppManager.getInstance() when it is null.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Depending on platform version one or both overloads may run; each only stores the host, so
     * running both leaves the same reference.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_membership_select_program, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onViewCreated...");

        try {

            // getJSONObject throws a JSONException if "styles" is missing, which jumps to the
            // catch at the end and skips the rest of setup, including the program request.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // Off-screen target for Picasso; it is used only to obtain the downloaded bitmap,
            // whose drawable then becomes the container's background.
            ImageView imageView = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_car_wash_membership_select_program_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imageView, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // A blank or missing value counts as blur on, the same as "Y"; any other value
                    // sets the image as background without blurring.
                    String blur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    if (blur.isEmpty() || (!blur.isEmpty() && blur.equals("Y"))) {

                        try {

                            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                            //NOTE: Shrink the Bitmap before blurring
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                            // Blurring the quarter-size copy touches 1/16 of the pixels: a
                            // 1080x1920 image becomes 270x480, is blurred, then is scaled by 4
                            // back to 1080x1920. Because of int truncation, a 1081-wide image
                            // comes back 1080 wide.
                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            //NOTE: Enlarge the Bitmap back after blurring
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                            imageView.setImageBitmap(bitmap);

                            frameLayout.setBackground(imageView.getDrawable());

                        } catch (OutOfMemoryError e) {

                            // setImageBitmap has not run yet, so the view still holds the original
                            // download and the background is set without blur.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            frameLayout.setBackground(imageView.getDrawable());
                        }

                    } else {

                        frameLayout.setBackground(imageView.getDrawable());
                    }
                }

                @Override
                public void onError() {

                    // On failure the container keeps whatever background the layout gives it.
                    Log.i("INFO","Failed to Load Background Image with Picasso...");
                }
            });

            // optString without a default returns an empty string for a missing key, so the trim
            // check below skips loading when no logo is configured.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");

            ImageView appLogo = view.findViewById(R.id.img_car_wash_membership_app_logo);
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(carWashLogoImageUrl).into(appLogo);
            }

            Bundle bundle = this.getArguments();
            // The arguments must carry a HashMap under this key; the click handler reads it again
            // later and adds the chosen program's keys before passing it on.
            HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

            String locationName = (String) parametersMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");

            TextView locationNameTextView = view.findViewById(R.id.text_car_wash_membership_location_name);
            locationNameTextView.setText(locationName);

            // These three fields must be assigned before getCarWashPrograms runs, because it
            // changes their visibility straight away and its callbacks use them too.
            infoMessage = view.findViewById(R.id.text_car_wash_membership_select_program_info_message);
            restrictionsMessage = view.findViewById(R.id.text_car_wash_membership_select_program_restrictions_message);
            listView = view.findViewById(R.id.listview_car_wash_membership_programs);

            String selectedServiceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID");

            // The request starts here, before header styling, and its response arrives later on
            // the Volley callback, so styling and animations below are not held up by the network.
            getCarWashPrograms(selectedServiceId);

            //Style header components

            TextView questionTextView = view.findViewById(R.id.text_car_wash_membership_program_question);

            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            // The colour applies only when the setting contains "rgb"; otherwise the layout's own
            // text colours stay. infoMessage is never recoloured.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {

                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                questionTextView.setTextColor(color);
                locationNameTextView.setTextColor(color);

                restrictionsMessage.setTextColor(color);
            }

            Animation transitionImage = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation transitionText = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation transitionList = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            ListView listView = view.findViewById(R.id.listview_car_wash_membership_programs);

            // The same transitionText animation object runs on both text views, so they slide in
            // together.
            appLogo.startAnimation(transitionImage);
            locationNameTextView.startAnimation(transitionText);
            questionTextView.startAnimation(transitionText);
            listView.startAnimation(transitionList);

        } catch (JSONException e) {

            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipSelectProgramFragment onDetach...");
        super.onDetach();
        // Once cleared, any later adapter creation uses AppManager.getInstance() as its context.
        context = null;
    }


    /**
     * Rebuilds programs from jsonCarWashPrograms. When the parameter map's restrictions flag is
     * exactly "Y", only programs whose allowRestrictions is "Y" are kept; otherwise every program
     * is kept. For example, three programs with allowRestrictions "Y", "N" and "" give one row
     * under flag "Y" and three rows when the flag is null or "N".
     */
    private void refreshCarWashPrograms() {

        Log.i("INFO","Refresh Car Wash Programs...");

        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String hasRestrictions = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS");

        String programId, programName, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId;

        try {

            // Clearing first stops a second response from appending duplicate rows.
            programs.clear();

            for (int i = 0; i < jsonCarWashPrograms.length(); i++) {

                JSONObject jsonObject = jsonCarWashPrograms.getJSONObject(i);
                // optString turns missing keys into empty strings, so the activation method
                // compared in the click handler is never null for items built here.
                programId = jsonObject.optString("programId");
                programName = jsonObject.optString("programName");
                checkRestrictions = jsonObject.optString("checkRestrictions");
                allowRestrictions = jsonObject.optString("allowRestrictions");
                activationMethod = jsonObject.optString("activationMethod");
                nayaxMachineId = jsonObject.optString("nayaxMachineId");

                if (hasRestrictions != null && hasRestrictions.equals("Y")) {

                    if (allowRestrictions.equals("Y")) {

                        programs.add(new CarWashMembershipProgramItem(programId, programName, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId));
                    }
                } else {

                    programs.add(new CarWashMembershipProgramItem(programId, programName, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId));
                }
            }

            // A new adapter is built on every refresh, wrapping the same programs list.
            CarWashMembershipProgramItemArrayAdapter arrayAdapter = new CarWashMembershipProgramItemArrayAdapter(context != null ? context : AppManager.getInstance(), R.layout.list_row_car_wash_membership_service_item, programs);
            listView.setAdapter(arrayAdapter);

            // onResponse made the list visible just before this call, so an empty result hides it
            // again and shows the message instead.
            if (programs.isEmpty()) {

                listView.setVisibility(View.GONE);

                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Programs Available");
            }

            // The restrictions note depends only on the flag, so it shows even when no programs
            // passed the filter.
            int visibility = (hasRestrictions != null && hasRestrictions.equals("Y")) ? View.VISIBLE : View.GONE;

            restrictionsMessage.setVisibility(visibility);

        } catch (JSONException e) {

            // getJSONObject(i) fails when an element is not an object. Rows added before that
            // element stay in programs, but no adapter is set in this pass.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

            listView.setVisibility(View.GONE);

            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Programs");
        }
    }

    /**
     * Builds every row from scratch with its own click handler, reading the fragment's arguments
     * and activity through the outer instance.
     */
    public class CarWashMembershipProgramItemArrayAdapter extends ArrayAdapter<CarWashMembershipProgramItem> {

        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipProgramItem> values;

        public CarWashMembershipProgramItemArrayAdapter(Context context, int layoutId, List<CarWashMembershipProgramItem> values) {
            super(context, layoutId, values);

            this.context = context;
            this.resourceId = layoutId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context tmpContext;

            // Picks a context in order: the one passed to the constructor, then the host activity,
            // then the application-level AppManager instance.
            if (this.context == null) {

                if (getActivity() == null) {

                    tmpContext = AppManager.getInstance();

                } else {

                    tmpContext = getActivity();
                }

            } else {

                tmpContext = this.context;
            }

            LayoutInflater inflater = (LayoutInflater) tmpContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(this.resourceId, parent, false);

            final CarWashMembershipProgramItem item = values.get(position);

            final String sProgramId = item.getProgramId();
            final String sProgramName = item.getProgramName();
            final String checkRestrictions = item.getCheckRestrictions();
            final String allowRestrictions = item.getAllowRestrictions();
            final String sActivationMethod = item.getActivationMethod();
            final String sNayaxMachineId = item.getNayaxMachineId();

            Log.i("INFO","Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Check Restrictions [" + checkRestrictions + "], Allow Restrictions [" + allowRestrictions + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

            TextView textView = rowView.findViewById(R.id.text_car_wash_membership_item_name);
            textView.setText(sProgramName);

            ImageView chevron = rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            chevron.setColorFilter(Color.WHITE);

            Drawable drawable;

            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Uses the same "rgb" test as the header: a match gives an 8dp rounded rectangle in
            // that colour, otherwise the layout's list-item drawable.
            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {

                int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(color);

                drawable = gradientDrawable;

            } else {

                drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(drawable);

            // The program values were captured as finals above, so each row's handler sends its
            // own program even though rows are built one after another.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Program... ID [" + sProgramId + "]");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    Bundle bundle = getArguments();
                    HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                    // put replaces earlier values under the same keys, so if the user comes back
                    // and picks again, the map holds only the latest choice.
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", sProgramId);
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", sProgramName);
                    parametersMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", sActivationMethod);
                    parametersMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);

                    // Only an exact, case-sensitive match sends the user to the machine fragment;
                    // any other activation method, including an empty one, goes to the wash-code
                    // fragment.
                    if (sActivationMethod.equals("nayax")) {

                        ((TabsActivity) (getActivity())).displayFragment("CarWashMembershipNayax", "", false, parametersMap);

                    } else {

                        ((TabsActivity) (getActivity())).displayFragment("CarWashMembershipWashCode", "", false, parametersMap);
                    }
                }

            });

            return rowView;
        }
    }

    /**
     * Shows the loading state, builds the GET URL from the app ID, the saved location ID and the
     * service ID, and queues the request. The list and restrictions note stay hidden until
     * onResponse runs.
     */
    private void getCarWashPrograms(String selectedServiceId) {

        Log.i("INFO","Get Car Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        listView.setVisibility(View.GONE);
        restrictionsMessage.setVisibility(View.GONE);

        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Defaults to an empty string when no location has been saved, so the URL then carries an
        // empty locationid value.
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        String urlString = "https://www.mobileservice.example/ws/mobile/getcarwashprograms.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&serviceid=" + selectedServiceId;

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray jsonArray) {

                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + jsonArray.toString() + "]");

                // The list is made visible before refreshCarWashPrograms, which may hide it again
                // if nothing passes the filter.
                jsonCarWashPrograms = jsonArray;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashPrograms();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");

                // The list stays hidden from the loading state and only the message text changes;
                // nothing retries the request.
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        JsonArrayRequest webRequest = new JsonArrayRequest(Request.Method.GET, urlString, null, listener, errorListener);
        // Turning off Volley's cache makes each visit fetch the current program list instead of a
        // stored response.
        webRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(webRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + urlString + "]");
    }


    /**
     * Holder for one program's string fields as read from the JSON, set once in the constructor
     * and only read through the getters.
     */
    public class CarWashMembershipProgramItem {

        private String programId;
        private String programName;
        private String checkRestrictions;
        private String allowRestrictions;
        private String activationMethod;
        private String nayaxMachineId;

        public CarWashMembershipProgramItem(String programId, String programName, String checkRestrictions, String allowRestrictions, String activationMethod, String nayaxMachineId) {

            this.programId = programId;
            this.programName = programName;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
        }

        public String getProgramId() {
            return programId;
        }

        public String getProgramName() {
            return programName;
        }

        public String getCheckRestrictions() {
            return checkRestrictions;
        }

        public String getAllowRestrictions() {
            return allowRestrictions;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }
    }
}
