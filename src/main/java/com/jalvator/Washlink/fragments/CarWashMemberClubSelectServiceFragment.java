/*
 * Loads the car wash services for a location and plan from a web service, shows them as styled
 * list rows, and sends the user's choice on to the next screen. onViewCreated sets the logo,
 * location name, text colors and animations, then calls getCarWashServices. That method issues a
 * Volley GET whose response listener stores the JSON array in jsonCarWashServices and calls
 * refreshCarWashServices to rebuild the service items and install the row adapter. A row tap, or
 * having exactly one service, leads to processWashServiceSelection, which adds the choice to the
 * parameters map from the arguments bundle and asks TabsActivity to display a fragment picked from
 * the item's flags. The arguments must carry that map under "BUNDLE_PARAMETERS_MAP", and the
 * context field is only set between attach and detach.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubSelectServiceFragment extends Fragment
{
    /**
     * Rebuilt from jsonCarWashServices on each refresh. The adapter is built on this same list
     * instance, so clearing or adding here changes the rows the adapter serves.
     */
    ArrayList<CarWashMembershipServiceItem> services = new ArrayList<>();
    /**
     * Null until the first successful response. refreshCarWashServices reads its length without a
     * null check, so it is only called from the response listener after this field is assigned.
     */
    JSONArray jsonCarWashServices;

    /**
     * Assigned by onAttachToContext and cleared in onDetach. The response listener tests it for
     * null to skip all view work once the fragment has left its host.
     */
    Context context;
    TextView infoMessage;
    ListView listView;
    FrameLayout frameLayout;

    public CarWashMemberClubSelectServiceFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * The framework's Context overload calls this Activity overload when the host is an Activity,
     * so onAttachToContext may run twice with the same host; both paths store the same reference.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_select_service, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onViewCreated...");

        // Set the App Logo Image
        String appLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // optString returns an empty string for a missing key, so a missing logo URL skips the
        // Picasso load and leaves the ImageView as laid out.
        if (!appLogoImageUrl.trim().isEmpty())
        {
            Picasso.with(context).load(appLogoImageUrl).into(appLogoImage);
        }

        // Get the Bundle Arguments
        Bundle bundle = getArguments();

        // Get the Parameters Map from the Bundle
        HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set the location name
        String locationName = parametersMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");
        // The location name comes from the same parameters map that is later passed, with added
        // keys, to the next screen.
        TextView locationNameTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_location_name);
        locationNameTextView.setText(locationName);

        // Set some variables for the car wash services
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_service_info_message);
        // Both fields must be set before getCarWashServices runs, because it immediately hides the
        // list and shows the loading text through them.
        listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_services);

        // Invoke the web service to get the list of car wash services
        getCarWashServices();

        // Set the question text color
        TextView questionTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_service_question);
        JSONObject stylesJsonObject = AppManager.getInstance().appContent.optJSONObject("styles");
        String carWashMembershipTextColor = stylesJsonObject.optString("carWashMembershipTextColor");
        // The styles color is applied only when it is non-empty and contains "rgb"; any other
        // value leaves both text views with their layout colors. The string is handed to
        // AppManager.getColorWithRGB as is.
        if ((!carWashMembershipTextColor.isEmpty()) && (carWashMembershipTextColor.indexOf("rgb") >= 0))
        {
            int carWashMembershipTextColorCode = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            questionTextView.setTextColor(carWashMembershipTextColorCode);
            locationNameTextView.setTextColor(carWashMembershipTextColorCode);
        }

        // Animations
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Get the Views
        View appLogoImageView = view.findViewById(R.id.img_car_wash_member_club_app_logo);
        View locationNameTextViewView = view.findViewById(R.id.text_car_wash_member_club_location_name);
        View serviceQuestionTextView = view.findViewById(R.id.text_car_wash_member_club_service_question);
        View serviceListView = view.findViewById(R.id.listview_car_wash_member_club_services);

        // Apply the animation to each View
        appLogoImageView.startAnimation(slideInTopFadeIn);
        // The location name and the question share one Animation instance, so they slide in
        // together rather than one after the other.
        locationNameTextViewView.startAnimation(slideInLeftFadeIn);
        serviceQuestionTextView.startAnimation(slideInLeftFadeIn);
        serviceListView.startAnimation(slideInBottomFadeIn);
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onDetach...");

        super.onDetach();

        // Release the context reference once the fragment is detached

        context = null;
    }

    /**
     * Rebuilds the item list from jsonCarWashServices, auto-selects the only service when there is
     * exactly one, installs a fresh adapter, and switches to a message when the list is empty. Any
     * JSONException from reading the array hides the list and shows an error message instead of
     * the rows.
     */
    private void refreshCarWashServices()
    {
        Log.i("INFO", "Refresh Car Wash Services...");

        try
        {
            // Clear the services ArrayList
            services.clear();

            // Populate the services ArrayList
            for (int i = 0; i < jsonCarWashServices.length(); i++)
            {
                // getJSONObject, unlike the opt methods, throws when an element is not an object,
                // which sends control to the catch block below.
                JSONObject jsonService = jsonCarWashServices.getJSONObject(i);

                // optString never returns null: a missing key yields an empty string, and a JSON
                // null yields the literal text "null". That is why the adapter tests color strings
                // against "null" as well as emptiness, and why the equals calls on flags in
                // processWashServiceSelection do not need a null check.
                String serviceId = jsonService.optString("serviceId");
                String serviceName = jsonService.optString("serviceName");
                String checkRestrictions = jsonService.optString("checkRestrictions");
                String comingSoon = jsonService.optString("comingSoon");
                String programId = jsonService.optString("programId");
                String programName = jsonService.optString("programName");
                String programCount = jsonService.optString("programCount");
                String activationMethod = jsonService.optString("activationMethod");
                String nayaxMachineId = jsonService.optString("nayaxMachineId");
                String preAuthorizationAmount = jsonService.optString("preAuthorizationAmount");
                String timeCharge = jsonService.optString("timeCharge");
                String discountClub = jsonService.optString("discountClub");
                String discountClubPrice = jsonService.optString("discountClubPrice");
                String textColorService = jsonService.optString("textColorService");
                String gradientTopColorService = jsonService.optString("gradientTopColorService");
                String gradientBottomColorService = jsonService.optString("gradientBottomColorService");
                String posType = jsonService.optString("posType");
                String barcodeType = jsonService.optString("barcodeType");
                String barcodePercentWidth = jsonService.optString("barcodePercentWidth");
                String hasExtras = jsonService.optString("hasExtras");

                // All twenty constructor parameters are Strings, so the argument order here must
                // match the constructor exactly; swapping two would still compile and silently mix
                // up the fields.
                services.add(new CarWashMembershipServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, activationMethod, nayaxMachineId, preAuthorizationAmount, timeCharge, discountClub, discountClubPrice, textColorService, gradientTopColorService, gradientBottomColorService, posType, barcodeType, barcodePercentWidth, hasExtras));
            }

            // If there is only 1 service, select it for the user
            if (services.size() == 1)
            {
                // With exactly one service the selection runs at once and navigates away, just as
                // a tap would. The adapter below is still built and set on the list in that case.
                CarWashMembershipServiceItem carWashMembershipServiceItem = services.get(0);
                processWashServiceSelection(carWashMembershipServiceItem);
            }

            // Set the ArrayAdapter of service list rows
            CarWashMembershipServiceItemArrayAdapter arrayAdapter = new CarWashMembershipServiceItemArrayAdapter(context, R.layout.list_row_car_wash_service_item, services);
            // The adapter receives the services list itself, so the rows reflect its current
            // contents. notifyDataSetChanged then asks the list to redraw from it.
            listView.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();

            // If the ArrayAdapter is empty, display an info message
            if (services.isEmpty())
            {
                // Reached when the array parsed but held no elements, for example a response of
                // []. The list was made visible by the response listener just before, so it is
                // hidden again here.
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        }
        catch (JSONException e)
        {
            // Items parsed before the failing element stay in services, but the list is hidden and
            // only the error text is shown.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }

    /**
     * Holds one service's fields exactly as read from the JSON, all as strings. Flags are compared
     * to "Y", programCount is parsed later, and colors are passed to AppManager for conversion. As
     * a non-static inner class, each instance keeps a reference to the enclosing fragment.
     */
    public class CarWashMembershipServiceItem
    {
        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String activationMethod;
        private String nayaxMachineId;
        private String preAuthorizationAmount;
        private String timeCharge;
        private String discountClub;
        private String discountClubPrice;
        private String textColorService;
        private String gradientTopColorService;
        private String gradientBottomColorService;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        private String hasExtras;

        public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon, String programId, String programName, String programCount, String activationMethod, String nayaxMachineId, String preAuthorizationAmount, String timeCharge, String discountClub, String discountClubPrice, String textColorService, String gradientTopColorService, String gradientBottomColorService, String posType, String barcodeType, String barcodePercentWidth, String hasExtras)
        {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.timeCharge = timeCharge;
            this.discountClub = discountClub;
            this.discountClubPrice = discountClubPrice;
            this.textColorService = textColorService;
            this.gradientTopColorService = gradientTopColorService;
            this.gradientBottomColorService = gradientBottomColorService;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
            this.hasExtras = hasExtras;
        }

        public String getServiceId() { return serviceId; }

        public String getServiceName() { return serviceName; }

        public String getCheckRestrictions() { return checkRestrictions; }

        public String getComingSoon() { return comingSoon; }

        public String getProgramId() { return programId; }

        public String getProgramName() { return programName; }

        public String getProgramCount() { return programCount; }

        public String getActivationMethod() { return activationMethod; }

        public String getNayaxMachineId() { return nayaxMachineId; }

        public String getPreAuthorizationAmount() { return preAuthorizationAmount; }

        public String getTimeCharge() { return timeCharge; }

        public String getDiscountClub() { return discountClub; }

        public String getDiscountClubPrice() { return discountClubPrice; }

        public String getTextColorService() { return textColorService; }

        public String getGradientTopColorService() { return gradientTopColorService; }

        public String getGradientBottomColorService() { return gradientBottomColorService; }

        public String getPosType() { return posType; }

        public String getBarcodeType() { return barcodeType; }

        public String getBarcodePercentWidth() { return barcodePercentWidth; }

        public String getHasExtras() { return hasExtras; }
    }

    /**
     * Builds each list row from a CarWashMembershipServiceItem: name and text color, a background
     * chosen from the item's flags and colors, and a click listener that runs the fragment's
     * selection logic. Each getView call inflates a new row view from resourceId.
     */
    public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem>
    {
        /**
         * This field shadows the fragment's context. It is final and set once by the constructor,
         * so onDetach clearing the fragment's field does not change it.
         */
        private final Context context;
        private final List<CarWashMembershipServiceItem> values;
        private int resourceId;

        public CarWashMembershipServiceItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipServiceItem> values)
        {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int rowNumber, View convertView, ViewGroup parent)
        {
            // Get a reference to the Activity
            final Context rowContext;
            // The inflater's Context is chosen in order: the adapter's own context, then the
            // fragment's current activity, then the AppManager instance, which this code uses as a
            // Context.
            if (context == null)
            {
                if (getActivity() == null)
                {
                    rowContext = AppManager.getInstance();
                }
                else
                {
                    rowContext = getActivity();
                }
            }
            else
            {
                rowContext = context;
            }

            // Retrieve the inflater
            LayoutInflater inflater = (LayoutInflater) rowContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the row layout
            View view = inflater.inflate(resourceId, parent, false);

            // Get the current service data item
            final CarWashMembershipServiceItem carWashMembershipServiceItem = values.get(rowNumber);

            // Get the data item's attributes
            final String serviceId = carWashMembershipServiceItem.getServiceId();
            // serviceId and the item are final because the click listener created below captures
            // them.
            final String serviceName = carWashMembershipServiceItem.getServiceName();
            String checkRestrictions = carWashMembershipServiceItem.getCheckRestrictions();
            String comingSoon = carWashMembershipServiceItem.getComingSoon();
            String programId = carWashMembershipServiceItem.getProgramId();
            String programName = carWashMembershipServiceItem.getProgramName();
            String programCount = carWashMembershipServiceItem.getProgramCount();
            String activationMethod = carWashMembershipServiceItem.getActivationMethod();
            String nayaxMachineId = carWashMembershipServiceItem.getNayaxMachineId();
            String textColorService = carWashMembershipServiceItem.getTextColorService();
            String gradientTopColorService = carWashMembershipServiceItem.getGradientTopColorService();
            String gradientBottomColorService = carWashMembershipServiceItem.getGradientBottomColorService();

            // Log the service data item values
            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + serviceId + "], Service Name [" + serviceName + "], Check Restrictions [" + checkRestrictions + "], Coming Soon [" + comingSoon + "], Program ID [" + programId + "], Program Name [" + programName + "], Program Count [" + programCount + "], Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId + "]");

            // Set the text color to white by default
            int textColorCode = Color.WHITE;

            // If the text color is defined for the service, use this color, instead of the default one
            if ((textColorService == null) || ("null".equals(textColorService)) || (textColorService.isEmpty()) || (textColorService.indexOf("rgb") < 0))
            {
                // No action
            }
            else
            {
                // Reached only when the string is non-null, is not the literal "null" that
                // optString gives for a JSON null, is non-empty and contains "rgb". Anything else
                // keeps the white default.
                textColorCode = AppManager.getInstance().getColorWithRGB(textColorService);
            }

            // Set the service name
            TextView serviceNamesTextView = (TextView) view.findViewById(R.id.text_car_wash_item_name);
            serviceNamesTextView.setText(serviceName);
            serviceNamesTextView.setTextColor(textColorCode);

            // Set the price
            TextView priceTextView = (TextView) view.findViewById(R.id.text_car_wash_item_price);
            // The price view in the shared row layout is always hidden in this list.
            priceTextView.setVisibility(View.GONE);

            // Set the background gradient color
            Drawable lastShapeDrawable = null;
            JSONObject stylesJsonObject = AppManager.getInstance().appContent.optJSONObject("styles");
            String carWashMembershipButtonColor = stylesJsonObject.optString("carWashMembershipButtonColor");
            // A gradient color counts as valid only under the same four tests used for the text
            // color. The gradient is drawn only when both the top and bottom colors pass.
            boolean gradientTopColorServiceIsValid = ((gradientTopColorService != null) && (!"null".equals(gradientTopColorService)) && (!gradientTopColorService.isEmpty()) && (gradientTopColorService.indexOf("rgb") >= 0));
            boolean gradientBottomColorServiceIsValid = ((gradientBottomColorService != null) && (!"null".equals(gradientBottomColorService)) && (!gradientBottomColorService.isEmpty()) && (gradientBottomColorService.indexOf("rgb") >= 0));
            // Backgrounds are chosen in this order. A comingSoon value of "Y" gives the disabled
            // drawable, whatever colors are set. Otherwise two valid gradient colors give a
            // top-to-bottom gradient. Failing that, a usable styles button color gives a solid
            // rounded rectangle, and the default drawable is the last fallback. For example, a
            // valid top color with a bottom of "null" skips the gradient and falls through to the
            // button color.
            if (comingSoon.equals("Y"))
            {
                lastShapeDrawable = ContextCompat.getDrawable(this.context, R.drawable.background_car_wash_membership_list_item_disabled);
            }
            else
            {
                if ((gradientTopColorServiceIsValid) && (gradientBottomColorServiceIsValid))
                {
                    int gradientTopColorServiceCode = AppManager.getInstance().getColorWithRGB(gradientTopColorService);
                    int gradientBottomColorServiceCode = AppManager.getInstance().getColorWithRGB(gradientBottomColorService);

                    int[] gradientColors = new int[] { gradientTopColorServiceCode, gradientBottomColorServiceCode };

                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

                    // The 8 dp corner radius is converted to pixels through AppManager, so the
                    // rounding matches the rounded-rectangle branch below.
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

                    gradient.setShape(GradientDrawable.RECTANGLE);

                    lastShapeDrawable = gradient;
                }
                else
                {
                    if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0)
                    {
                        int carWashMembershipButtonColorCode = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

                        GradientDrawable shape = new GradientDrawable();
                        shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        shape.setShape(GradientDrawable.RECTANGLE);
                        shape.setColor(carWashMembershipButtonColorCode);

                        lastShapeDrawable = shape;
                    }
                    else
                    {
                        lastShapeDrawable = ContextCompat.getDrawable(this.context, R.drawable.background_car_wash_membership_list_item);
                    }
                }
            }

            // Whichever drawable was chosen replaces any background the row layout defines.
            view.setBackground(lastShapeDrawable);

            // Set the OnClickListener for the item
            view.setOnClickListener(new View.OnClickListener()
            {
                // Each row's listener passes its own item into processWashServiceSelection, the
                // same path the single-service auto-select takes in refreshCarWashServices.
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Service... ID [" + serviceId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Execute the service selection processing
                    processWashServiceSelection(carWashMembershipServiceItem);
                }
            });

            return view;
        }
    }

    /**
     * Routes the chosen service to the next screen, checking in a fixed order. A comingSoon of "Y"
     * only shows a dialog. Next, checkRestrictions "Y" opens the restrictions screen. A program
     * count above 1 opens program selection. Otherwise the item's program fields are added to the
     * map, and the screen is picked by hasExtras, then discountClub, then the activationMethod
     * value, with the wash code screen as the fallback. The selected service id goes into the map
     * in every case, before any branch is taken.
     */
    private void processWashServiceSelection(CarWashMembershipServiceItem carWashMembershipServiceItem)
    {
        String serviceId = carWashMembershipServiceItem.getServiceId();

        Log.i("INFO", "Process Wash Service Selection... Service ID [" + serviceId + "]");

        String serviceName = carWashMembershipServiceItem.getServiceName();
        String checkRestrictions = carWashMembershipServiceItem.getCheckRestrictions();
        String comingSoon = carWashMembershipServiceItem.getComingSoon();
        String programId = carWashMembershipServiceItem.getProgramId();
        String programName = carWashMembershipServiceItem.getProgramName();
        String programCount = carWashMembershipServiceItem.getProgramCount();
        String activationMethod = carWashMembershipServiceItem.getActivationMethod();
        String nayaxMachineId = carWashMembershipServiceItem.getNayaxMachineId();
        String preAuthorizationAmount = carWashMembershipServiceItem.getPreAuthorizationAmount();
        String timeCharge = carWashMembershipServiceItem.getTimeCharge();
        String discountClub = carWashMembershipServiceItem.getDiscountClub();
        String discountClubPrice = carWashMembershipServiceItem.getDiscountClubPrice();
        String posType = carWashMembershipServiceItem.getPosType();
        String barcodeType = carWashMembershipServiceItem.getBarcodeType();
        String barcodePercentWidth = carWashMembershipServiceItem.getBarcodePercentWidth();
        String hasExtras = carWashMembershipServiceItem.getHasExtras();

        // Get the Bundle Arguments
        Bundle args = getArguments();

        // Get the Parameters Map from the Bundle
        HashMap<String, String> parametersMap = (HashMap<String, String>) args.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Add the service data to the Hash Map
        parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID", serviceId);

        // The comingSoon test comes first, so a coming-soon service that also has restrictions
        // only shows the dialog and navigates nowhere.
        if (comingSoon.equals("Y"))
        {
            // Coming Soon Alert Dialog Builder
            AlertDialog comingSoonDialog = new AlertDialog.Builder(context).create();
            // The dialog is built from the fragment's context field, so this path expects the
            // fragment to be attached.
            comingSoonDialog.setTitle("Coming Soon!");
            comingSoonDialog.setMessage("The \"" + serviceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
            comingSoonDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            comingSoonDialog.show();
        }
        else if (checkRestrictions.equals("Y"))
        {
            // Launch the Car Wash Restrictions Fragment
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRestrictions", "", false, parametersMap);
        }
        else
        {
            // Here programCount must hold a plain integer string. An empty value, such as a
            // missing key read through optString, or a non-numeric value, makes Integer.valueOf
            // throw NumberFormatException, which is logged and taken as a count of 0.
            int programCountInt;
            try
            {
                programCountInt = Integer.valueOf(programCount);
            }
            catch (NumberFormatException e)
            {
                Log.e("ERROR", "Invalid Program Count [" + programCount + "]");
                programCountInt = 0;
            }
            // Examples of the branch taken: "3" opens the program selection screen, while "1",
            // "0", "" or "abc" (the last two counted as 0 by the catch above) use this service
            // item's own program data.
            if (programCountInt > 1)
            {
                // Launch the Car Wash Select Program Fragment
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectProgram", "", false, parametersMap);
            }
            else
            {
                // Add the program data to the Hash Map
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", programId);
                // With one program or none, the service item's own program and payment fields are
                // used as the selected program and copied under the keys the following screens
                // read.
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", programName);
                parametersMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", activationMethod);
                parametersMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
                parametersMap.put("com.jalvator.Washlink.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
                parametersMap.put("com.jalvator.Washlink.KEY_TIME_CHARGE", timeCharge);
                parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClub);
                parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_PROGRAM_PRICE", discountClubPrice);
                parametersMap.put("com.jalvator.Washlink.KEY_POS_TYPE", posType);
                parametersMap.put("com.jalvator.Washlink.KEY_BARCODE_TYPE", barcodeType);
                parametersMap.put("com.jalvator.Washlink.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);

                // If the service has Extras, invoke the Select Extras Fragment
                if (hasExtras.equals("Y"))
                {
                    // Select Car Wash Extras Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectExtras", "", false, parametersMap);
                }
                else if (discountClub.equals("Y"))
                {
                    // Car Wash Discount Club Stripe Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDiscountClubStripe", "", false, parametersMap);
                }
                else if (activationMethod.equals("nayax"))
                {
                    // Launch the Car Wash Nayax Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubNayax", "", false, parametersMap);
                }
                else if (activationMethod.equals("qrcodeautomatic"))
                {
                    // Launch the Car Wash QR Code Automatic Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                }
                else if (activationMethod.equals("qrcodetimer"))
                {
                    // Launch the Car Wash QR Code Timer Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }
                else if (activationMethod.equals("attendant"))
                {
                    // Launch the Car Wash Scan QR Code Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, parametersMap);
                }
                else
                {
                    // Launch the Car Wash Enter Wash Code Fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
                }
            }
        }
    }

    /**
     * Shows the loading message, then builds and queues a GET request for this location's member
     * services. The location id and email come from shared preferences, and the plan id comes from
     * the parameters map. The request is asynchronous, so the list stays hidden until a listener
     * runs.
     */
    private void getCarWashServices()
    {
        Log.i("INFO", "Get Car Wash Services...");

        // Initialize the message
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Retrieve the Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both preferences default to an empty string, so missing values give empty query
        // parameters. Only the email is passed through Uri.encode. The plan id is concatenated as
        // is, so a missing map entry becomes the text "null" in the URL.
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Get the Bundle Arguments
        Bundle bundle = getArguments();

        // Get the Parameters Map from the Bundle
        HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        String planId = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");

        // Build the web service URL
        String url = "https://www.services-host.example/ws/app/getcarwashservicesmember.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&planid=" + planId;

        // Request a JSON Array response from the provided URL
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>()
        {
            // Volley delivers this callback on the main thread, which is why it can touch views
            // directly.
            @Override
            public void onResponse(JSONArray jsonArray)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Services) = [" + jsonArray.toString() + "]");

                // Store the JSONArray
                jsonCarWashServices = jsonArray;

                // The array is stored before this check, so a late response after detach is still
                // kept in jsonCarWashServices. The return then skips every view update, including
                // the call to refreshCarWashServices.
                if (context == null || getActivity() == null)
                {
                    return;
                }

                // Initialize the message
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // The list is made visible before the refresh, and refreshCarWashServices may hide
                // it again for an empty result or a parse error.
                refreshCarWashServices();
            }
        }, new Response.ErrorListener()
        {
            // Only the message text changes here. The list stays hidden from the loading step, and
            // the message view is already visible.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");

                // Initialize the message
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        })
        {
            // Adds the AppManager access token as a request header, read fresh each time Volley
            // asks for the headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Specify that caching should not be used
        jsonArrayRequest.setShouldCache(false);

        // Access the RequestQueue and Add the Request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        // The request is only queued at this point, so this log line comes before either listener
        // has run.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

}
