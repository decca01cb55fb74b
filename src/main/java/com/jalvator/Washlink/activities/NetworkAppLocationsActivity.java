package com.jalvator.Washlink.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The car washes of the network: loads the network app content and lists its locations; a tap
 * opens that location's detail.
 */
public class NetworkAppLocationsActivity extends BaseActivity {

    BroadcastReceiver broadcastReceiver;
    ListView listView;
    ArrayList<JSONObject> locations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_locations);
        Log.i("INFO", "Inside NetworkAppLocationsActivity onCreate...");

        listView = (ListView) findViewById(R.id.listview_network_app_locations);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                Intent intent = new Intent(NetworkAppLocationsActivity.this, NetworkAppLocationDetailActivity.class);
                intent.putExtra("com.jalvator.Washlink.KEY_APP_ID_SELECTED", locations.get(position).optString("appId"));
                intent.putExtra("com.jalvator.Washlink.KEY_LOCATION_ID_SELECTED", locations.get(position).optString("locationId"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshView();
            }
        };
        registerReceiver(broadcastReceiver, intentFilter);
        getNetworkAppContent("com.jalvator.Washlink.SOURCE_NETWORK_APP_LOCATIONS");
    }

    @Override
    protected void onStop() {
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    private void refreshView() {
        JSONObject networkAppContent = AppManager.getInstance().networkAppContent;
        TextView titleTextView = (TextView) findViewById(R.id.top_toolbar_network_app_locations_title);
        titleTextView.setText(networkAppContent.optJSONObject("networkapp").optString("networkAppName"));
        locations.clear();
        JSONArray locationsJSONArray = networkAppContent.optJSONArray("locations");
        for (int i = 0; i < locationsJSONArray.length(); i++) {
            locations.add(locationsJSONArray.optJSONObject(i));
        }
        listView.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.list_row_network_app_location, locations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_network_app_location, parent, false);
                JSONObject location = getItem(position);
                Picasso.with(getContext()).load(location.optString("imageUrl")).placeholder(R.drawable.networkapp_location_loading).into((ImageView) rowView.findViewById(R.id.img_network_app_location_image));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_name)).setText(location.optString("locationName"));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_address)).setText(location.optString("address"));
                ((TextView) rowView.findViewById(R.id.text_network_app_location_city_state)).setText(location.optString("city") + ", " + location.optString("state"));
                return rowView;
            }
        });
    }
}
