package com.jalvator.Washlink.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one location of a network app: its image, name, address, and pay-per-use and wash club
 * menus. The location is chosen by the app ID and location ID passed as Intent extras. The screen
 * reads theme colors from AppManager.getInstance().networkAppContent, so that content must be
 * present before the styles are read further down in onCreate.
 */
public class NetworkAppLocationDetailActivity extends BaseActivity
{
    // Fields (UI components).
    Context context;
    RelativeLayout locationDetailContainer;
    TextView infoMessage;
    ImageView locationImage;
    TextView locationName;
    TextView locationAddress;
    TextView locationCityState;
    RelativeLayout payPerUseMenuSection;
    RelativeLayout washClubMenuSection;
    ExpandableHeightListView listViewSingleUseMenuItems;
    ExpandableHeightListView listViewWashClubMenuItems;

    // Fields (other).
    JSONObject networkAppLocationDetail = null;
    ArrayList<SingleUseMenuItem> singleUseMenuItems = new ArrayList<SingleUseMenuItem>();
    ArrayList<WashClubMenuItem> washClubMenuItems = new ArrayList<WashClubMenuItem>();


    // Method to create this activity.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Associate this activity with its layout file.
        setContentView(R.layout.activity_network_app_location_detail);
        Log.i("", "Inside NetworkAppLocationDetailActivity onCreate...");

        // Initialize local variables.
        context = this;

