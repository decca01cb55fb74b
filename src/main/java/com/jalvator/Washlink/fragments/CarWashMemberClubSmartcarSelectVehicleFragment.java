/*
 * Lists the user's connected vehicles, fetched from a web service, and lets the user tick one of
 * them. Once the view exists, getSmartcarVehicles shows a loading message and queues a GET request
 * keyed by app id and stored email. Its success listener saves the JSON array and calls
 * refreshVehicles, which turns it into SmartcarVehicle objects behind a
 * SmartcarVehicleArrayAdapter. Each row shows a check mark when its id matches the fragment's
 * selectedVehicleId, and tapping a row writes the fragment's selection fields and redraws the
 * list. The context set in onAttach and cleared in onDetach decides whether a late response is
 * still applied.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration", "EmptyMethod"})
public class CarWashMemberClubSmartcarSelectVehicleFragment extends Fragment {

    // Host context, set by both onAttach overloads and nulled in onDetach; refreshVehicles treats
    // null as no longer attached.
    Context context;
    FrameLayout frameLayout;
    TextView infoMessage;
    ListView listView;
    // Last array returned by the web service; it stays null until the first successful response,
    // and refreshVehicles reads it only after that response has set it.
    JSONArray jsonSmartcarVehicles;
    ArrayList<SmartcarVehicle> smartcarVehicles = new ArrayList<>();
    // Id of the tapped vehicle, compared against each row's id in getView; null means no row shows
    // a check mark. It is set only from the row click handler, together with selectedMake and
    // selectedModel.
    String selectedVehicleId = null;
    String selectedMake = null;
    String selectedModel = null;
    String selectedColor = null;


    //------------------------------------------------------------------------------------------------------------------
    // CONTRUCTION / INITIALIZATION
    //------------------------------------------------------------------------------------------------------------------



    public CarWashMemberClubSmartcarSelectVehicleFragment() {
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onAttach(Context)...");
        onAttachToContext(context);

    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }


    private void onAttachToContext(Context context){
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onCreate...");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_smartcar_select_vehicle, container, false);

    }


    // Looks up both views before starting the request, because getSmartcarVehicles and its
    // listeners write to infoMessage and listView. A new fetch starts each time the view is
    // created.
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onViewCreated...");

        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);
        listView = (ListView) view.findViewById(R.id.listview_smartcar_vehicles);
        getSmartcarVehicles();

    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubSmartcarSelectVehicleFragment onDetach...");

        super.onDetach();
        // Drops the attached context. A response that arrives after this is ignored by
        // refreshVehicles.
        context = null;

    }


    //------------------------------------------------------------------------------------------------------------------
    // METHODS
    //------------------------------------------------------------------------------------------------------------------



    private void refreshVehicles(){

        // Rebuilds the rows from jsonSmartcarVehicles. The early return below skips all UI work
        // once onDetach has cleared the context, since the adapter needs a context to inflate
        // rows.
        Log.i("INFO", "Refresh Vehicles...");

        if(context == null){
            return;
        }

        smartcarVehicles.clear();

        // Each array entry becomes one SmartcarVehicle. optString yields an empty string for a
        // missing key, so an entry without "year" still produces a row with an empty year.
        for(int i=0; i < jsonSmartcarVehicles.length(); i++){

            JSONObject jsonVehicle = jsonSmartcarVehicles.optJSONObject(i);
            String id = jsonVehicle.optString("id");
            String make = jsonVehicle.optString("make");
            String model = jsonVehicle.optString("model");
            String year = jsonVehicle.optString("year");
            smartcarVehicles.add(new SmartcarVehicle(id, make, model, year));

        }

        // A new adapter over the refilled list is set on every refresh, so the rows always match
        // the current contents of smartcarVehicles.
        SmartcarVehicleArrayAdapter smartcarVehicleArrayAdapter = new SmartcarVehicleArrayAdapter(this.context, R.layout.list_row_smartcar_vehicle, smartcarVehicles);
        listView.setAdapter(smartcarVehicleArrayAdapter);
        smartcarVehicleArrayAdapter.notifyDataSetChanged();

        // The success listener has already shown the list and hidden the message, so an empty
        // array switches them back; for a non-empty array the list stays visible.
        if(smartcarVehicles.isEmpty()){

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Vehicles Available");

        }

    }


    // Puts the screen in its loading state: the list is hidden and "Loading..." stays shown until
    // one of the two listeners runs.
    private void getSmartcarVehicles(){

        Log.i("INFO", "Get Smartcar Vehicles...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = preferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // URL-encodes the email so that characters such as "+" and "@" become percent escapes in
        // the query string, e.g. "a+b@c" becomes "a%2Bb%40c". An empty stored value stays empty.
        try {
            emailAddress = URLEncoder.encode(emailAddress, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available; keep the raw value otherwise
        }

        String url = "https://www.carwash-services.example/ws/smartcar/getvehicles.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + emailAddress;

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray jsonVehicles) {

                Log.i("INFO", "Web Service Response (Get Smartcar Vehicles) = [" + jsonVehicles.toString() + "]");

                // Stores the array before calling refreshVehicles, because that method reads the
                // field rather than taking the array as a parameter.
                jsonSmartcarVehicles = jsonVehicles;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshVehicles();

            }
        };


        // On failure only the message text changes. The list stays hidden from the loading state,
        // and no retry is made here.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Smartcar Vehicles)... Error Message [" + error.getMessage() + "]");

                infoMessage.setText("Error Retrieving\nYour Vehicles");
            }
        };


        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener);
        // Turns off Volley's response cache, so each fetch asks the server again instead of
        // reusing an earlier vehicle list.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }



    //------------------------------------------------------------------------------------------------------------------
    // CLASS: SmartcarVehicleArrayAdapter
    //------------------------------------------------------------------------------------------------------------------



    public class SmartcarVehicleArrayAdapter extends ArrayAdapter<SmartcarVehicle> {

        /**
         * As a non-static inner class, the adapter reads and writes the fragment's selection
         * fields directly.
         */
        private final Context context;
        private final int resourceId;
        private final List<SmartcarVehicle> values;


        public SmartcarVehicleArrayAdapter(Context context, int resourceId, List<SmartcarVehicle> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;

        }


        /**
         * Inflates a new row on every call without reusing convertView, then fills in the
         * description and check mark for the vehicle at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(resourceId, parent, false);

            SmartcarVehicle smartcarVehicle = values.get(position);

            String id = smartcarVehicle.getId();
            String make = smartcarVehicle.getMake();
            String model = smartcarVehicle.getModel();
            String year = smartcarVehicle.getYear();
            // Joins year, make and model with single spaces, e.g. "2018", "A" and "B" give "2018 A
            // B"; empty fields leave extra spaces.
            String description = year + " " + make + " " + model;

            TextView vehicleDescriptionTextView = (TextView) view.findViewById(R.id.text_vehicle_description);
            vehicleDescriptionTextView.setText(description);

            ImageView imgVehicleSelected = (ImageView) view.findViewById(R.id.img_vehicle_selected);
            // The check mark is shown only when a selection exists and equals this row's id, so
            // rows that share that id are all marked.
            int visibility = View.GONE;
            if(selectedVehicleId != null){
                if(id.equals(selectedVehicleId)){
                    visibility = View.VISIBLE;
                }
            }
            imgVehicleSelected.setVisibility(visibility);

            // The handler captures this row's id, make and model, so each row writes its own
            // values into the fragment.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Vehicle... ID [" + id + "]");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Stores the selection on the fragment and rebuilds the rows so the check mark
                    // moves to the chosen vehicle.
                    selectedVehicleId = id;
                    selectedMake = make;
                    selectedModel = model;
                    SmartcarVehicleArrayAdapter.this.notifyDataSetChanged();

                }
            });

            return view;

        }

    }



    //------------------------------------------------------------------------------------------------------------------
    // CLASS: SmartcarVehicle
    //------------------------------------------------------------------------------------------------------------------



    public class SmartcarVehicle{

        /**
         * Holds one vehicle's fields as read from the JSON; they are set once in the constructor
         * and only read through the getters.
         */
        private String id;
        private String make;
        private String model;
        private String year;


        public SmartcarVehicle(String id, String make, String model, String year) {
            this.id = id;
            this.make = make;
            this.model = model;
            this.year = year;
        }


        public String getId() {
            return id;
        }


        public String getMake() {
            return make;
        }


        public String getModel() {
            return model;
        }


        public String getYear() {
            return year;
        }


    }

}
