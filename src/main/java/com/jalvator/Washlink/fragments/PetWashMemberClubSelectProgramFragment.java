/*
 * Lists the pet wash programs offered for one selected service and moves on to the next screen
 * once a program is chosen. onViewCreated reads the location name and service id from the
 * arguments' parameter map, styles and animates the header, and starts an asynchronous request.
 * When the response arrives it is stored in jsonPetWashPrograms and turned by
 * refreshPetWashPrograms into program items shown through the inner adapter. A row tap, or a
 * response holding exactly one program, runs processWashProgramSelection, which adds the program
 * details to the parameter map and hands it to TabsActivity. Requests are tagged with the fragment
 * and cancelled in onDetach.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request callbacks reach the views through the fields below, so those fields must be assigned
 * before the request is sent.
 */
public class PetWashMemberClubSelectProgramFragment extends Fragment {

    /**
     * Set by either onAttach overload and set back to null in onDetach, so it is only usable while
     * the fragment is attached.
     */
    Context context;
    FrameLayout frameLayout;
    TextView infoMessage;
    ListView listView;
    /**
     * Raw array from the last successful response; it stays null until then and is read only by
     * refreshPetWashPrograms.
     */
    JSONArray jsonPetWashPrograms;

    /**
     * The adapter is built over this list, which is cleared and refilled in place on each refresh.
     */
    ArrayList<CarWashMembershipProgramItem> programs = new ArrayList<CarWashMembershipProgramItem>();

    /**
     * Both onAttach overloads route to onAttachToContext, so context is stored whichever one the
     * platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_select_program, container, false);
    }

    /**
     * Requires appContent to hold "carwashmembership" and "styles" objects, because optJSONObject
     * returns null for a missing key and the optString calls below would then throw.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onViewCreated...");

        JSONObject jsonCarWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String carWashLogoImageUrl = jsonCarWashMembership.optString("carWashLogoImageUrl");
        ImageView imageView = view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        // The logo is loaded only for a non-blank URL; otherwise the image view keeps what the
        // layout gives it.
        if (!carWashLogoImageUrl.trim().isEmpty()) {
            Picasso.with(context).load(carWashLogoImageUrl).into(imageView);
        }

        Bundle arguments = getArguments();
        // The arguments must carry a HashMap under "BUNDLE_PARAMETERS_MAP" whose location name and
        // service id are Strings; any other type makes the unchecked cast throw.
        HashMap<String, Object> parametersHashMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedLocationName = (String) parametersHashMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");
        String selectedServiceId = (String) parametersHashMap.get("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID");

        TextView locationNameTextView = view.findViewById(R.id.text_pet_wash_member_club_location_name);
        locationNameTextView.setText(selectedLocationName);

        // These two fields must be set before getPetWashPrograms runs, since it changes their
        // visibility straight away and again from the callbacks.
        infoMessage = view.findViewById(R.id.text_pet_wash_member_club_select_program_info_message);
        listView = view.findViewById(R.id.listview_pet_wash_member_club_programs);

        // The call returns at once; the list is only filled later, when the response listener
        // runs.
        getPetWashPrograms(selectedServiceId);

        TextView programQuestionTextView = view.findViewById(R.id.text_pet_wash_member_club_program_question);

        JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
        String carWashMembershipTextColor = jsonStyles.optString("carWashMembershipTextColor");

        // A color is applied only when the style value is non-empty and contains "rgb", for
        // example "rgb(40,40,40)"; a value such as "#282828" is ignored and the layout colors
        // stay.
        if(!carWashMembershipTextColor.isEmpty()) {
            if (carWashMembershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                programQuestionTextView.setTextColor(textColor);
                locationNameTextView.setTextColor(textColor);
            }
        }

        // Animate Onscreen Views
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Finds the same list view that the listView field already holds, and uses it only for the
        // animation.
        ListView listView = view.findViewById(R.id.listview_pet_wash_member_club_programs);

        // The logo slides in from the top, the location name and question from the left using one
        // shared Animation, and the list from the bottom.
        imageView.startAnimation(slideInTopFadeIn);
        locationNameTextView.startAnimation(slideInLeftFadeIn);
        programQuestionTextView.startAnimation(slideInLeftFadeIn);
        listView.startAnimation(slideInBottomFadeIn);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSelectProgramFragment onDetach...");
        // Drops every queued request tagged with this fragment, so no response can update views or
        // use context once it has been set to null below.
        AppManager.getInstance().httpRequestQueue.cancelAll(this);
        super.onDetach();
        context = null;
    }

    /**
     * Rebuilds the program items from jsonPetWashPrograms; optString gives "" for a missing key,
     * but each array element must be a JSON object, because optJSONObject returns null otherwise.
     */
    private void refreshPetWashPrograms() {

        Log.i("INFO", "Refresh Pet Wash Programs...");

        programs.clear();

        for(int i = 0; i < jsonPetWashPrograms.length(); i++) {

            JSONObject jsonProgram = jsonPetWashPrograms.optJSONObject(i);
            String sProgramId = jsonProgram.optString("programId");
            String sProgramName = jsonProgram.optString("programName");
            String checkRestrictions = jsonProgram.optString("checkRestrictions");
            String allowRestrictions = jsonProgram.optString("allowRestrictions");
            String activationMethod = jsonProgram.optString("activationMethod");
            String nayaxMachineId = jsonProgram.optString("nayaxMachineId");
            String programBackgroundColor = jsonProgram.optString("backgroundColor");

            programs.add(new CarWashMembershipProgramItem(
                    sProgramId,
                    sProgramName,
                    checkRestrictions,
                    allowRestrictions,
                    activationMethod,
                    nayaxMachineId,
                    programBackgroundColor
            ));
        }

        // A single program is selected right away, as if its row had been tapped; the adapter is
        // still set afterwards, so the row also appears.
        if (programs.size() == 1) {
            processWashProgramSelection(programs.get(0));
        }

        // A new adapter is created on each refresh, over the same programs list.
        PetWashMembershipProgramItemArrayAdapter adapter =
                new PetWashMembershipProgramItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, programs);

