/*
 * Shows the paid add-on extras for a membership program the user has already picked, and lets them
 * choose some before moving on. onViewCreated binds the views, wires the Continue button and
 * starts getCarWashExtras. That method fetches the extras list as JSON through the shared Volley
 * queue. refreshCarWashExtras then turns the JSON into the extras list and rebuilds the list
 * adapter. Tapping a row toggles it in selectedCarWashExtras, unless its tag IDs clash with an
 * extra already chosen. Continue copies the selection into the parameters map from the fragment
 * arguments and passes that map to the next fragment, chosen from app configuration and the
 * activation method.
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
import android.view.SoundEffectConstants;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.CarWashExtraItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two lists hold the shared state: extras backs the ListView and selectedCarWashExtras holds the
 * user's picks. The adapter's row click handler and the Continue handler both read and change
 * them.
 */
public class CarWashMemberClubSelectExtrasFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach, so the response listener can tell that the fragment
     * has left its activity before it touches views.
     */
    Context context;

    FrameLayout frameLayout;

    TextView infoMessage, extrasSummaryLabel;
    ListView listView;

    /**
     * Rebuilt from jsonCarWashExtras on every refresh, and passed straight to the adapter as its
     * data list.
     */
    ArrayList<CarWashExtraItem> extras = new ArrayList<CarWashExtraItem>();
    /**
     * The contains and remove calls on this list use CarWashExtraItem equality to match a row item
     * against an earlier pick.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<CarWashExtraItem>();

    /**
     * Holds the last successful web service response and stays null until one arrives;
     * refreshCarWashExtras reads it and needs it set.
     */
    JSONArray jsonCarWashExtras;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both overloads can run for one attach, depending on the platform version; each stores the
     * same context, so running twice leaves the same value.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * The only place the context field is assigned, apart from being cleared in onDetach.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = layoutInflater.inflate(R.layout.fragment_car_wash_member_club_select_extras, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onViewCreated...");

        // optString returns an empty string when the key is absent, so a missing logo URL skips
        // Picasso and leaves the layout's own image in place.
        final String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView carWashAppLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
        if (!carWashLogoImageUrl.trim().isEmpty()) {
            Picasso.with(context)
                    .load(carWashLogoImageUrl)
                    .into(carWashAppLogoImageView);
        }

        infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_select_extras_info_message);
        listView = (ListView)view.findViewById(R.id.listview_car_wash_extras);
        extrasSummaryLabel = (TextView)view.findViewById(R.id.text_extras_summary);

        // The fragment instance can outlive its view, for example on the back stack, so the
        // selection is reset each time the view is rebuilt.
        selectedCarWashExtras.clear();

        Button continueButton = (Button)view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE...");

                // The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP. The same map
                // object is changed here and handed to the next fragment.
                Bundle bundle = getArguments();
                HashMap<String, String> ParametersMap = (HashMap<String, String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                // The selected-extras key is only written when something is chosen, so later pages
                // see the key as absent rather than empty.
                if (!selectedCarWashExtras.isEmpty()) {
                    ParametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS", AppManager.getInstance().serializeCarWashExtras(selectedCarWashExtras));
                }

                // Check if the checkin/payment option is to take place after pressing the Continue button on the menu page
                String checkInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberWashCheckInAfterMenu");
                if (!checkInAfterMenu.isEmpty() && checkInAfterMenu.equals("Y")) {
                    // Redirect to the Car Wash Member Club Post Check-In Page
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubPostCheckIn", "", false, ParametersMap);
                } else {
                    // With extras chosen, the flow goes to the extras payment fragment instead of
                    // straight to activation.
                    if (!selectedCarWashExtras.isEmpty()) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubExtrasStripe", "", false, ParametersMap);
                    } else {
                        // An empty order reference is stored because no extras order is created
                        // when nothing was selected.
                        ParametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");

                        // The activation method picks the next screen. For example, "qrcodetimer"
                        // opens the QR code timer page, and any value not listed falls through to
                        // the wash code page.
                        String activationMethod = ParametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");

                        if (activationMethod.equals("qrcodeautomatic")) {
                            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, ParametersMap);
                        } else if (activationMethod.equals("qrcodetimer")) {
                            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, ParametersMap);
                        } else if (activationMethod.equals("attendant")) {
                            ((TabsActivity)getActivity()).displayFragment("CarWashScanQrCode", "", false, ParametersMap);
                        } else {
                            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, ParametersMap);
                        }
                    }
                }
            }
        });

        // Must run after infoMessage and listView are bound, because it changes their visibility
        // straight away.
        getCarWashExtras();

        // Define Animations to be used
        Animation slideFromTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideFromLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideFromBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Get references to page controls to which the animations with be applied
        ImageView carWashLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Call-to-action label, looked up here only so it can be animated.
        TextView extrasCallToAction = (TextView) view.findViewById(R.id.text_car_wash_member_club_extras_call_to_action);

        // Set animations to be applied for each page control
        carWashLogoImage.startAnimation(slideFromTopFadeInAnimation);
        extrasCallToAction.startAnimation(slideFromLeftFadeInAnimation);
        // The list gets its slide-in animation here even though getCarWashExtras has just hidden
        // it until data arrives.
        listView.startAnimation(slideFromBottomFadeInAnimation);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onDetach...");
        super.onDetach();

        // Clearing the context makes a response that arrives after detach return early instead of
        // updating views.
        context = null;
    }

    /**
     * Turns jsonCarWashExtras into CarWashExtraItem objects, puts in a new adapter, keeps the
     * scroll position and updates the empty message and summary label. It is called after each
     * successful fetch and after each tap that changes the selection.
     */
    private void refreshCarWashExtras() {
        Log.i("INFO", "Refresh Car Wash Extras...");

        extras.clear();

        for (int index = 0; index < jsonCarWashExtras.length(); index++) {
            // Each field comes from optString, so a key missing from the JSON becomes an empty
            // string rather than an error.
            JSONObject extraItem = jsonCarWashExtras.optJSONObject(index);

            String extraId = extraItem.optString("extraId");  // Extra ID
            String extraName = extraItem.optString("extraName"); // Extra Name
            String extraDescription = extraItem.optString("extraDescription"); // Extra Description
            String price = extraItem.optString("price"); // Extra Price
            String textColor = extraItem.optString("textColor"); // Text Color
            String gradientTopColor = extraItem.optString("gradientTopColor"); // Gradient Top Color
            String gradientBottomColor = extraItem.optString("gradientBottomColor"); // Gradient Bottom Color
            String downgrade = extraItem.optString("downgrade"); // Downgrade
            String tagIds = extraItem.optString("tagIds"); // Tag IDs

            String applySalesTax = extraItem.optString("applySalesTax"); // Apply Sales Tax
            String salesTaxAmount = extraItem.optString("salesTaxAmount"); // Sales Tax Amount

            // The arguments are positional strings, so their order must match the CarWashExtraItem
            // constructor.
            extras.add(new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, tagIds, applySalesTax, salesTaxAmount));
        }

        // Maintain ListView Scroll Position
        int index = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        // With no child views yet, as on the first load, the offset falls back to 0.
        int top = (view == null ? 0 : view.getTop() - listView.getPaddingTop());

        // Create & Instantiate Custom ArrayAdapter
        CarWashExtraItemArrayAdapter carWashExtraItemArrayAdapter = new CarWashExtraItemArrayAdapter(context, R.layout.list_row_car_wash_extra_item, extras);
        listView.setAdapter(carWashExtraItemArrayAdapter);
        carWashExtraItemArrayAdapter.notifyDataSetChanged();

        // Restore ListView Scroll Position
        listView.setSelectionFromTop(index, top);

        // Adjust ListView based on whether Extras are Available or Not
        if (extras.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Extras Available");
        } else {
            listView.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);
        }

        // Update Label Showing Currently Selected Extras (if any)
        extrasSummaryLabel.setText(selectedCarWashExtras.size() + " extra(s) added");
    }

    /**
     * Shows a loading message, builds a GET request from the app ID, stored location ID and
     * selected program ID, and queues it. The result comes back later on the response or error
     * listener.
     */
    private void getCarWashExtras() {
        Log.i("INFO", "Get Car Wash Extras...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Gives an empty location ID when none was ever saved; the request is still sent.
        String locationId = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // Get the Current Selected Program ID from Bundle
        Bundle bundle = getArguments();
        HashMap<String, String> ParametersMap = (HashMap<String, String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The program ID comes from the same parameters map that the Continue button later passes
        // on.
        String currentSelectedProgramId = ParametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");

        // The three values are joined into the query string as appid, locationid and programid.
        String url = "https://api.carwash-service.example/ws/mobile/getcarwashextrasmember.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&programid=" + currentSelectedProgramId;

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Extras Member) = [" + response.toString() + "]");
                // The response is kept before the context check, so the data is stored even when
                // the views can no longer be updated.
                jsonCarWashExtras = response;

                if (context == null) {
                    return;
                }

                // refreshCarWashExtras sets these visibilities again based on whether the list is
                // empty; this sets the non-empty state first.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashExtras();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Extras Member)... Error Message [" + error.getMessage() + "]");
                // The list stays hidden and the message shows the error; nothing retries the
                // request.
                infoMessage.setText("Error Retrieving\nCar Wash Extras");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Each request carries the app's access token in a custom header.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Caching is off, so every view creation fetches a fresh list.
        jsonArrayRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**************************************************************/
    /***** Custom Car Wash Extra Item ArrayAdapter Subclass *******/
    /**************************************************************/
    public class CarWashExtraItemArrayAdapter extends ArrayAdapter<CarWashExtraItem> {
        /**
         * The adapter keeps its own context, row layout and data list so that getView can use them
         * directly.
         */
        private final Context context;
        private final int resourceId;
        private final List<CarWashExtraItem> values;

        /**
         * objects is the fragment's extras list itself, so the adapter shows whatever
         * refreshCarWashExtras last put in it.
         */
        public CarWashExtraItemArrayAdapter(Context context, int resource, List<CarWashExtraItem> objects) {
            super(context, resource, objects);

            this.context = context;
            resourceId = resource;
            values = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If the stored context is null, it falls back to the host activity and then to the
            // AppManager instance, so a layout inflater can still be obtained.
            Context layoutInflaterContext = context;
            if (layoutInflaterContext == null) {
                if (getActivity() == null) {
                    layoutInflaterContext = AppManager.getInstance();
                } else {
                    layoutInflaterContext = getActivity();
                }
            }

            LayoutInflater layoutInflater = (LayoutInflater)layoutInflaterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused.
            View rowView = layoutInflater.inflate(resourceId, parent, false);
            final CarWashExtraItem carWashExtraItem = values.get(position);

            final String sExtraId = carWashExtraItem.getExtraId();
            final String sExtraName = carWashExtraItem.getExtraName();
            final String extraDescription = carWashExtraItem.getExtraDescription();
            final String price = carWashExtraItem.getPrice();
            final String textColor = carWashExtraItem.getTextColor();
            final String gradientTopColor = carWashExtraItem.getGradientTopColor();
            final String gradientBottomColor = carWashExtraItem.getGradientBottomColor();
            final String downgrade = carWashExtraItem.getDowngrade();
            final String sTagIds = carWashExtraItem.getTagIds();

            Log.i("INFO", "Created Car Wash Extra Item Row... Extra ID [" + sExtraId + "], Extra Name [" + sExtraName + "], Price [" + price + "], Text Color [" + textColor + "], Gradient Top Color [" + gradientTopColor + "], Gradient Bottom Color [" + gradientBottomColor + "]");

            // Setup Text Colors
            int textForegroundColor = Color.WHITE;  //White by default
            // The custom text color is only used when the value contains "rgb". For example,
            // "rgb(0,0,0)" is parsed, while "#000000", an empty string or the literal text "null"
            // keep white.
            if (textColor != null && !"null".equals(textColor) && !textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
                textForegroundColor = AppManager.getInstance().getColorWithRGB(textColor);
            }

            // Extra Name
            TextView extraNameTextView = (TextView) rowView.findViewById(R.id.text_extra_name);
            extraNameTextView.setText(sExtraName);
            extraNameTextView.setTextColor(textForegroundColor);

            // Extra Price
            TextView extraPriceTextView = (TextView) rowView.findViewById(R.id.text_extra_price);
            // Every ".00" is removed from the price, so "5.00" shows as the currency symbol plus
            // "5", while "5.50" shows unchanged.
            extraPriceTextView.setText(AppManager.getInstance().getCurrencySymbol() + price.replace(".00", ""));
            extraPriceTextView.setTextColor(textForegroundColor);

            // Extra Description
            TextView extraDescriptionTextView = (TextView) rowView.findViewById(R.id.text_extra_description);
            extraDescriptionTextView.setText(extraDescription);
            extraDescriptionTextView.setTextColor(textForegroundColor);

            // If Extra Description is Empty, Hide Description and Bottom Row
            int visibility = View.VISIBLE;
            // An empty description hides both the description and the bottom section, so the row
            // shrinks to its top part.
            if (extraDescription.isEmpty()) {
                visibility = View.GONE;
            }
            RelativeLayout bottomRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.container_car_wash_extra_bottom_section);
            extraDescriptionTextView.setVisibility(visibility);
            bottomRelativeLayout.setVisibility(visibility);

            // Selected Checkmark
            ImageView extraSelectedCheckmark = (ImageView) rowView.findViewById(R.id.image_extra_selected_checkmark);
            // INVISIBLE rather than GONE keeps space for the checkmark, so the row layout stays
            // the same whether or not it is selected.
            int selectedCheckMarkVisibility = selectedCarWashExtras.contains(carWashExtraItem) ? View.VISIBLE : View.INVISIBLE;
            extraSelectedCheckmark.setVisibility(selectedCheckMarkVisibility);

            // Set Background as Gradient and set rounded corners
            final int colors[] = new int[] { AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor) };
            final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            // The 8dp corner radius is converted to pixels, because GradientDrawable takes pixels.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            rowView.setBackground(gradientDrawable);




            // ONCLICK
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.i("INFO", "Selected Extra... ID [" + sExtraId + "]");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Check if Already in List, if Not then add it, otherwise remove it.
                    if (!selectedCarWashExtras.contains(carWashExtraItem)) {
                        // Customization to check if CarWashExtra being added to list contains a Tag ID that matches a Tag ID in the List of Selected Extras (if it does not already exist, check to see if the item being added contains a Tag ID that matches a current Tag ID in the List of Selected Extras)
                        List<String> newExtraNamesListForIntersecting = new ArrayList<String>();
                        List<String> currentExtraNamesListForIntersecting = new ArrayList<String>();
                        boolean foundSetOfInvalidTags = false;
                        // A clash means one extra's tag set lies wholly inside the other's. For
                        // example, with "A" selected with tags "1,2,3" and "B" tapped with tags
                        // "2,3", B's tags are all in A's, so B is refused. Tags "1,2" against
                        // "2,4" pass, because 4 is not in the other set.
                        for (final CarWashExtraItem selectedExtra : selectedCarWashExtras) {
                            // An extra with no tags, on either side, never clashes.
                            if (!selectedExtra.getTagIds().isEmpty() && !sTagIds.isEmpty()) {
                                Log.i("INFO", "Current Selected Extra Tag IDs [" + selectedExtra.getTagIds() + "], Newly Selected Extra Tag IDs [" + sTagIds + "]");

                                // Tags are split on commas only, so spaces stay in the values: "1,
                                // 2" gives " 2", which does not match "2".
                                List<String> currentExtraTagIdsList = Arrays.asList(selectedExtra.getTagIds().split(","));
                                List<String> selectedExtraTagIdsList = Arrays.asList(sTagIds.split(","));

                                // Determine which extra has the larger set of Tags
                                String largerTagSetExtraName = selectedExtra.getExtraName();
                                String smallerTagSetExtraName = sExtraName;
                                List<String> largerTagSetTagIdsList = currentExtraTagIdsList;
                                List<String> smallerTagSetTagIdsList = selectedExtraTagIdsList;
                                // When both sets have the same size, the tapped extra is treated
                                // as the larger one, and the check then passes only if every tag
                                // of the selected extra appears in the tapped extra's tags.
                                if (currentExtraTagIdsList.size() <= selectedExtraTagIdsList.size()) {
                                    largerTagSetExtraName = sExtraName;
                                    smallerTagSetExtraName = selectedExtra.getExtraName();
                                    largerTagSetTagIdsList = selectedExtraTagIdsList;
                                    smallerTagSetTagIdsList = currentExtraTagIdsList;
                                }

                                boolean containsAllTags = true;
                                for (String smallerSetTagId: smallerTagSetTagIdsList) {
                                    Log.i("INFO", "Checking Smaller Tag ID [" + smallerSetTagId + "]");

                                    if (!largerTagSetTagIdsList.contains(smallerSetTagId)) {
                                        containsAllTags = false;
                                    }
                                }

                                Log.i("INFO", "Contains All Tags [" + containsAllTags + "]");

                                // The first clash found ends the scan, so at most one pair of
                                // names is recorded.
                                if (containsAllTags) {
                                    currentExtraNamesListForIntersecting.add("\u2022 " + largerTagSetExtraName);
                                    newExtraNamesListForIntersecting.add("\u2022 "+ smallerTagSetExtraName);
                                    foundSetOfInvalidTags = true;
                                    break;
                                }
                            }
                        }

                        // On a clash, a dialog is shown and the method returns, so the selection
                        // and the list are left as they were.
                        if (foundSetOfInvalidTags) {
                            // Uses the adapter's own context, which is the fragment's context from
                            // when the adapter was created.
                            AlertDialog alertDialog = new AlertDialog.Builder(CarWashExtraItemArrayAdapter.this.context).create();
                            alertDialog.setTitle("Oops!");
                            String currentExtraNamesString = TextUtils.join("\n", currentExtraNamesListForIntersecting);
                            String newExtraNamesString = TextUtils.join("\n", newExtraNamesListForIntersecting);
                            alertDialog.setMessage("Some of the items you selected cannot be combined in a single order.");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();

                            return;
                        }

                        // After adding, the list is rebuilt so the checkmark and the summary count
                        // update.
                        selectedCarWashExtras.add(carWashExtraItem);

                        refreshCarWashExtras();
                    } else {
                        // Removing never runs the clash check, so a selected extra can always be
                        // unselected.
                        selectedCarWashExtras.remove(carWashExtraItem);

                        refreshCarWashExtras();
                    }
                }
            });

            return rowView;
        }
    }
}
