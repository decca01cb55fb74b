/*
 * Shows the signed-in user's vehicles, fetched from a web service, as a selectable list and hands
 * the chosen vehicle back to the screen that opened this one. onViewCreated reads a shared
 * parameters map from the arguments, wires the buttons, applies theme colors from AppManager's app
 * content styles and then calls getUserVehicles. The success listener stores the JSON array and
 * calls refreshView, which rebuilds the Vehicle list and a fresh VehicleArrayAdapter; each row tap
 * changes selectedVehicleId and calls refreshView again so every row redraws its highlight and
 * checkmark. Done writes the selected id and a description into the same map and asks TabsActivity
 * to show the fragment named under the pre-vehicles key. The context field is set on attach and
 * cleared on detach, and the response handler checks it to skip view updates after detachment.
 */
package com.jalvator.Washlink.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashVehiclesFragment extends Fragment {

    /**
     * Set by onAttachToContext and cleared in onDetach; the network success listener returns early
     * when it is null, and refreshView hands it to the adapter.
     */
    Context context;
    /**
     * Cleared and refilled from jsonVehicles on every refreshView call; the same list instance
     * backs the adapter and is scanned by the Done handler to build the description.
     */
    ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
    ExpandableHeightListView listView;
    /**
     * Holds the last successful response; refreshView reads it, so refreshView only runs once the
     * success listener has stored an array here.
     */
    JSONArray jsonVehicles;
    TextView infoMessage;
    FrameLayout frameLayout;
    /**
     * Read from the parameters map; when true, tapping a vehicle whose allocatedPlanCount is above
     * zero shows a dialog instead of selecting it.
     */
    boolean washClubVehicles = false;
    /**
     * An empty string means no selection; each row compares its id with this value to pick its
     * background and checkmark, and Done passes it on unchanged.
     */
    String selectedVehicleId = "";

    /**
     * Holds one vehicle entry with every field kept as the string optString returned, so a missing
     * JSON key becomes an empty string; code that parses allocatedPlanCount with Integer.valueOf
     * needs it to hold a decimal integer.
     */
    public class Vehicle {

        private String vehicleId;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;
        private String allocatedPlanCount;

        public Vehicle(String vehicleId, String make, String model, String color, String licensePlateNumber, String licensePlateStateCode, String allocatedPlanCount) {
            this.vehicleId = vehicleId;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.licensePlateStateCode = licensePlateStateCode;
            this.allocatedPlanCount = allocatedPlanCount;
        }

        public String getVehicleId() {
            return vehicleId;
        }

        public String getMake() {
            return make;
        }

        public String getModel() {
            return model;
        }

        public String getColor() {
            return color;
        }

        public String getLicensePlateNumber() {
            return licensePlateNumber;
        }

        public String getLicensePlateStateCode() {
            return licensePlateStateCode;
        }

        public String getAllocatedPlanCount() {
            return allocatedPlanCount;
        }

    }

    /**
     * Both onAttach overloads funnel into onAttachToContext; if both run for the same attachment,
     * storing the same context twice changes nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashVehiclesFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Kept for platform versions that only call the Activity overload.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashVehiclesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashVehiclesFragment onCreate...");
    }

    /**
     * Only inflates the layout; all lookups and wiring happen in onViewCreated, once the child
     * views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashVehiclesFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_vehicles, container, false);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashVehiclesFragment onViewCreated...");

        Bundle bundle = getArguments();
        // Requires arguments holding this map with the wash-club key present; the Done handler
        // later adds the vehicle id and description to this same map object and passes it to the
        // next fragment.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        this.listView = (ExpandableHeightListView) view.findViewById(R.id.listview_vehicles);
        this.infoMessage = (TextView) view.findViewById(R.id.text_car_wash_vehicles_info_message);
        // Only the exact value "Y" turns the plan check on; "N" or any other value leaves it off.
        this.washClubVehicles = ((String) parametersMap.get("com.jalvator.Washlink.KEY_WASH_CLUB_VEHICLES")).equals("Y");

        TextView addVehicleTopRight = (TextView) view.findViewById(R.id.top_toolbar_car_wash_vehicles_add_vehicle);
        // The toolbar text and the add-vehicle button both route to addVehicleButtonPressed, so
        // either tap leads to the same screen.
        addVehicleTopRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed ADD VEHICLE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                CarWashVehiclesFragment.this.addVehicleButtonPressed();

            }

        });

        Button buttonAddVehicle = (Button) view.findViewById(R.id.button_add_vehicle);
        buttonAddVehicle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE"));
        buttonAddVehicle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed ADD VEHICLE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                CarWashVehiclesFragment.this.addVehicleButtonPressed();

            }

        });

        // START DYNAMIC APP THEMING CODEBLOCK
        // Set the background color of the Button (if the color is set)
        JSONObject appStylesJSON = AppManager.getInstance().appContent.optJSONObject("styles");
        // Requires app content to contain a styles object; optString yields an empty string when
        // the key is missing, and the color is applied only if the value contains "rgb", so a
        // value such as "#0078FF" is skipped and the layout's own background stays.
        String buttonAddVehicleHexBackgroundColor = appStylesJSON.optString("addVehicleButtonColor");
        if (!buttonAddVehicleHexBackgroundColor.isEmpty() && (buttonAddVehicleHexBackgroundColor.indexOf("rgb") >= 0)) {

            int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(buttonAddVehicleHexBackgroundColor);

            GradientDrawable dynamicButtonBackground = new GradientDrawable();
            // The 8 dp radius is converted to pixels so the rounding looks the same on screens of
            // any density.
            dynamicButtonBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            dynamicButtonBackground.setShape(GradientDrawable.RECTANGLE);
            dynamicButtonBackground.setColor(buttonBackgroundColor);

            buttonAddVehicle.setBackground(dynamicButtonBackground);

        }
        // END DYNAMIC APP THEMING CODEBLOCK

        final Button backToPreviousScreenButton = (Button) view.findViewById(R.id.button_car_wash_vehicles_done);
        backToPreviousScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed DONE");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // A missing or empty setting counts as "N"; only the exact value "Y" adds the
                // plate number to the description.
                String includeLicensePlateNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput").isEmpty() ? "N" :
                        AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput");

                String vehicleDescription = "";
                // If nothing is selected or the id matches no vehicle, the description stays
                // empty; with make Honda, model Civic, color Blue and plate ABC123 the result is
                // "Honda Civic Blue (ABC123)" when plates are included and "Honda Civic Blue"
                // otherwise.
                for (Vehicle vehicle : CarWashVehiclesFragment.this.vehicles) {

                    if (vehicle.getVehicleId().equals(CarWashVehiclesFragment.this.selectedVehicleId)) {

                        vehicleDescription = includeLicensePlateNumber.equals("Y") ? vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor() + " (" + vehicle.getLicensePlateNumber() + ")" : vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor();

                    }

                }

                // The opener supplies the id of the fragment to return to; the updated map goes
                // back through displayFragment so that fragment can read the chosen vehicle.
                final String preVehiclesFragmentId = (String) parametersMap.get("com.jalvator.Washlink.KEY_PRE_VEHICLES_FRAGMENT_ID");
                parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_ID", CarWashVehiclesFragment.this.selectedVehicleId);
                parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_DESCRIPTION", vehicleDescription);

                TabsActivity activity = (TabsActivity) CarWashVehiclesFragment.this.getActivity();
                activity.displayFragment(preVehiclesFragmentId, "", false, parametersMap);

            }

        });

        // START DYNAMIC APP THEMING CODEBLOCK
        // Set up the ENABLED background color of the button (single RGB color vs. RGB gradient color)
        Drawable buttonEnabledBackground;
        // The single-argument getDrawable is used below Lollipop because the overload taking a
        // theme only exists from that level on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonEnabledBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
        } else {
            buttonEnabledBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
        }

        JSONObject stylesJSON = AppManager.getInstance().appContent.optJSONObject("styles");
        String buttonEnabledHexBackgroundColorTopLeft = stylesJSON.optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledHexBackgroundColorBottomRight = stylesJSON.optString("buttonEnabledBackgroundColorBottomRight");
        // A color counts as valid only when it is non-null, not the literal text "null", not empty
        // and contains "rgb".
        boolean isTopLeftBackgroundColorValueValid = ((buttonEnabledHexBackgroundColorTopLeft != null) && !("null".equals(buttonEnabledHexBackgroundColorTopLeft)) && !buttonEnabledHexBackgroundColorTopLeft.isEmpty() && (buttonEnabledHexBackgroundColorTopLeft.indexOf("rgb") >= 0));
        boolean isBottomRightBackgroundColorValueValid = ((buttonEnabledHexBackgroundColorBottomRight != null) && !("null".equals(buttonEnabledHexBackgroundColorBottomRight)) && !buttonEnabledHexBackgroundColorBottomRight.isEmpty() && (buttonEnabledHexBackgroundColorBottomRight.indexOf("rgb") >= 0));

        // The enabled background color has been defined with RGB Top Left and Bottom Right color values.
        // Initialize a GradientDrawable dynamic drawable object that will be the background of the button.
        if (isTopLeftBackgroundColorValueValid && isBottomRightBackgroundColorValueValid) {

            // The gradient replaces the resource drawable only when both colors are valid; with
            // one valid color the resource background is kept.
            int buttonEnabledTopLeftBackgroundColor = AppManager.getInstance().getColorWithRGB(buttonEnabledHexBackgroundColorTopLeft);
            int buttonEnabledBottomRightBackgroundColor = AppManager.getInstance().getColorWithRGB(buttonEnabledHexBackgroundColorBottomRight);

            int[] buttonEnabledGradientColors = new int[2];
            buttonEnabledGradientColors[0] = buttonEnabledTopLeftBackgroundColor;
            buttonEnabledGradientColors[1] = buttonEnabledBottomRightBackgroundColor;

            // TOP_BOTTOM puts the first color at the top edge and the second at the bottom edge.
            GradientDrawable buttonEnabledGradientBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonEnabledGradientColors);
            buttonEnabledGradientBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonEnabledGradientBackground.setShape(GradientDrawable.RECTANGLE);

            buttonEnabledBackground = buttonEnabledGradientBackground;

        }
        // Receives either the resource drawable or the gradient built above.
        backToPreviousScreenButton.setBackground(buttonEnabledBackground);

        // END DYNAMIC APP THEMING CODEBLOCK

        TextView textViewTopToolbarCarWashVehiclesTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_vehicles_title);
        TextView textViewCarWashVehiclesOverview = (TextView) view.findViewById(R.id.text_car_wash_vehicles_overview);

        // All visible labels come from AppManager's localized strings rather than layout text.
        textViewTopToolbarCarWashVehiclesTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE"));
        textViewCarWashVehiclesOverview.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW"));
        backToPreviousScreenButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE"));

        // Runs last because the request and its listener use listView and infoMessage, which are
        // looked up above.
        this.getUserVehicles();

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashVehiclesFragment onDetach...");
        super.onDetach();

        // Clearing the context lets a response that arrives later see that the fragment has
        // detached and skip its view updates.
        this.context = null;

    }

    /**
     * Rebuilds the model and the list from jsonVehicles; it is called after each response and
     * after each row tap.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View");

        // Clearing first keeps repeated refreshes from piling up duplicate entries.
        this.vehicles.clear();

        for (int vehicleIndex=0; vehicleIndex<this.jsonVehicles.length(); vehicleIndex++) {

            JSONObject vehicleJSONObject = this.jsonVehicles.optJSONObject(vehicleIndex);

            String vehicleId = vehicleJSONObject.optString("vehicleId");
            String vehicleMake = vehicleJSONObject.optString("make");
            String vehicleModel = vehicleJSONObject.optString("model");
            String vehicleColor = vehicleJSONObject.optString("color");
            String vehicleLicensePlateNumber = vehicleJSONObject.optString("licensePlateNumber");
            String vehicleLicensePlateStateCode = vehicleJSONObject.optString("licensePlateStateCode");
            String vehicleAllocatedPlanCount = vehicleJSONObject.optString("allocatedPlanCount");

            Vehicle vehicle = new Vehicle(vehicleId, vehicleMake, vehicleModel, vehicleColor, vehicleLicensePlateNumber, vehicleLicensePlateStateCode, vehicleAllocatedPlanCount);
            this.vehicles.add(vehicle);

        }

        // If the user only has one vehicle that is not assigned to any active monthly plan, select this vehicle by default.
        if (this.vehicles.size() == 1) {

            // A default is chosen only when exactly one vehicle exists and its plan count is 0; a
            // single vehicle with count "2" stays unselected. Because this runs on every refresh,
            // the choice is reapplied each time, regardless of washClubVehicles.
            for (Vehicle vehicle : this.vehicles) {

                if (Integer.valueOf(vehicle.getAllocatedPlanCount()) == 0) {

                    this.selectedVehicleId = vehicle.getVehicleId();

                }

            }

        }

        // Save the existing list view's position and offset.
        // The position is the first visible view item's position.
        // The offset is the view's distance from the top of the list view minus any padding.
        int index = this.listView.getFirstVisiblePosition();
        // setAdapter resets scrolling, so the first visible position and its pixel offset are
        // saved here; with no child views the offset falls back to 0.
        View v = this.listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - this.listView.getPaddingTop());

        VehicleArrayAdapter adapter = new VehicleArrayAdapter(this.context, R.layout.list_row_vehicle, this.vehicles);
        // A new adapter is bound on each refresh so every row is rebuilt with the current
        // selection.
        this.listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        this.listView.setExpanded(true);

        // Restores the previous list view's position.
        this.listView.setSelectionFromTop(index, top);

        // Only the empty case changes visibility; the success listener has already shown the list
        // before calling this method.
        if (vehicles.isEmpty()) {

            this.listView.setVisibility(View.GONE);
            this.infoMessage.setVisibility(View.VISIBLE);

            this.infoMessage.setText("No Vehicles");

        }

    }

    /**
     * Opens the add-vehicle screen and passes along the parameters map read from this fragment's
     * arguments.
     */
    private void addVehicleButtonPressed() {

        Log.i("INFO", "Add Vehicle Button Pressed");

        Bundle bundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        TabsActivity activity = (TabsActivity) this.getActivity();
        activity.displayFragment("CarWashMemberClubAddVehicle", "", false, parametersMap);

    }

    /**
     * Shows "Loading..." and then sends a GET for the user's vehicles, built from the app id and
     * the stored email address (an empty string when none is saved).
     */
    private void getUserVehicles() {

        Log.i("INFO", "Get User Vehicles");

        this.listView.setVisibility(View.GONE);
        this.infoMessage.setVisibility(View.VISIBLE);

        this.infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String endPoint = "https://www.carwash-services.example/ws/mobile/getuservehicles.php";
        // The email is URL encoded before it is appended to the query string.
        final String encodedURL = endPoint + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(emailAddress);

        // Client to web service request
        Response.Listener<JSONArray> onSuccessListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse (JSONArray response){

                Log.i("INFO", "Web Service Response (Get User Vehicles) = [" + response.toString() + "]");

                // The response may arrive after onDetach; touching the views and the adapter then
                // is skipped.
                if (CarWashVehiclesFragment.this.context == null) {
                    return;
                }

                // The list is shown before refreshView, which hides it again when the array is
                // empty.
                CarWashVehiclesFragment.this.listView.setVisibility(View.VISIBLE);
                CarWashVehiclesFragment.this.infoMessage.setVisibility(View.GONE);

                CarWashVehiclesFragment.this.jsonVehicles = response;
                CarWashVehiclesFragment.this.refreshView();

            }

        };

        Response.ErrorListener onErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures are only logged, so the "Loading..." message stays on screen and no
                // retry is made.
                Log.i("INFO", "Error in Web Service Response (Get User Vehicles)... Error Message [" + error.getMessage() + "]");

            }

        };

        // getHeaders is overridden so the access token is read from AppManager when Volley builds
        // the request and sent in a custom header.
        Request<?> request = new JsonArrayRequest(Request.Method.GET, encodedURL, null, onSuccessListener, onErrorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;

            }

        };

        // Caching is off so each visit fetches the current vehicles instead of a stored response.
        request.setShouldCache(false);
        // No timeout and no retries
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Volley delivers the listener callbacks on the main thread, so they can update views
        // directly.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + encodedURL + "]");

    }

    /**
     * Binds Vehicle entries to rows; selection state is read from the outer fragment at bind time,
     * which is why refreshView's rebinding is enough to move the highlight.
     */
    public class VehicleArrayAdapter extends ArrayAdapter<Vehicle> {

        private final Context context;
        private final int resourceId;
        private final List<Vehicle> values;

        public VehicleArrayAdapter(Context context, int resourceId, List<Vehicle> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Falls back to the host activity, and then to AppManager, when no context was given.
            Context applicationContext = this.context;
            if (applicationContext == null) {
                applicationContext = CarWashVehiclesFragment.this.getActivity() == null ? AppManager.getInstance() : CarWashVehiclesFragment.this.getActivity();
            }
            LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is not reused; every call inflates a new row.
            View rowView = inflater.inflate(this.resourceId, parent, false);

            final Vehicle vehicle = this.values.get(position);
            final String vehicleId = vehicle.getVehicleId();

            TextView textViewVehicleTitle = (TextView) rowView.findViewById(R.id.text_vehicle_title);
            textViewVehicleTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE"));

            Drawable drawableUnselectedVehicle;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawableUnselectedVehicle = this.getContext().getResources().getDrawable(R.drawable.background_view_vehicle);
            } else {
                drawableUnselectedVehicle = this.getContext().getResources().getDrawable(R.drawable.background_view_vehicle, null);
            }

            Drawable drawableSelectedVehicle;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawableSelectedVehicle = this.getContext().getResources().getDrawable(R.drawable.background_view_vehicle_selected);
            } else {
                drawableSelectedVehicle = this.getContext().getResources().getDrawable(R.drawable.background_view_vehicle_selected, null);
            }
            // The selected row gets the selected background and, further down, the checkmark; all
            // others get the plain versions.
            Drawable vehicleDrawableBackground = vehicleId.equals(CarWashVehiclesFragment.this.selectedVehicleId) ? drawableSelectedVehicle : drawableUnselectedVehicle;
            rowView.setBackground(vehicleDrawableBackground);

            TextView textViewVehicleDescription = (TextView) rowView.findViewById(R.id.text_vehicle_description);
            String vehicleDescription = vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor();
            textViewVehicleDescription.setText(vehicleDescription);

            TextView textViewLicensePlateNumber = (TextView) rowView.findViewById(R.id.text_license_plate_number);
            // The plate line is hidden when the number is empty; a state code is appended when
            // present, so ABC123 with CA reads "Plate # ABC123 (CA)".
            int licensePlateVisibility = vehicle.getLicensePlateNumber().isEmpty() ? View.GONE : View.VISIBLE;
            String licensePlateNumber = "Plate # " + (vehicle.getLicensePlateStateCode().isEmpty() ? vehicle.getLicensePlateNumber() : vehicle.getLicensePlateNumber() + " (" + vehicle.getLicensePlateStateCode() + ")");
            textViewLicensePlateNumber.setText(licensePlateNumber);
            textViewLicensePlateNumber.setVisibility(licensePlateVisibility);

            ImageView imageViewSelectedCheckmark = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);
            imageViewSelectedCheckmark.setVisibility(vehicleId.equals(CarWashVehiclesFragment.this.selectedVehicleId) ? View.VISIBLE : View.GONE);
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Vehicle ID [" + vehicle.getVehicleId() + "]");

                    // In wash-club mode a vehicle with count "1" is refused with a dialog; with
                    // count "0", or outside that mode, the tap selects it. Tapping the already
                    // selected row keeps it selected.
                    if (CarWashVehiclesFragment.this.washClubVehicles && (Integer.valueOf(vehicle.getAllocatedPlanCount()) > 0)) {

                        String alertDialogMessage = "This vehicle (" + (vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor()) + ") is already assigned to an active monthly plan. Please select or add a different vehicle.";
                        // The dialog is built with the context passed in by refreshView.
                        final AlertDialog alertDialog = new AlertDialog.Builder(VehicleArrayAdapter.this.context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage(alertDialogMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });

                        alertDialog.show();

                    } else {

                        // refreshView rebuilds every row, so the previously selected row loses its
                        // highlight and the tapped one gains it.
                        CarWashVehiclesFragment.this.selectedVehicleId = vehicle.getVehicleId();
                        CarWashVehiclesFragment.this.refreshView();

                    }

                }

            });

            return rowView;

        }

    }

}
