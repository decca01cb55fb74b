/*
 * Lets the user pick optional extras for a car wash program, then passes the choice on to a
 * check-in or payment screen. When the view is created, the fragment styles the header and
 * continue button from the shared app content and starts a GET request for the extras. When the
 * response arrives, refreshCarWashExtras rebuilds the item list and binds it to the list view
 * through the inner adapter. Tapping a row adds or removes that extra in selectedCarWashExtras,
 * after checking its tags against those already chosen, and then rebuilds the list again. The
 * continue button serialises the selection into the parameters map from the fragment arguments and
 * asks TabsActivity to show the next fragment.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.CarWashExtraItem;
import com.jalvator.Washlink.utilities.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashServicesSelectExtrasFragment extends Fragment {

    //Declare members
    Context context;
    /**
     * Rows currently shown, rebuilt from jsonCarWashExtras on every refresh; the adapter holds
     * this same list instance.
     */
    ArrayList<CarWashExtraItem> extras = new ArrayList<>();
    /**
     * Extras the user has chosen; the adapter tests membership with contains, so matching depends
     * on how CarWashExtraItem defines equality.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();
    /**
     * Last array returned by the web service; it stays null until the first successful response,
     * and refreshCarWashExtras reads it.
     */
    JSONArray jsonCarWashExtras;
    ListView listView;
    TextView extrasSummaryLabel;
    TextView infoMessage;
    FrameLayout frameLayout;

    /**
     * Both onAttach overloads route into onAttachToContext, so the context field is set whichever
     * one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashServicesSelectExtrasFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashServicesSelectExtrasFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * The stored context is used to load images, animations and the adapter, and onDetach sets it
     * back to null.
     */
    private void onAttachToContext(Context context) {
        this.context=context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashServicesSelectExtrasFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashServicesSelectExtrasFragment onCreateView...");
        return layoutInflater.inflate(R.layout.fragment_car_wash_services_select_extras,viewGroup,false);
    }

    /**
     * The order matters here: the view fields must be assigned before getCarWashExtras runs,
     * because it changes their visibility and text straight away.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashServicesSelectExtrasFragment onViewCreated...");

        //Set the Company Logo
        JSONObject jsonCarWashServices = AppManager.getInstance().appContent.optJSONObject("carwashservices");
        // optString returns an empty string for a missing key, so the logo load is skipped when no
        // URL is configured.
        String carWashLogoImageUrl = jsonCarWashServices.optString("carWashLogoImageUrl");
        ImageView imageViewCompanyLogo = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        if (!carWashLogoImageUrl.trim().isEmpty()) {
            Picasso.with(context).load(carWashLogoImageUrl).into(imageViewCompanyLogo);
        }

        //Store references to main UI objects
        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_services_select_extras_info_message);
        // These references are kept as fields because the network callbacks and
        // refreshCarWashExtras update them later.
        listView = (ListView)view.findViewById(R.id.listview_car_wash_extras);
        extrasSummaryLabel = (TextView)view.findViewById(R.id.text_extras_summary);

        //Reset selected Car Wash Extras
        selectedCarWashExtras.clear();

        //Set the Car Wash Extras button
        final Button button = (Button)view.findViewById(R.id.button_continue);
        // Reads the parameters map from the arguments, which must contain a serialized HashMap
        // under BUNDLE_PARAMETERS_MAP. The selected-extras key is added only when at least one
        // extra is chosen, so an empty selection leaves that key absent.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.i("INFO","Pressed CONTINUE...");

                //Get the parameters map
                HashMap<String,String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                //Stringify the selected Car Wash Extras of the Car Wash Program and add selected extras to Map
                if (!selectedCarWashExtras.isEmpty()) {
                    // AppManager turns the selected items into one string, which the later screens
                    // read back from the map.
                    String serializedSelectedCarWashExtras = AppManager.getInstance().serializeCarWashExtras(selectedCarWashExtras);
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS", serializedSelectedCarWashExtras);
                }

                //Display corresponding fragment
                JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
                // A style value of exactly "Y" sends the user to check-in; any other value,
                // including a missing key, goes to payment.
                String singleWashCheckInAfterMenu = jsonStyles.optString("singleWashCheckInAfterMenu");

                if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")) {
                    //Display Check-In fragment
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesCheckIn","",false,parametersMap);
                }
                else {
                    //Display Payment/Tip fragment
                    String carWashServicesPaymentFragment = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe";
                    // Picks the payment screen from the configured processor: REALEX gives the
                    // Realex fragment and MONERIS gives the Moneris fragment. Any other value
                    // keeps the Stripe default set on the line before.
                    carWashServicesPaymentFragment = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CarWashServicesPaymentMoneris" : carWashServicesPaymentFragment;
                    ((TabsActivity)getActivity()).displayFragment(carWashServicesPaymentFragment,"",false,parametersMap);
                }

            }
        });

        //Get colors of background
        JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");
        // Both gradient colours must be valid before the button style changes; otherwise the
        // layout's own background stays in place.
        String colorButtonEnabledBackgroundTopLeft = jsonStyles.optString("buttonEnabledBackgroundColorTopLeft");
        String colorButtonEnabledBackgroundBottomRight = jsonStyles.optString("buttonEnabledBackgroundColorBottomRight");

        boolean isColorButtonEnabledBackgroundTopLeftSet = true;
        boolean isColorButtonEnabledBackgroundBottomRightSet = true;

        // A colour counts as set only if it is non-null, not the literal text "null", non-empty
        // and contains "rgb", the format getColorWithRGB is given.
        if ((colorButtonEnabledBackgroundTopLeft == null) || ("null".equals(colorButtonEnabledBackgroundTopLeft)) || colorButtonEnabledBackgroundTopLeft.isEmpty()
                || (colorButtonEnabledBackgroundTopLeft.indexOf("rgb") == -1)) {
            isColorButtonEnabledBackgroundTopLeftSet = false;
        }

        if ((colorButtonEnabledBackgroundBottomRight == null) || ("null".equals(colorButtonEnabledBackgroundBottomRight)) || colorButtonEnabledBackgroundBottomRight.isEmpty()
                || (colorButtonEnabledBackgroundBottomRight.indexOf("rgb") == -1)) {
            isColorButtonEnabledBackgroundBottomRightSet = false;
        }

        //If button styles are set, set background colors
        if (isColorButtonEnabledBackgroundTopLeftSet && isColorButtonEnabledBackgroundBottomRightSet) {
            // The top-left and bottom-right colours are drawn as a top-to-bottom gradient on a
            // rectangle with corners rounded by 8 dp, converted to pixels.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    AppManager.getInstance().getColorWithRGB(colorButtonEnabledBackgroundTopLeft),
                    AppManager.getInstance().getColorWithRGB(colorButtonEnabledBackgroundBottomRight)});
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            button.setBackground(gd);
        }

        //Get and Refresh Car Wash Extras
        getCarWashExtras();

        //Set animation
        Animation topAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // The three slide-in animations run on the logo, the call-to-action text and the list each
        // time the view is created.
        Animation leftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView callToActionText = (TextView)view.findViewById(R.id.text_car_wash_services_extras_call_to_action);

        // The list view is animated even while it is still hidden for loading.
        imageViewCompanyLogo.startAnimation(topAnimation);
        callToActionText.startAnimation(leftAnimation);
        listView.startAnimation(bottomAnimation);

    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashServicesSelectExtrasFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashServicesSelectExtrasFragment onStop...");
        super.onStop();
    }

    /**
     * Clearing context lets the response listener detect that the fragment has been detached and
     * drop late results.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashServicesSelectExtrasFragment onDetach...");
        super.onDetach();
        context=null;
    }

    //Method to Refresh Car Wash Extras List
    private void refreshCarWashExtras() {

        // Rebuilds the rows from jsonCarWashExtras, so it must run only after a response has been
        // stored. It is called again after each selection change so that checkmarks and the
        // summary count are redrawn.
        Log.i("INFO","Refresh Car Wash Extras...");

        //Clear the Car Wash Extras in the Array List
        extras.clear();

        //Build Extras in the Array List from JSONArray
        for (int i=0; i<jsonCarWashExtras.length(); i++) {
            // Every field is read with optString, so a missing key becomes an empty string rather
            // than throwing an exception.
            JSONObject jsonCarWashExtra = jsonCarWashExtras.optJSONObject(i);
            String extraId = jsonCarWashExtra.optString("extraId");
            String extraName = jsonCarWashExtra.optString("extraName");
            String extraDescription = jsonCarWashExtra.optString("extraDescription");
            String price = jsonCarWashExtra.optString("price");
            String textColor = jsonCarWashExtra.optString("textColor");
            String gradientTopColor = jsonCarWashExtra.optString("gradientTopColor");
            String gradientBottomColor = jsonCarWashExtra.optString("gradientBottomColor");
            String downgrade = jsonCarWashExtra.optString("downgrade");
            String tagIds = jsonCarWashExtra.optString("tagIds");
            String applySalesTax = jsonCarWashExtra.optString("applySalesTax");
            String salesTaxAmount = jsonCarWashExtra.optString("salesTaxAmount");

            extras.add(new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount));
        }

        //Save the current position of the list
        int index = listView.getFirstVisiblePosition(); //get the position
        // Saves the scroll state before the adapter is replaced. For example, if row 3 is first
        // and its top sits 20 px above the padding, index is 3 and top is -20. An empty list gives
        // no child view, so top defaults to 0.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        //Set the adapter
        CarWashExtraItemArrayAdapter carWashExtraItemArrayAdapter = new CarWashExtraItemArrayAdapter(context, R.layout.list_row_car_wash_extra_item, extras);
        // A new adapter is set on every refresh, which resets the scroll position;
        // setSelectionFromTop afterwards restores it so a tap does not jump the list.
        listView.setAdapter(carWashExtraItemArrayAdapter);
        carWashExtraItemArrayAdapter.notifyDataSetChanged();

        //Restore the last position of the list
        listView.setSelectionFromTop(index,top);

        //Set list or info message if none
        if (extras.isEmpty()) {
            // An empty response shows a "No Extras Available" message in place of the list.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Extras Available");
        }
        else {
            listView.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);
        }

        //Set the Car Wash Extras summary
        extrasSummaryLabel.setText(selectedCarWashExtras.size()+" extra(s) added");

    }

    /**
     * Fetches the extras for the selected program at the saved location. The result arrives
     * asynchronously on the listeners defined below.
     */
    private void getCarWashExtras() {

        Log.i("INFO","Get Car Wash Extras...");

        //Hide list show the info message
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        //Define the url to use to access the web service
        String appId = AppManager.getInstance().getAppId();
        // The location id comes from shared preferences and defaults to an empty string, which is
        // then sent as an empty query value.
        String locationId = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        // The program id comes from the same arguments map that the continue button later extends.
        HashMap<String,String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramId = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        // The ids are joined into the query string as they are, without any encoding.
        String url = "https://www.carwash-service.example/ws/mobile/getcarwashextraspurchase.php?appid=" + appId + "&locationid=" + locationId + "&programid=" + selectedProgramId;

        //Define the success response listener for when the response returns from the server
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                //Show the response
                Log.i("INFO","Web Service Response (Get Car Wash Extras) = ["+response.toString()+"]");

                // A response that arrives after onDetach is ignored, so no views are updated once
                // the fragment has no context.
                if (context == null) {
                    return;
                }
                // The raw array is stored first because refreshCarWashExtras reads it from the
                // field.
                jsonCarWashExtras = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                //Refresh Car Wash Extras in List View
                refreshCarWashExtras();

            }
        };

        //Define the error response listener for when there is an error response from the server
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //Show error messsage
                Log.i("INFO","Error in Web Service Response (Get Car Wash Extras)... Error Message ["+error.getMessage()+"]");

                // On error, the "Loading..." message is replaced with an error message and no rows
                // are built.
                infoMessage.setText("Error Retrieving\nCar Wash Extras");

            }
        };

        //Create the GET request with the server URL, success response listener, and error response listener
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,url,null,responseListener,errorResponseListener) {
            // Each request sends the app access token from AppManager in a custom header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        //Disable cache
        jsonArrayRequest.setShouldCache(false);

        //Add the request to the queue in the AppManager
        RequestQueue requestQueue = AppManager.getInstance().httpRequestQueue;
        // With caching turned off, every call goes to the server instead of reusing an earlier
        // response; the shared queue in AppManager runs the request.
        requestQueue.add(jsonArrayRequest);

        Log.i("INFO","Invoked Web Service at URL [" + url + "]");

    }

    //Array adapter for the Car Wash Extra rows
    public class CarWashExtraItemArrayAdapter extends ArrayAdapter<CarWashExtraItem> {

        /**
         * The adapter is an inner class, so its rows read the fragment's selectedCarWashExtras and
         * call refreshCarWashExtras directly.
         */
        private final Context context;
        private final int resourceId;
        private final List<CarWashExtraItem> values;

        /**
         * The list given here is the fragment's extras list itself, so values changes whenever the
         * fragment clears and refills it.
         */
        public CarWashExtraItemArrayAdapter(Context context, int resource, List<CarWashExtraItem> objects) {

            super(context, resource, objects);
            this.context = context;
            this.resourceId = resource;
            this.values = objects;

        }

        /**
         * Builds one row for the extra at this position, showing its name, price, description,
         * colours and selection checkmark. The click handler attached to the row toggles the
         * selection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // If the stored context is null, the inflater comes from the host activity, or from
            // the AppManager instance when there is no activity.
            Context contextToUse = this.context;
            if (null == contextToUse) {
                if (getActivity() == null) {
                    contextToUse = AppManager.getInstance();
                }
                else {
                    contextToUse = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) contextToUse.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            final CarWashExtraItem carWashExtraItem = values.get(position);

            final String sExtraId = carWashExtraItem.getExtraId();
            final String sExtraName = carWashExtraItem.getExtraName();
            String sExtraDescription = carWashExtraItem.getExtraDescription();
            String sPrice = carWashExtraItem.getPrice();
            String sTextColor = carWashExtraItem.getTextColor();
            String sGradientTopColor = carWashExtraItem.getGradientTopColor();
            String sGradientBottomColor = carWashExtraItem.getGradientBottomColor();
            String sDowngrade = carWashExtraItem.getDowngrade();
            final String sTagIds = carWashExtraItem.getTagIds();

            Log.i("INFO","Created Car Wash Extra Item Row... Extra ID ["+sExtraId+"], Extra Name ["+sExtraName+"], Price ["+sPrice+"], Text Color ["+sTextColor+"], Gradient Top Color ["+sGradientTopColor+"], Gradient Bottom Color ["+sGradientBottomColor+"]");

            //Set text color
            boolean isTextColorSet = true;
            // Text defaults to white unless the item has a usable "rgb" colour, using the same
            // checks as the button colours.
            int textColor = Color.WHITE;
            if ((sTextColor == null) || ("null".equals(sTextColor)) || sTextColor.isEmpty() || (sTextColor.indexOf("rgb") == -1)) {
                isTextColorSet = false;
            }
            if (isTextColorSet) {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            }

            //Display the Extra name
            TextView textViewExtraName = (TextView) rowView.findViewById(R.id.text_extra_name);
            textViewExtraName.setText(sExtraName);
            textViewExtraName.setTextColor(textColor);

            //Display the Extra price
            TextView textViewExtraPrice = (TextView) rowView.findViewById(R.id.text_extra_price);
            // Whole-number prices drop their ".00" part, so "12.00" shows as the currency symbol
            // plus "12", while "12.50" stays as it is.
            textViewExtraPrice.setText(AppManager.getInstance().getCurrencySymbol() + sPrice.replace(".00",""));
            textViewExtraPrice.setTextColor(textColor);

            //Display the Extra description
            TextView textViewExtraDescription = (TextView) rowView.findViewById(R.id.text_extra_description);
            textViewExtraDescription.setText(sExtraDescription);
            textViewExtraDescription.setTextColor(textColor);

            //Set Extra bottom section container display
            int visibilityConstant = View.VISIBLE;
            // An empty description hides both the description text and its bottom container, which
            // collapses the row.
            if (sExtraDescription.isEmpty()) {
                visibilityConstant = View.GONE;
            }
            RelativeLayout containerExtraBottomSection = (RelativeLayout)rowView.findViewById(R.id.container_car_wash_extra_bottom_section);
            textViewExtraDescription.setVisibility(visibilityConstant);
            containerExtraBottomSection.setVisibility(visibilityConstant);

            ImageView imageViewExtraSelectedCheckmark = (ImageView) rowView.findViewById(R.id.image_extra_selected_checkmark);
            // INVISIBLE keeps the checkmark's space in the layout, so selected and unselected rows
            // have the same width.
            imageViewExtraSelectedCheckmark.setVisibility(View.INVISIBLE);
            if (selectedCarWashExtras.contains(carWashExtraItem)) {
                imageViewExtraSelectedCheckmark.setVisibility(View.VISIBLE);
            }

            //Set the background colors
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{AppManager.getInstance().getColorWithRGB(sGradientTopColor),
                    AppManager.getInstance().getColorWithRGB(sGradientBottomColor)});
            // The row background uses the item's two gradient colours with the same 8 dp rounded
            // corners as the continue button.
            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);
            rowView.setBackground(gd);

            // Tapping a row toggles its extra. Each branch ends in refreshCarWashExtras, except
            // for a blocked add, which only shows a dialog.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO","Selected Extra... ID ["+sExtraId+"]");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    //If the extra is already selected, remove it. Otherwise add it.
                    if (selectedCarWashExtras.contains(carWashExtraItem)) {
                        // A deselect is never blocked; the rebuilt list then clears the checkmark
                        // and lowers the count.
                        selectedCarWashExtras.remove(carWashExtraItem);
                        refreshCarWashExtras();
                    }
                    else {

                        //Check if extra being selected has tags that conflict with currently selected extras
                        boolean isPopupDisplayed = false;
                        // These lists collect bullet-prefixed names of the conflicting pair; the
                        // dialog itself shows a fixed message.
                        ArrayList<String> conflictingExtrasPairList = new ArrayList<>();
                        ArrayList<String> conflictingExtrasPairListSelectedExtras = new ArrayList<>();

                        // Each chosen extra is compared with the new one, and extras with no tags
                        // on either side are never treated as a conflict.
                        for (CarWashExtraItem selectedExtra : selectedCarWashExtras) {
                            if (!selectedExtra.getTagIds().isEmpty() && !sTagIds.isEmpty()) {

                                Log.i("INFO","Current Selected Extra Tag IDs ["+selectedExtra.getTagIds()+"], Newly Selected Extra Tag IDs ["+sTagIds+"]");

                                // Tag ids are split on commas exactly as they are, so "1, 2" gives
                                // " 2", which does not match "2".
                                List<String> currentSelectedExtraTagsList = Arrays.asList(selectedExtra.getTagIds().split(","));
                                List<String> newlySelectedExtraTagsList = Arrays.asList(sTagIds.split(","));
                                List<String> smallerList = currentSelectedExtraTagsList;
                                List<String> largerList = newlySelectedExtraTagsList;
                                String largerExtraName = selectedExtra.getExtraName();
                                String smallerExtraName = sExtraName;

                                // The shorter tag list is compared against the longer one, and on
                                // equal length the already-selected extra counts as the shorter.
                                if (currentSelectedExtraTagsList.size() <= newlySelectedExtraTagsList.size()) {
                                    smallerList = currentSelectedExtraTagsList;
                                    largerList = newlySelectedExtraTagsList;
                                    smallerExtraName = selectedExtra.getExtraName();
                                    largerExtraName = sExtraName;
                                }
                                else {
                                    smallerList = newlySelectedExtraTagsList;
                                    largerList = currentSelectedExtraTagsList;
                                    smallerExtraName = sExtraName;
                                    largerExtraName = selectedExtra.getExtraName();
                                }

                                // A conflict occurs when every tag of the shorter list appears in
                                // the longer one. For example, selected "1,2" against new "2,1,3"
                                // conflicts, but selected "1,4" against new "1,2" does not,
                                // because 4 is missing.
                                boolean isSmallerListFullyInLargerList = true;
                                for (String smallerListTagId : smallerList) {
                                    Log.i("INFO","Checking Smaller Tag ID ["+smallerListTagId+"]");
                                    if (!largerList.contains(smallerListTagId)) {
                                        isSmallerListFullyInLargerList = false;
                                    }
                                }
                                Log.i("INFO","Contains All Tags ["+isSmallerListFullyInLargerList+"]");

                                if (isSmallerListFullyInLargerList) {

                                    // The first conflicting pair found ends the scan, so at most
                                    // one pair is recorded.
                                    isPopupDisplayed = true;
                                    conflictingExtrasPairList.add("\u2022 " + largerExtraName);
                                    conflictingExtrasPairListSelectedExtras.add("\u2022 " + smallerExtraName);
                                    break;
                                }

                            }
                        }

                        //Display Alert
                        if (isPopupDisplayed) {

                            final String selectedExtrasConflictingString = TextUtils.join("\n", conflictingExtrasPairList);
                            String selectedExtrasConflictingStringToDisplay = TextUtils.join("\n", conflictingExtrasPairListSelectedExtras);

                            //Popup any compatibility issues
                            AlertDialog conflictingExtrasAlertDialog = new AlertDialog.Builder(context).create();
                            // The alert gives the user an OK button and adds nothing to the
                            // selection.
                            conflictingExtrasAlertDialog.setTitle("Oops!");
                            conflictingExtrasAlertDialog.setMessage("Some of the items you selected cannot be combined in a single order.");
                            conflictingExtrasAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();

                                        }
                                    });

                            conflictingExtrasAlertDialog.show();

                            // Returning here skips the add below, so a conflicting extra is never
                            // selected.
                            return;
                        }

                        // No conflict was found, so the extra is added and the rebuilt list shows
                        // its checkmark and the new count.
                        selectedCarWashExtras.add(carWashExtraItem);
                        refreshCarWashExtras();
                    }

                }
            });

            return rowView;

        }

    }
}
