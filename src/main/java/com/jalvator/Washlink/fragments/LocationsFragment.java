/*
 * Lists the app content's locations with their name, address and phone. Each row hides its
 * distance and checkmark and shows a coming-soon label only for entries flagged "Y". The list is
 * built once in onViewCreated from AppManager's content. A row tap opens the Contact screen,
 * titled with that location's name, with a back arrow and a map holding its id. Back returns to
 * the More screen.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operator's locations; a tap opens ContactFragment for the chosen one.
 */
public class LocationsFragment extends Fragment {

    /**
     * Set on attach and used as the adapter's context; cleared in onDetach.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside LocationsFragment onAttach(Context)...");
        this.context = context;
    }

    /**
     * On newer platform versions the Context overload's super call also reaches this method, so
     * both overloads store the same object.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside LocationsFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside LocationsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_locations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside LocationsFragment onViewCreated...");

        TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_locations_title);
        titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

        ImageView backButton = (ImageView) view.findViewById(R.id.img_locations_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
            }
        });
        // Shown only when INCLUDE_BACK_BUTTON is true; a missing key reads as false.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        // The locations are copied once, when the view is created. A missing array leaves the list
        // empty, and entries added to the content afterwards don't appear until the view is built
        // again.
        final List<JSONObject> locations = new ArrayList<>();
        JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int i = 0; locationsArray != null && i < locationsArray.length(); i++) {
            locations.add(locationsArray.optJSONObject(i));
        }

        ListView listView = (ListView) view.findViewById(R.id.listview_locations);
        listView.setAdapter(new ArrayAdapter<JSONObject>(context, R.layout.list_row_location_item, locations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused when given. Every field and all three optional views
                // are therefore set on each call, which clears anything left over from the
                // location the row showed before.
                View rowView = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_row_location_item, parent, false);
                JSONObject location = locations.get(position);
                ((TextView) rowView.findViewById(R.id.text_location_name)).setText(location.optString("locationName"));
                ((TextView) rowView.findViewById(R.id.text_location_address)).setText(location.optString("address"));
                ((TextView) rowView.findViewById(R.id.text_location_phone_number)).setText(location.optString("phoneNumber"));
                // Distance and the selected checkmark are always hidden on this screen.
                rowView.findViewById(R.id.text_location_distance).setVisibility(View.GONE);
                rowView.findViewById(R.id.image_location_selected_checkmark).setVisibility(View.GONE);
                // Only the exact string "Y" shows the label; a missing, lowercase or other value
                // hides it.
                rowView.findViewById(R.id.text_location_coming_soon).setVisibility("Y".equals(location.optString("comingSoon")) ? View.VISIBLE : View.GONE);
                return rowView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Positions index the same list the adapter was built on, so the tapped row and
                // the location always match.
                JSONObject location = locations.get(position);
                Log.i("INFO", "Selected Location [" + location.optString("locationId") + "]");

                // The Contact screen receives only the location id, under
                // KEY_SELECTED_LOCATION_ID. The location's name becomes its title, and its back
                // arrow is shown.
                HashMap<String, String> parametersMap = new HashMap<>();
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_LOCATION_ID", location.optString("locationId"));
                ((TabsActivity) getActivity()).displayFragment("Contact", location.optString("locationName"), true, parametersMap);
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside LocationsFragment onDetach...");
        super.onDetach();
        // Cleared on detach; the adapter keeps the context it was given when built.
        context = null;
    }
}