        listView.setAdapter(adapter);

        // An empty response replaces the list with a message; in every other case the list was
        // already made visible by onResponse.
        if (programs.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available");
        }
    }

    /**
     * Adds the program's id, name, activation method and machine id to the parameter map under the
     * KEY_ names, then navigates only when the activation method is "nayax"; for any other value
     * the screen stays as it is.
     */
    private void processWashProgramSelection(CarWashMembershipProgramItem carWashMembershipProgramItem) {

        Log.i("INFO", "Process Wash Program Selection... Program ID [" + carWashMembershipProgramItem.getProgramId() + "]");
        String sProgramId = carWashMembershipProgramItem.getProgramId();
        String sProgramName = carWashMembershipProgramItem.getProgramName();
        String activationMethod = carWashMembershipProgramItem.getActivationMethod();
        String nayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersHashMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersHashMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", sProgramId);
        parametersHashMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", sProgramName);
        parametersHashMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", activationMethod);
        parametersHashMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", nayaxMachineId);

        // The host activity must be a TabsActivity, because the cast would otherwise throw; the
        // updated map is passed on to the next fragment.
        if(activationMethod.equals("nayax")){
            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubNayax", "", false, parametersHashMap);
        }
    }

    /**
     * Shows "Loading..." and then builds the GET query from the app id, the stored location id and
     * email, the service id and the plan id from the arguments. Missing preferences become "", and
     * a missing plan id is concatenated as the text "null". Only the email is Uri-encoded; the
     * other values are inserted as they are.
     */
    private void getPetWashPrograms(String selectedServiceId) {

        Log.i("INFO", "Get Pet Wash Programs... Selected Service ID [" + selectedServiceId + "]");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        Bundle arguments = getArguments();
        HashMap<String, Object> parametersHashMap = (HashMap<String, Object>) arguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedPlanId = (String) parametersHashMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");

        final String URL =
                "https://www.mobile-service.example" +
                        "/ws/mobile/getcarwashprogramsmember.php?" +
                        "appid=" + AppManager.getInstance().getAppId() +
                        "&locationid=" + sLocationId +
                        "&email=" + Uri.encode(sEmailAddress) +
                        "&serviceid=" + selectedServiceId +
                        "&planid=" + selectedPlanId;

        // On success the array is stored, the list is shown in place of the loading message, and
        // the items are rebuilt.
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Pet Wash Programs) = [" + response.toString() + "]");
                jsonPetWashPrograms = response;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshPetWashPrograms();
            }
        };

        // On failure only the message text changes; the list stays hidden from the loading state
        // and nothing is retried.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Pet Wash Programs)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };

        // Subclassed so that each request carries the access token header, read from AppManager
        // when the request asks for its headers.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, URL, null, responseListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off, so every visit asks the service again; the tag set here is what
        // onDetach's cancelAll matches.
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setTag(this);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }

    /**
     * A non-static inner class, so its rows can call getActivity and processWashProgramSelection
     * on the enclosing fragment.
     */
    public class PetWashMembershipProgramItemArrayAdapter extends ArrayAdapter<CarWashMembershipProgramItem> {

        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipProgramItem> values;

        public PetWashMembershipProgramItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipProgramItem> values) {

            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            // Picks the context used for inflation: the one given to the constructor, then the
            // host activity, and as a last resort the AppManager instance.
            Context context = null;

            if (this.context == null) {
                if (getActivity() == null) {
                    context = AppManager.getInstance();
                } else {
                    context = getActivity();
                }
            } else {
                context = this.context;
            }

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; convertView is not reused.
            View rowView = layoutInflater.inflate(resourceId, parent, false);

            // Declared final so that the click listener below can capture this row's item and id.
            final CarWashMembershipProgramItem petWashMembershipProgramItem = values.get(position);
            final String sProgramId = petWashMembershipProgramItem.getProgramId();
            String sProgramName = petWashMembershipProgramItem.getProgramName();
            String activationMethod = petWashMembershipProgramItem.getActivationMethod();
            String nayaxMachineId = petWashMembershipProgramItem.getNayaxMachineId();
            String programBackgroundColor = petWashMembershipProgramItem.getBackgroundColor();

            Log.i("INFO", "Created Pet Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Activation Method [" + activationMethod +"], Nayax ID [" + nayaxMachineId + "]");

            // Assign the Program Name
            TextView textView = rowView.findViewById(R.id.text_car_wash_membership_item_name);
            textView.setText(sProgramName);

            // Set Color of Chevron (Always White)
            ImageView imageView = rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            // The chevron is tinted white whatever background the row gets.
            imageView.setColorFilter((Color.WHITE));

            // Determine Background Color
            Drawable drawable;
            JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
            String carWashMembershipButtonBackgroundColor = jsonStyles.optString("carWashMembershipButtonColor");

            // The row background is chosen in order: the program's own color, if it is non-null,
            // not the literal "null", non-empty and contains "rgb"; then the style's button color,
            // if it contains "rgb"; otherwise the drawable resource. For example, a program value
            // "" with a style value "rgb(0,90,160)" gives a rounded rectangle in the style color.
            if (programBackgroundColor != null && !"null".equals(programBackgroundColor) && !programBackgroundColor.isEmpty()
                    && programBackgroundColor.indexOf("rgb") >= 0) {

                int programBackgroundColorInt = AppManager.getInstance().getColorWithRGB(programBackgroundColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                drawable = gradientDrawable;
                // An 8dp corner radius, converted to pixels for this device, so the colored rows
                // are rounded.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(programBackgroundColorInt);

            } else if (!carWashMembershipButtonBackgroundColor.isEmpty()
                    && carWashMembershipButtonBackgroundColor.indexOf("rgb") >= 0) {

                int carWashMembershipButtonBackgroundColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonBackgroundColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                drawable = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(carWashMembershipButtonBackgroundColorInt);

            } else {

                // The resource is loaded through the fragment's getContext(), not the local
                // context chosen above.
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(drawable);

            // A tap plays the click sound and then runs the same selection path as a
            // single-program response.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Program... ID [" + sProgramId +"]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    processWashProgramSelection(petWashMembershipProgramItem);
                }
            });

            return rowView;
        }
    }

    /**
     * Holds the string fields of one program entry as parsed from the response; every getter
     * returns the stored value unchanged.
     */
    public class CarWashMembershipProgramItem {

        private String programId;
        private String programName;
        private String checkRestrictions;
        private String allowRestrictions;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;

        public CarWashMembershipProgramItem(String programId, String programName, String checkRestrictions, String allowRestrictions,
                                            String activationMethod, String nayaxMachineId, String backgroundColor) {

            this.programId = programId;
            this.programName = programName;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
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

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }
}
