/*
 * Shows the stored preferred location as a name and address, lists the app content's other
 * locations below it, and makes a tapped row's location the preferred one. onViewCreated reads the
 * arguments, wires the back and confirm buttons and the list, then calls refreshView. refreshView
 * rebuilds otherLocations from the id in shared preferences. The row click handler indexes that
 * same list, so the list and its adapter are always rebuilt together. selectLocation stores the
 * new id, asks the hosting TabsActivity to reload its data and ends with another refreshView.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;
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
 * Shows the location the order is for (the stored preferred location), lets the user pick another
 * of the content's locations, and returns to the screen that opened it (named in the
 * KEY_PREVIOUS_CONFIRM_LOCATION_... keys of the map).
 */
public class ConfirmLocationFragment extends Fragment {

    Context context;
    /**
     * Raw map taken from the arguments. displayPreviousFragment reads the caller's fragment id,
     * title and back-button flag from it and passes the whole map back to that caller.
     */
    HashMap bundleParametersMap;
    TextView locationNameTextView;
    TextView locationAddressTextView;
    ListView listView;
    /**
     * Holds the locations other than the preferred one, in content order. refreshView clears and
     * refills this one instance, and the row click listener looks entries up in it by list
     * position.
     */
    ArrayList<JSONObject> otherLocations = new ArrayList<>();

    public ConfirmLocationFragment() {
        // Required empty public constructor
    }

    /**
     * The framework's Context overload also calls the Activity overload through super when a host
     * activity exists. On newer platform versions both overloads therefore run and store the same
     * object; older versions call only the Activity one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ConfirmLocationFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ConfirmLocationFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ConfirmLocationFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ConfirmLocationFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_confirm_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ConfirmLocationFragment onViewCreated...");

        // Read before the buttons are wired because both click handlers end in
        // displayPreviousFragment, which reads this field.
        bundleParametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_confirm_location_title);
        titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

        ImageView backButton = (ImageView) view.findViewById(R.id.img_confirm_location_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                displayPreviousFragment();
            }
        });
        // The back arrow is shown only when the caller passed INCLUDE_BACK_BUTTON as true; a
        // missing key reads as false and hides it.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        locationNameTextView = (TextView) view.findViewById(R.id.text_confirm_location_name);
        locationAddressTextView = (TextView) view.findViewById(R.id.text_confirm_location_address);

        // Confirm saves nothing of its own. A new location is already stored the moment a row is
        // tapped, so confirming only returns to the caller.
        Button confirmButton = (Button) view.findViewById(R.id.button_confirm_location);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONFIRM");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                displayPreviousFragment();
            }
        });

        listView = (ListView) view.findViewById(R.id.listview_confirm_location_other_locations);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The position maps straight into otherLocations because the adapter was built on
                // that same list. For example, with content [A, B, C] and B preferred, position 1
                // is C.
                selectLocation(otherLocations.get(position).optString("locationId"));
            }
        });

        // Draws the initial header and list before any tap.
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ConfirmLocationFragment onDetach...");
        super.onDetach();
        // Cleared on detach; the adapter built in refreshView keeps its own copy of the reference.
        context = null;
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // When the stored id matches no entry, the header keeps the placeholder name and a blank
        // address, and every location is listed.
        String locationId = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                .getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        String locationName = "[...]";
        String locationAddress = "";
        // Cleared before refilling, so repeated calls, as from selectLocation, don't append
        // duplicates.
        otherLocations.clear();
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        // A missing locations array leaves the list empty. An entry matching the stored id fills
        // the header; if two entries share that id, the later one's name and address win and
        // neither is listed. For example, ids [A, B, C] with B stored give header B and list [A,
        // C].
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject location = locations.optJSONObject(i);
            if (location.optString("locationId").equals(locationId)) {
                locationName = location.optString("locationName");
                locationAddress = location.optString("address");
            } else {
                otherLocations.add(location);
            }
        }
        locationNameTextView.setText(locationName);
        locationAddressTextView.setText(locationAddress);

        // A new adapter is made on each call, over the same list instance the click handler reads.
        listView.setAdapter(new LocationsArrayAdapter(context, R.layout.list_row_confirm_location, otherLocations));
    }

    /**
     * Stores the chosen location as the preferred one, the way Contact's "make preferred location" does.
     */
    private void selectLocation(String locationId) {
        Log.i("INFO", "Selected Location [" + locationId + "]");

        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences(
                "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.jalvator.Washlink.KEY_LOCATION_ID", locationId);
        // commit writes synchronously, unlike apply, so the id is already stored when the calls
        // below run.
        editor.commit();

        // A customer id is created only when a publishable key is configured; an empty key skips
        // this step.
        if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
            AppManager.getInstance().createStripeCustomerId();
        }

        // Tags the push-notification user with the location id. A JSONException from put is only
        // logged, so a failure here doesn't stop the activity calls below.
        try {
            JSONObject tags = new JSONObject();
            tags.put("locationId", locationId);
            OneSignal.sendTags(tags);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // The cast assumes the host is a TabsActivity. Both reloads are tagged with the same
        // source string.
        TabsActivity tabsActivity = (TabsActivity) getActivity();
        tabsActivity.saveLocationId(locationId);
        tabsActivity.getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CONFIRM_LOCATION");
        tabsActivity.getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CONFIRM_LOCATION");
        tabsActivity.getPushNotificationHistory();

        // Redrawn with the new id. For example, tapping A while B is preferred puts A in the
        // header and lists B and C.
        refreshView();
    }

    /**
     * Back to the screen that opened this one, with its title, back-button flag and map.
     */
    private void displayPreviousFragment() {
        // A missing key yields null here. The flag below is true only for the exact string "Y", so
        // "N", null or any other value means no back button.
        String previousFragmentId = (String) bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID");
        String previousMenuItemTitle = (String) bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE");
        boolean previousIncludeBackButton = "Y".equals(bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON"));
        ((TabsActivity) getActivity()).displayFragment(previousFragmentId, previousMenuItemTitle, previousIncludeBackButton, bundleParametersMap);
    }

    /**
     * Row adapter over otherLocations. Each row shows a location's name and address, and optString
     * gives an empty string for a missing field.
     */
    public class LocationsArrayAdapter extends ArrayAdapter<JSONObject> {

        private final Context context;
        private final int resourceId;
        private final List<JSONObject> values;

        public LocationsArrayAdapter(Context context, int resourceId, List<JSONObject> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            JSONObject location = values.get(position);
            ((TextView) rowView.findViewById(R.id.text_confirm_location_row_name)).setText(location.optString("locationName"));
            ((TextView) rowView.findViewById(R.id.text_confirm_location_row_address)).setText(location.optString("address"));
            return rowView;
        }
    }
}