        // If this activity is being re-created (perhaps due to screen orientation change), restore any data we saved.
        if (savedInstanceState != null)
        {
            try
            {
                Log.i("INFO", "AppManager.networkAppContent null [" + (AppManager.getInstance().networkAppContent == null) + "], JSON_NETWORK_APP_CONTENT null [" + (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") == null) + "]");
                // Restores the content only when the shared AppManager lost it, as happens when
                // the process is recreated, and the bundle holds the JSON string written in
                // onSaveInstanceState. If the singleton still holds content, it is kept rather
                // than overwritten by the saved copy.
                if (AppManager.getInstance().networkAppContent == null && savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null)
                {
                    AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                }
            }
            catch (JSONException e)
            {
                // A malformed saved string is only logged. networkAppContent then stays null, and
                // the styles lookup below depends on it.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }

        // Get App ID and Location ID.
        final String sAppIdSelected = getIntent().getExtras().getString("com.jalvator.Washlink.KEY_APP_ID_SELECTED");
        // Both IDs must be present as extras. getNetworkAppLocationDetail reads the same two keys
        // again to build the request URL.
        final String sLocationIdSelected = getIntent().getExtras().getString("com.jalvator.Washlink.KEY_LOCATION_ID_SELECTED");
        Log.i("INFO", "Selected App ID [" + sAppIdSelected + "], Selected Location ID [" + sLocationIdSelected + "]");

        // Create onClick action for the Back button.
        ImageView backButton = (ImageView)findViewById(R.id.img_network_app_location_detail_back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Starts a new locations activity rather than finishing this one, so the back
                // stack grows with each press.
                Intent goToLocationsActivity = new Intent(AppManager.getInstance(), NetworkAppLocationsActivity.class);                    // Create the Intent.
                startActivity(goToLocationsActivity);                                                                                        // Navigate to the Network App Locations (list) activity.
            }
        });

        // Create onClick action for the Select Car Wash button.
        Button selectCarWashButton = (Button)findViewById(R.id.button_select_car_wash);
        selectCarWashButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed SELECT CAR WASH");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Save selected App ID and Location ID to device storage.
                SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                // These keys match the Intent extra keys, so later screens can read the selection
                // back from storage under the same names.
                editor.putString("com.jalvator.Washlink.KEY_APP_ID_SELECTED", sAppIdSelected);
                editor.putString("com.jalvator.Washlink.KEY_LOCATION_ID_SELECTED", sLocationIdSelected);
                // commit() writes synchronously, so the stored IDs are in place before the summary
                // activity starts and reads them.
                editor.commit();

                // Navigate to the app summary activity.
                Intent goToNetworkAppSummaryActivity = new Intent(AppManager.getInstance(), NetworkAppSummaryActivity.class);                // Create the Intent.
                startActivity(goToNetworkAppSummaryActivity);                                                                                // Start the Network App Summary activity.
            }
        });

        // Get app theme colors from network app content.
        String gradientColor1 = AppManager.getInstance().networkAppContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String gradientColor2 = AppManager.getInstance().networkAppContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A color counts as defined only if it is non-empty, not the text "null", and contains
        // "rgb" somewhere. For example, "rgb(0,120,200)" passes, while "#0078C8" fails and keeps
        // the layout's default background.
        boolean bIsGradientColor1Defined = gradientColor1 != null && ! "null".equals(gradientColor1) && ! gradientColor1.isEmpty() && gradientColor1.indexOf("rgb") >= 0;      // Determine whether color is defined in the incoming parameter.
        boolean bIsGradientColor2Defined = gradientColor2 != null && ! "null".equals(gradientColor2) && ! gradientColor2.isEmpty() && gradientColor2.indexOf("rgb") >= 0;      // Determine whether color is defined in the incoming parameter.

        // Set the select car wash button background if defined.
        if (bIsGradientColor1Defined && bIsGradientColor2Defined)
        {
            int[] gradientColors = new int[] {AppManager.getInstance().getColorWithRGB(gradientColor1), AppManager.getInstance().getColorWithRGB(gradientColor2)};    // Create array of integer colors from input values.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            // The corner radius of 8 dp is converted to pixels for the device. The same radius is
            // used for the list row backgrounds.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            selectCarWashButton.setBackground(gradientDrawable);
        }

        // Get references to UI components.
        infoMessage = (TextView)findViewById(R.id.text_network_app_location_detail_info_message);
        locationDetailContainer = (RelativeLayout)findViewById(R.id.container_network_app_location_details);
        locationImage = (ImageView)findViewById(R.id.img_network_app_location_image);
        locationName = (TextView)findViewById(R.id.text_network_app_location_name);
        locationAddress = (TextView)findViewById(R.id.text_network_app_location_address);
        locationCityState = (TextView)findViewById(R.id.text_network_app_location_city_state);
        payPerUseMenuSection = (RelativeLayout)findViewById(R.id.section_pay_per_use_menu);
        washClubMenuSection = (RelativeLayout)findViewById(R.id.section_wash_club_menu);
        listViewSingleUseMenuItems = (ExpandableHeightListView)findViewById(R.id.listview_pay_per_use_menu_items);
        listViewWashClubMenuItems = (ExpandableHeightListView)findViewById(R.id.listview_wash_club_menu_items);

        // Initially display message.
        locationDetailContainer.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Get the network app location detail.
        getNetworkAppLocationDetail();
    }



    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        Log.i("INFO", "Inside NetworkAppLocationDetailActivity onSaveInstanceState...");
        // Only the network app content is saved, as a JSON string. The location detail is fetched
        // again instead.
        if (AppManager.getInstance().networkAppContent != null) {savedInstanceState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());}
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside NetworkAppLocationDetailActivity onRestoreInstanceState...");
    }



    @Override
    protected void onStart()
    {
        super.onStart();
        Log.i("INFO", "Inside NetworkAppLocationDetailActivity onStart...");
    }



    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i("INFO", "Inside NetworkAppLocationDetailActivity onResume...");
    }



    @Override
    protected void onStop()
    {
        Log.i("INFO", "Inside NetworkAppLocationDetailActivity onStop...");

        super.onStop();
    }



    // Method to display the network app location details.
    private void displayLocationDetails()
    {
        Log.i("INFO", "Display Location Details");

        // Toggle the UI components.
        infoMessage.setVisibility(View.GONE);
        locationDetailContainer.setVisibility(View.VISIBLE);

        // Load and display the network app location image.
        String locationImageURL = networkAppLocationDetail.optJSONObject("location").optString("imageUrl");
        // The placeholder image shows until Picasso finishes loading the URL.
        Picasso.with(context).load(locationImageURL).placeholder(R.drawable.networkapp_location_loading).into(locationImage);

        // Load and display the network app location name.
        String locationNameValue = networkAppLocationDetail.optJSONObject("location").optString("locationName");
        locationName.setText(locationNameValue);

        // Load and display the network app location address.
        String locationAddressValue = networkAppLocationDetail.optJSONObject("location").optString("address");
        locationAddress.setText(locationAddressValue);

        // Load and display the network app location city and state.
        String locationCityStateValue = networkAppLocationDetail.optJSONObject("location").optString("city") + ", " + networkAppLocationDetail.optJSONObject("location").optString("state");
        locationCityState.setText(locationCityStateValue);

        // Load and display the network app location pay per use menu section.
        if (networkAppLocationDetail.optJSONArray("singleusemenuitems").length() > 0)
        {
            payPerUseMenuSection.setVisibility(View.VISIBLE);                                                                            // Display the Pay Per Use Menu section.
            // Clearing first keeps a repeated display from appending the same items twice, because
            // the list field lives as long as the activity.
            singleUseMenuItems.clear();                                                                                                 // Clear the current list.
            for (int i = 0; i < networkAppLocationDetail.optJSONArray("singleusemenuitems").length(); i++)                                       // Load the pay per use menu items into the list.
            {
                JSONObject thisSingleUseMenuItem = networkAppLocationDetail.optJSONArray("singleusemenuitems").optJSONObject(i);
                String programNameValue = thisSingleUseMenuItem.optString("programName");
                String programDescriptionValue = thisSingleUseMenuItem.optString("programDescription");
                String priceValue = thisSingleUseMenuItem.optString("price");
                String perMinuteValue = thisSingleUseMenuItem.optString("perMinute");
                // Both perMinute and hidePrice are kept as strings and compared against "Y" in the
                // adapter.
                String hidePriceValue = thisSingleUseMenuItem.optString("hidePrice");
                String textColorValue = thisSingleUseMenuItem.optString("textColor");
                String gradientTopColorValue = thisSingleUseMenuItem.optString("gradientTopColor");
                String gradientBottomColorValue = thisSingleUseMenuItem.optString("gradientBottomColor");
                singleUseMenuItems.add(new SingleUseMenuItem(programNameValue, programDescriptionValue, priceValue, perMinuteValue, hidePriceValue, textColorValue, gradientTopColorValue, gradientBottomColorValue));
            }

            // Display the single use menu items.
            SingleUseMenuItemArrayAdapter singleUseMenuItemAdapter = new SingleUseMenuItemArrayAdapter(this, R.layout.list_row_car_wash_program_item_gradient, singleUseMenuItems);
            listViewSingleUseMenuItems.setAdapter(singleUseMenuItemAdapter);
            // setAdapter already binds the list, and the notify call asks for a redraw from the
            // freshly filled list.
            singleUseMenuItemAdapter.notifyDataSetChanged();
            listViewSingleUseMenuItems.setExpanded(true);
        }
        else
        {
            payPerUseMenuSection.setVisibility(View.GONE);                                                                               // Do not display the Pay Per Use Menu section.
        }

        // Load and display the network app location wash club menu section.
        if (networkAppLocationDetail.optJSONArray("washclubmenuitems").length() > 0)
        {
            washClubMenuSection.setVisibility(View.VISIBLE);                                                                             // Display the Wash Club Menu section.
            // Cleared for the same reason as the single-use list: the field is reused across
            // displays.
            washClubMenuItems.clear();                                                                                                  // Clear the current list.
            for (int i = 0; i < networkAppLocationDetail.optJSONArray("washclubmenuitems").length(); i++)                                        // Load the wash club menu items into the list.
            {
                JSONObject thisWashClubMenuItem = networkAppLocationDetail.optJSONArray("washclubmenuitems").optJSONObject(i);
                String planNameValue = thisWashClubMenuItem.optString("planName");
                String planDescriptionValue = thisWashClubMenuItem.optString("planDescription");
                String planMonthlyPriceValue = thisWashClubMenuItem.optString("planMonthlyPrice");
                String textColorValue = thisWashClubMenuItem.optString("textColor");
                String gradientTopColorValue = thisWashClubMenuItem.optString("gradientTopColor");
                String gradientBottomColorValue = thisWashClubMenuItem.optString("gradientBottomColor");
                washClubMenuItems.add(new WashClubMenuItem(planNameValue, planDescriptionValue, planMonthlyPriceValue, textColorValue, gradientTopColorValue, gradientBottomColorValue));
            }

            // Display the wash club menu items.
            WashClubMenuItemArrayAdapter washClubMenuItemAdapter = new WashClubMenuItemArrayAdapter(this, R.layout.list_row_car_wash_membership_plan_gradient, washClubMenuItems);
            listViewWashClubMenuItems.setAdapter(washClubMenuItemAdapter);
            washClubMenuItemAdapter.notifyDataSetChanged();
            listViewWashClubMenuItems.setExpanded(true);
        }
        else
        {
            washClubMenuSection.setVisibility(View.GONE);                                                                                // Do not display the Wash Club Menu section.
        }
    }



    // Method to get the network app location detail.
    private void getNetworkAppLocationDetail()
    {
        Log.i("INFO", "Get Network App Location Detail...");

        // Create the web service URL.
        String fullURL = "https://www.carwash-service.example/ws/mobile/getnetworkapplocationdetail.php?" + "networkappid=xxxxxxxxxxxx" + "&appid=" + getIntent().getExtras().getString("com.jalvator.Washlink.KEY_APP_ID_SELECTED") + "&locationid=" + getIntent().getExtras().getString("com.jalvator.Washlink.KEY_LOCATION_ID_SELECTED");

        // Create the Volley success listener.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Get Network App Location Detail) = [" + response.toString() + "]");
                AppManager.getInstance().printFormattedJsonObject(response);

                // Load the network app location detail data.
                networkAppLocationDetail = response;
                // A non-null response replaces any earlier detail and rebuilds the whole screen
                // from it.
                if (networkAppLocationDetail != null) {displayLocationDetails();}
            }
        };

        // Create the Volley error listener.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Network App Location Detail)... Error Message [" + error.getMessage() + "]");
                // The container stays hidden, so this message is the only thing the user sees
                // after a failure.
                infoMessage.setText("Error Loading.\n\nTry Again.");
            }
        };

        // Invoke the web service.
        JsonObjectRequest request = new JsonObjectRequest(fullURL, null, responseListener, errorListener);          // Create a new request.
        // Caching is off, so each visit gets the current menu and prices from the server.
        request.setShouldCache(false);                                                                              // Disable Volley's web service caching feature for this request.
        // The arguments are Volley's default timeout, max retries of -1 and a backoff multiplier
        // of 1. Volley retries while its retry count is at or below the maximum, and 0 <= -1 is
        // false, so the first failure or timeout goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1f));              // Disable Volley's retry feature for this request.
        AppManager.getInstance().httpRequestQueue.add(request);                                                     // Add the request to Volley's request queue (invoke the web service).
        Log.i("INFO", "Invoked Web Service at URL [" + fullURL + "]");
    }



    // Class definition for SingleUseMenuItem.
    public class SingleUseMenuItem
    {
        // Fields.
        private String programName;
        private String programDescription;
        private String price;
        private String perMinute;
        private String hidePrice;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;


        // Method to instantiate a SingleUseMenuItem.
        public SingleUseMenuItem(String programName, String programDescription, String price, String perMinute, String hidePrice, String textColor, String gradientTopColor, String gradientBottomColor)
        {
            this.programName = programName;
            this.programDescription = programDescription;
            this.price = price;
            this.perMinute = perMinute;
            this.hidePrice = hidePrice;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
        }


        // Methods to get SingleUseMenuItem variable data.
        public String getProgramName() { return(programName);}
        public String getProgramDescription() { return(programDescription);}
        public String getPrice() { return(price);}
        public String getPerMinute() { return(perMinute);}
        public String getHidePrice() { return(hidePrice);}
        public String getTextColor() { return(textColor);}
        public String getGradientTopColor() { return(gradientTopColor);}
        public String getGradientBottomColor() { return(gradientBottomColor);}
    }



    // Class definition for WashClubMenuItem.
    public class WashClubMenuItem
    {
        // Fields.
        private String planName;
        private String planDescription;
        private String planMonthlyPrice;
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;


        // Method to instantiate a WashClubMenuItem.
        public WashClubMenuItem(String planName, String planDescription, String planMonthlyPrice, String textColor, String gradientTopColor, String gradientBottomColor)
        {
            this.planName = planName;
            this.planDescription = planDescription;
            this.planMonthlyPrice = planMonthlyPrice;
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
        }


        // Methods to get WashClubMenuItem variable data.
        public String getPlanName() { return(planName);}
        public String getPlanDescription() { return(planDescription);}
        public String getPlanMonthlyPrice() { return(planMonthlyPrice);}
        public String getTextColor() { return(textColor);}
        public String getGradientTopColor() { return(gradientTopColor);}
        public String getGradientBottomColor() { return(gradientBottomColor);}
    }



    // Class definition for displaying single use menu items.
    public class SingleUseMenuItemArrayAdapter extends ArrayAdapter<SingleUseMenuItem>
    {
        // Fields.
        private final Context context;
        private final int resourceId;
        private final List<SingleUseMenuItem> values;


        // Method to create the adapter.
        public SingleUseMenuItemArrayAdapter(Context context, int resourceId, List<SingleUseMenuItem> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        // Method to get the data to be displayed.
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get a layout inflater for the list row item.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Get the rowView object for this list row item.
            View rowView = inflater.inflate(this.resourceId, parent, false);

            // Get data to be displayed for this row.
            SingleUseMenuItem singleUseMenuItem = this.values.get(position);
            String programName = singleUseMenuItem.getProgramName();
            String programDescription = singleUseMenuItem.getProgramDescription();
            String price = singleUseMenuItem.getPrice();
            String perMinute = singleUseMenuItem.getPerMinute();
            String hidePrice = singleUseMenuItem.getHidePrice();
            String textColor = singleUseMenuItem.getTextColor();
            String gradientTopColor = singleUseMenuItem.getGradientTopColor();
            String gradientBottomColor = singleUseMenuItem.getGradientBottomColor();

            // Set text color in UI components.
            boolean bIsTextColorDefined = !(textColor == null || "null".equals(textColor) || textColor.isEmpty() || textColor.indexOf("rgb") < 0);       // Determine whether color is defined in the incoming parameter.
            // If no usable text color is given, white (255, 255, 255) is used for the name, price
            // and description alike.
            int rgbTextColor = (bIsTextColorDefined) ? AppManager.getInstance().getColorWithRGB(textColor) : Color.WHITE;                        // If the color is defined, use the incoming parameter; otherwise just default to white.

            // Create the Program Name UI component with the program name information to be displayed.
            TextView viewProgramName = (TextView) (rowView.findViewById(R.id.text_car_wash_program_name));
            viewProgramName.setText(programName);
            viewProgramName.setTextColor(rgbTextColor);

            // Create the Price UI component with the price information to be displayed.
            String priceLabel = AppManager.getInstance().getCurrencySymbol(networkAppLocationDetail.optJSONObject("location").optString("currencyCode")) + price;
            // This removes every ".00" in the label, so "$12.00" becomes "$12" while "$12.50"
            // stays as it is.
            priceLabel = priceLabel.replace(".00", "");
            // The check is case-sensitive, so only an exact "Y" adds the suffix. For example, "$3"
            // becomes "$3 / min".
            if (perMinute.equals("Y")) {priceLabel = priceLabel + " / min";}
            TextView viewPrice = (TextView) (rowView.findViewById(R.id.text_car_wash_program_price));
            // When hidePrice is "Y", the price view stays in the row but shows empty text.
            viewPrice.setText((hidePrice.equals("Y")) ? "" : priceLabel);
            viewPrice.setTextColor(rgbTextColor);

            // Hide the Discount Description UI component.
            TextView viewDiscountDescription = (TextView) (rowView.findViewById(R.id.text_car_wash_discount_description));
            // The row layout also carries a discount field, which this screen never fills, so it
            // is removed from the layout.
            viewDiscountDescription.setVisibility(View.GONE);

            // Create the Program Description UI component with the description information to be displayed.
            TextView viewProgramDescription = (TextView) (rowView.findViewById(R.id.text_car_wash_program_description));
            viewProgramDescription.setText(programDescription);
            viewProgramDescription.setTextColor(rgbTextColor);

            // Set the single use menu item container (row) background (gradient) colors.
            Drawable drawable = null;
            boolean bIsGradientTopColorDefined = !(gradientTopColor == null || "null".equals(gradientTopColor) || gradientTopColor.isEmpty() || gradientTopColor.indexOf("rgb") < 0);               // Determine whether color is defined in the incoming parameter.
            boolean bIsGradientBottomColorDefined = !(gradientBottomColor == null || "null".equals(gradientBottomColor) || gradientBottomColor.isEmpty() || gradientBottomColor.indexOf("rgb") < 0);      // Determine whether color is defined in the incoming parameter.
            // The row gets a custom gradient only when both colors are defined. Otherwise it falls
            // back to the shared drawable below.
            if (bIsGradientTopColorDefined && bIsGradientBottomColorDefined)
            {
                int[] gradientColors = new int[] {AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor)};  // Create array of integer colors from input values.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                drawable = gradientDrawable;
            }
            else
            {
                // Both adapters use the same fallback drawable.
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            // Set the background (gradient) colors.
            rowView.setBackground(drawable);

            // Return the rowView object to be displayed for this row.
            return(rowView);
        }
    }



    // Class definition for displaying wash club menu items.
    public class WashClubMenuItemArrayAdapter extends ArrayAdapter<WashClubMenuItem>
    {
        // Fields.
        private final Context context;
        private final int resourceId;
        private final List<WashClubMenuItem> values;


        // Method to create the adapter.
        public WashClubMenuItemArrayAdapter(Context context, int resourceId, List<WashClubMenuItem> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }


        // Method to get the data to be displayed.
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get a layout inflater for the list row item.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Get the rowView object for this list row item.
            View rowView = inflater.inflate(this.resourceId, parent, false);

            // Get data to be displayed for this row.
            WashClubMenuItem washClubMenuItem = this.values.get(position);
            String planName = washClubMenuItem.getPlanName();
            String planMonthlyPrice = washClubMenuItem.getPlanMonthlyPrice();
            String planDescription = washClubMenuItem.getPlanDescription();
            String gradientTopColor = washClubMenuItem.getGradientTopColor();
            String gradientBottomColor = washClubMenuItem.getGradientBottomColor();
            String textColor = washClubMenuItem.getTextColor();

            // Set text color in UI components.
            boolean bIsTextColorDefined = !(textColor == null || "null".equals(textColor) || textColor.isEmpty() || textColor.indexOf("rgb") < 0);       // Determine whether color is defined in the incoming parameter.
            int rgbTextColor = (bIsTextColorDefined) ? AppManager.getInstance().getColorWithRGB(textColor) : Color.WHITE;                        // If the color is defined, use the incoming parameter; otherwise just default to white.

            // Create the Program Name UI component with the plan name information to be displayed.
            TextView viewProgramName = (TextView) (rowView.findViewById(R.id.text_car_wash_program_name));
            viewProgramName.setText(planName);
            viewProgramName.setTextColor(rgbTextColor);

            // Create the Member Price UI component with the price information to be displayed.
            String priceLabel = AppManager.getInstance().getCurrencySymbol(networkAppLocationDetail.optJSONObject("location").optString("currencyCode")) + planMonthlyPrice.replace(".00", "");
            TextView viewMemberPrice = (TextView) (rowView.findViewById(R.id.text_car_wash_member_price));
            viewMemberPrice.setText(priceLabel);
            viewMemberPrice.setTextColor(rgbTextColor);

            // Create the "Per Month" UI component with the text to be displayed.
            priceLabel = "per month";
            TextView viewMemberPerMonth = (TextView) (rowView.findViewById(R.id.text_car_wash_member_per_month));
            viewMemberPerMonth.setTextColor(rgbTextColor);
            viewMemberPerMonth.setText(priceLabel);

            // Create the Program Description UI component with the description information to be displayed.
            TextView viewProgramDescription = (TextView) (rowView.findViewById(R.id.text_car_wash_program_description));
            viewProgramDescription.setText(planDescription);
            viewProgramDescription.setTextColor(rgbTextColor);

            // Set the wash club menu item container (row) background (gradient) colors.
            Drawable drawable = null;
            boolean bIsGradientTopColorDefined = !(gradientTopColor == null || "null".equals(gradientTopColor) || gradientTopColor.isEmpty() || gradientTopColor.indexOf("rgb") < 0);               // Determine whether color is defined in the incoming parameter.
            boolean bIsGradientBottomColorDefined = !(gradientBottomColor == null || "null".equals(gradientBottomColor) || gradientBottomColor.isEmpty() || gradientBottomColor.indexOf("rgb") < 0);      // Determine whether color is defined in the incoming parameter.
            // The same rule applies as for single-use rows: a gradient only when both ends are
            // defined, otherwise the shared fallback drawable.
            if (bIsGradientTopColorDefined && bIsGradientBottomColorDefined)
            {
                int[] gradientColors = new int[] {AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor)};  // Create array of integer colors from input values.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                drawable = gradientDrawable;
            }
            else
            {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            // Set the background (gradient) colors.
            rowView.setBackground(drawable);

            // Return the rowView object to be displayed for this row.
            return(rowView);
        }
    }
}
