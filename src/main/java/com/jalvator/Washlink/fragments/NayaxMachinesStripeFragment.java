/*
 * Shows the signed-in user the machines listed in the app content, takes a card payment method,
 * and starts a paid session on the selected machine, tracking it until the session ends. The
 * lifecycle methods bind views, then call refreshView. refreshView rebuilds the machine list and
 * enables Activate only when a card and a machine are both chosen. Pressing Activate opens a
 * status dialog and calls notifyNayax, whose response supplies a transaction id. A timer then
 * polls getTransactionStatus, and processTransactionStatusUpdate updates the dialog until an end
 * step stops the timer. selectedNayaxMachineId, nayaxTransactionId and the dialog widget fields
 * are shared across these callbacks.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.view.CardInputWidget;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds selection, transaction and dialog state in plain fields. The adapter, the broadcast
 * receiver and the network callbacks all read and write these fields from their own callbacks.
 */
public class NayaxMachinesStripeFragment extends Fragment {

    Context context;
    FrameLayout frameLayout;
    RelativeLayout stripeCardInputWidgetContainer;
    TextView stripeCardInputCompleteButton;
    CardInputWidget stripeCardInputWidget;
    ListView listView;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    Button activateMachineButton;
    Button closeDialogButton;
    TextView transactionStatus;
    ProgressBar progressBar;
    /**
     * Non-null exactly while status polling is scheduled; setupStatusCheckTimer and
     * stopStatusCheckTimer keep that pairing.
     */
    Timer timer;

    /**
     * Cleared and refilled from app content on every refreshView, so it always mirrors the current
     * "nayaxmachines" array.
     */
    ArrayList<NayaxMachine> nayaxMachines = new ArrayList<>();

    /**
     * Empty means no machine is chosen, which keeps Activate disabled. It is set by a row click in
     * the adapter and sent as "nayaxid" by notifyNayax.
     */
    String selectedNayaxMachineId = "";
    /**
     * Filled from the notify response and posted as "id" by every status poll, so polling must not
     * start before notifyNayax has succeeded.
     */
    String nayaxTransactionId = "";

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside NayaxMachinesStripeFragment onAttach(Context)...");

        // Whichever overload the platform calls, both end in onAttachToContext. Storing the same
        // context twice has no further effect.
        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside NayaxMachinesStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside NayaxMachinesStripeFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside NayaxMachinesStripeFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_nayax_machines_stripe, container, false);

        return view;

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside NayaxMachinesStripeFragment onViewCreated...");

        try {

            // Read at each view creation rather than cached, so the branch always follows the
            // current sign-in state.
            boolean isLoggedIn = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

            // getArguments must be non-null with these keys set by whoever displays this fragment;
            // otherwise this line throws before either branch runs.
            final String fragmentId = getArguments().getString("FRAGMENT_ID");
            final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // A signed-out user is sent to the account screen. The PRE_LOGIN entries record this
            // fragment's id, title and back-button flag so it can be shown again after sign-in. In
            // that case no views here are bound, which is why onStart also skips refreshView when
            // signed out.
            if (!isLoggedIn) {

                HashMap parameters = new HashMap();

                parameters.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                parameters.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The map carries only strings, so the flag is encoded as "Y" or "N".
                parameters.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton) ? "Y" : "N");

                parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "In-App Payments");
                parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");

                parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so\nyour account can be secured.");
                parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);

            }
            else {

                // Falls back to an empty object so the optString below gets its null default when
                // app content has no "styles".
                JSONObject styles = (AppManager.getInstance().appContent.optJSONObject("styles") != null) ? AppManager.getInstance().appContent.getJSONObject("styles") : new JSONObject();
                final String backgroundImageUrl = styles.optString("viewBackgroundImageUrl", null);
                final ImageView backgroundImage = new ImageView(view.getContext());

                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_nayax_machines_stripe_container);

                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                    @Override
                    public void onSuccess() {

                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                        // Blur is the default: it runs when the flag is missing or empty, or when
                        // it is "Y". Any other value, such as "N", uses the image as loaded.
                        if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                            try {

                                // Blur a quarter-size copy, then scale it back up
                                Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                                // Truncating casts: an 801x601 bitmap becomes 200x150, and times
                                // four comes back as 800x600. Small edge losses are expected.
                                int scaledDownWidth = (int) ((double) originalBitmap.getWidth() * 0.25);
                                int scaledDownHeight = (int) ((double) originalBitmap.getHeight() * 0.25);

                                Bitmap scaledDownOriginalBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledDownWidth, scaledDownHeight, false);
                                Bitmap blurredScaledDownBitmap = AppManager.getInstance().blurImage(scaledDownOriginalBitmap);

                                int scaledUpWidth = (int) ((double) blurredScaledDownBitmap.getWidth() * 4);
                                int scaledUpHeight = (int) ((double) blurredScaledDownBitmap.getHeight() * 4);

                                Bitmap scaledUpBlurredBitmap = Bitmap.createScaledBitmap(blurredScaledDownBitmap, scaledUpWidth, scaledUpHeight, false);

                                backgroundImage.setImageBitmap(scaledUpBlurredBitmap);

                                frameLayout.setBackground(backgroundImage.getDrawable());

                            }
                            catch (OutOfMemoryError e) {

                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                frameLayout.setBackground(backgroundImage.getDrawable());

                            }

                        }
                        else {

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    }

                    @Override
                    public void onError() {

                        Log.i("INFO", "Failed to Load Background Image with Picasso...");

                    }

                });

                ImageView backButton = (ImageView) view.findViewById(R.id.img_nayax_machines_back_button);

                backButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed BACK");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);

                    }

                });

                // Only controls visibility. The listener above is attached in both cases and
                // always returns to the "More" screen.
                if (getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {

                    backButton.setVisibility(View.VISIBLE);

                }
                else {

                    backButton.setVisibility(View.GONE);

                }

                // The card label and the chevron next to it share one action, so tapping either
                // one opens or closes the card entry panel.
                cardName = (TextView) view.findViewById(R.id.text_nayax_machines_stripe_payment_method);

                cardName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        toggleStripeCardInputContainer();

                    }

                });

                selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
                selectPaymentMethodButton.setColorFilter(Color.WHITE);

                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        toggleStripeCardInputContainer();

                    }

                });

                stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
                // The card entry panel starts hidden; only toggleStripeCardInputContainer and the
                // Done button change its visibility.
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);

                // Each card field event refreshes the Done label, so it reads "Save Card" as soon
                // as the widget yields a complete card.
                stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {

                    @Override
                    public void onFocusChange(String focusField) {

                        Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");

                        updateStripeCardInputCompleteButton();

                    }

                    @Override
                    public void onCardComplete() {

                        Log.i("INFO", "Stripe Card Number Complete");

                        updateStripeCardInputCompleteButton();

                    }

                    @Override
                    public void onExpirationComplete() {

                        Log.i("INFO", "Stripe Expiration Date Complete");

                        updateStripeCardInputCompleteButton();

                    }

                    @Override
                    public void onCvcComplete() {

                        Log.i("INFO", "Stripe CVC Complete");

                        updateStripeCardInputCompleteButton();

                    }

                });

                stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);

                stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed DONE for Payment Method");

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Both checks are needed, because the fragment may be detached or nothing
                        // may hold focus; hideSoftInputFromWindow needs a real window token.
                        if (getActivity() != null && getActivity().getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                        stripeCardInputWidgetContainer.setVisibility(View.GONE);

                        // Saves the card globally only when none is stored yet. A later, different
                        // card stays only in the widget, and refreshView reads the widget first,
                        // so the label still shows it.
                        if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null)
                            AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();

                        refreshView();

                    }

                });

                // Sets the Done label for the empty widget ("Cancel") before any card event fires.
                updateStripeCardInputCompleteButton();

                activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);

                activateMachineButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.i("INFO", "Pressed PAY");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // The button stays disabled with the processing text until some path calls
                        // refreshView, which restores "Activate Machine" and re-enables it if the
                        // conditions still hold.
                        activateMachineButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
                        activateMachineButton.setEnabled(false);

                        notifyNayax();

                    }

                });

                listView = (ListView) view.findViewById(R.id.listview_nayax_machines);

            }

        }
        catch (JSONException e) {

            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

        }

    }

    /**
     * Rebuilds the whole screen state from AppManager and the widget. It expects the views bound
     * in the signed-in branch of onViewCreated and a "nayaxmachines" array in app content. It is
     * called after every selection, card change, customer broadcast and end of a transaction.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        nayaxMachines.clear();

        JSONArray availableNayaxMachines = AppManager.getInstance().appContent.optJSONArray("nayaxmachines");

        for (int i = 0; i < availableNayaxMachines.length(); i++) {

            JSONObject nayaxMachine = availableNayaxMachines.optJSONObject(i);

            String nayaxMachineId = nayaxMachine.optString("nayaxMachineId");
            String nayaxMachineName = nayaxMachine.optString("nayaxMachineName");

            nayaxMachines.add(new NayaxMachine(nayaxMachineId, nayaxMachineName));

        }

        // A new adapter is created each time, so row checkmarks come from the current
        // selectedNayaxMachineId when rows are drawn.
        NayaxMachineArrayAdapter adapter = new NayaxMachineArrayAdapter(context, R.layout.list_row_nayax_machine, nayaxMachines);

        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        String currentCardName = ""; int currentCardNameColor = Color.WHITE;
        boolean validPaymentMethodAvailable = false;

        // Card precedence: a complete card in the widget first, then the card saved in AppManager,
        // then the default source of the Stripe customer.
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {

            validPaymentMethodAvailable = true;

            currentCardName = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";

        }
        else if (AppManager.getInstance().stripeCustomer != null) {

            String defaultStripeSource = AppManager.getInstance().stripeCustomer.optString("default_source");

            String cardBrand = null;
            String last4 = null;

            if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                JSONArray stripeSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                // Stops at the source whose id equals default_source. If none match, the brand and
                // last4 of the last source remain. If the data array is empty, cardBrand stays
                // null and the yellow prompt is shown.
                for (int i = 0; i < stripeSources.length(); i++) {

                    JSONObject source = stripeSources.optJSONObject(i);

                    cardBrand = source.optString("brand");
                    last4 = source.optString("last4");

                    if (source.optString("id") != null && source.optString("id").equals(defaultStripeSource)) {

                        break;

                    }

                }

            }

            if (cardBrand != null && last4 != null) {

                validPaymentMethodAvailable = true;

                currentCardName = cardBrand + " (**** " + last4 + ")";

            }
            else {

                currentCardName = "Please select a card";
                currentCardNameColor = Color.YELLOW;

            }

        }
        else {

            currentCardName = "Please select a card";
            currentCardNameColor = Color.YELLOW;

        }

        cardName.setText(currentCardName);
        cardName.setTextColor(currentCardNameColor);

        // The theme-taking getDrawable overload exists only from Lollipop on, so older versions
        // use the one-argument form.
        Drawable activateMachineButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        boolean enableButton = false;

        // Both conditions are required. For example, a saved card but no tapped row leaves the
        // button disabled, with the disabled background.
        if (validPaymentMethodAvailable && !selectedNayaxMachineId.equals("")) {

            enableButton = true;
            activateMachineButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

        }

        activateMachineButton.setEnabled(enableButton);
        activateMachineButton.setBackground(activateMachineButtonBackground);
        // Overwrites the processing text set when Activate is pressed, so any refresh ends the
        // processing display.
        activateMachineButton.setText("Activate Machine");

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside NayaxMachinesStripeFragment onStart...");

        super.onStart();

        IntentFilter broadcastFilter = new IntentFilter();
        // Only the customer-received action is subscribed. The stripeGetCustomer call below
        // answers with that broadcast, which triggers a second refreshView showing the customer's
        // saved card.
        broadcastFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        // A fresh receiver is created and registered on each start and unregistered in onStop, so
        // registrations stay paired across repeated start/stop cycles.
        broadcastReceiver = new NayaxMachinesStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, broadcastFilter);

        boolean isLoggedIn = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

        if (isLoggedIn)
            ((BaseActivity) getActivity()).stripeGetCustomer();

        if (isLoggedIn) {

            // onStart runs after onViewCreated, so the views refreshView uses are already bound
            // when signed in.
            refreshView();

        }

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside NayaxMachinesStripeFragment onStop...");

        super.onStop();

        getActivity().unregisterReceiver(broadcastReceiver);

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside NayaxMachinesStripeFragment onDetach...");

        super.onDetach();

        context = null;

        // Stops polling once the host is gone; otherwise the timer thread would keep enqueuing
        // status requests for a dialog no longer shown.
        stopStatusCheckTimer();

    }

    private void toggleStripeCardInputContainer() {

        // Flips between GONE and VISIBLE only. A panel set INVISIBLE elsewhere would become GONE
        // on the first toggle.
        int toggledContainerVisibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(toggledContainerVisibility);

        refreshView();

    }

    BroadcastReceiver broadcastReceiver;

    /**
     * Holds an explicit fragment reference and, for the one subscribed action, only asks that
     * fragment to rebuild its view.
     */
    public class NayaxMachinesStripeFragmentReceiver extends BroadcastReceiver {

        private NayaxMachinesStripeFragment fragment = null;

        public NayaxMachinesStripeFragmentReceiver(NayaxMachinesStripeFragment fragment) {

            this.fragment = fragment;

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "NayaxMachinesStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED"))
                fragment.refreshView();

        }

    }

    /**
     * Renders each machine row with name, id and a checkmark for the selected machine. A row click
     * becomes the new selection.
     */
    public class NayaxMachineArrayAdapter extends ArrayAdapter<NayaxMachine> {

        private final Context context;
        private final int resourceId;
        private final List<NayaxMachine> values;

        public NayaxMachineArrayAdapter(Context context, int resourceId, List<NayaxMachine> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) AppManager.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call and convertView is not reused, so no listener or
            // checkmark state carries over between rows.
            convertView = inflater.inflate(this.resourceId, parent, false);

            NayaxMachine nayaxMachine = values.get(position);

            final String nayaxMachineId = nayaxMachine.getNayaxMachineId();
            final String nayaxMachineName = nayaxMachine.getNayaxMachineName();

            TextView nayaxMachineNameText = (TextView) convertView.findViewById(R.id.text_nayax_machine_name);
            nayaxMachineNameText.setText(nayaxMachineName);

            TextView nayaxMachineIdText = (TextView) convertView.findViewById(R.id.text_nayax_machine_id);
            nayaxMachineIdText.setText("Nayax Machine ID - " + nayaxMachineId);

            // For example, with machines "A1" and "B2" and B2 selected, only B2's row shows the
            // checkmark. The empty initial selection matches no row.
            int selectedCheckmarkImageVisibility = (nayaxMachineId.equals(selectedNayaxMachineId)) ? View.VISIBLE : View.GONE;

            ImageView selectedCheckMarkImage = (ImageView) convertView.findViewById(R.id.image_nayax_machine_selected_checkmark);
            selectedCheckMarkImage.setVisibility(selectedCheckmarkImageVisibility);

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Selected Nayax Machine ID [" + nayaxMachineId + "]");

                    // Clicking the selected row again leaves the selection unchanged. No path in
                    // this fragment clears the selection.
                    selectedNayaxMachineId = nayaxMachineId;

                    refreshView();

                }

            });

            return convertView;

        }

    }

    private void updateStripeCardInputCompleteButton() {

        // The widget yields a card only when number, expiry and CVC are all complete, so a partly
        // filled form shows the grey "Cancel".
        String stripeCardViewDoneButtonText = (stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel";
        int stripeCardViewDoneButtonTextColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(stripeCardViewDoneButtonText);
        stripeCardInputCompleteButton.setTextColor(stripeCardViewDoneButtonTextColor);

    }

    /**
     * An id/name pair built from one entry of the app content machine array; its fields are set
     * only by the constructor.
     */
    public class NayaxMachine {

        private String nayaxMachineId;
        private String nayaxMachineName;

        public NayaxMachine(String nayaxMachineId, String nayaxMachineName) {

            this.nayaxMachineId = nayaxMachineId;
            this.nayaxMachineName = nayaxMachineName;

        }

        public String getNayaxMachineId() {

            return nayaxMachineId;

        }

        public String getNayaxMachineName() {

            return nayaxMachineName;

        }

    }

    private void displayTransactionStatusDialog() {

        Log.i("INFO", "Display Transaction Status Dialog");

        // getView must be non-null here; this runs only from the Activate click, while the view
        // exists.
        final View viewCaller = getView();

        viewCaller.playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogLayout);
        // Not cancelable by back press or outside touch, so the Close button is the only way out.
        // Close is shown only once a request fails or a final status arrives.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        // These three fields are rebound on each dialog and are written by later network
        // callbacks, so displayTransactionStatusDialog must run before the notify request is sent.
        transactionStatus = (TextView) dialogLayout.findViewById(R.id.nayax_transaction_status_description);

        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) dialogLayout.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CLOSE");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                transactionStatusDialog.dismiss();

            }

        });

        transactionStatusDialog.show();

    }

    private void setupStatusCheckTimer() {

        Log.i("INFO", "Setup Status Check Timer");

        // Calling this again while polling is running does nothing, so a second success callback
        // does not start a second schedule.
        if (timer == null) {

            timer = new Timer();

            TimerTask statusCheckTask = new TimerTask() {

                @Override
                public void run() {

                    getTransactionStatus();

                }

            };

            int timerIntervalInMilliseconds = 1500;

            // First poll 1.5 s after start, then every 1.5 s (at 1.5, 3.0, 4.5 s and so on) on the
            // Timer's own thread. Each tick enqueues a new request whether or not the previous one
            // has answered.
            timer.schedule(statusCheckTask, timerIntervalInMilliseconds, timerIntervalInMilliseconds);

        }

    }

    private void stopStatusCheckTimer() {

        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {

            timer.cancel();
            // A cancelled Timer cannot schedule again, so the field is cleared and
            // setupStatusCheckTimer builds a new one next time.
            timer = null;

        }

    }

    /**
     * Runs on the timer thread and only builds and enqueues the request. The response is handed to
     * processTransactionStatusUpdate, which moves the work to the UI thread.
     */
    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        Map parameters = new HashMap();
        parameters.put("id", nayaxTransactionId);

        Response.Listener callback = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                processTransactionStatusUpdate(response);

            }

        };

        Response.ErrorListener errorCallback = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // No network response when the request never reached the server
                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                // The server answered with an error, so this transaction will not go on: polling stops
                // and Close is offered. A poll that reached no server is retried at the next tick.
                if (error.networkResponse != null) {
                    // The timer is stopped first, so no further poll can overwrite the error text
                    // shown next.
                    stopStatusCheckTimer();
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }

            }

        };

        String transactionStatusWebServiceUrl = "https://www.service-host.example/ws/nayax/gettransactionstatus.php";
        JSONObject payload = new JSONObject(parameters);
        JsonObjectRequest postRequest = new JsonObjectRequest(transactionStatusWebServiceUrl, payload, callback, errorCallback);
        // Each poll must reach the server for the current step, so cached responses are not used.
        postRequest.setShouldCache(false);

        int requestTimeout = 0;
        int requestMaxRetries = -1;

        postRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, requestMaxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(postRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + transactionStatusWebServiceUrl + "], Post Parameters [" + parameters.toString() + "]");

    }

    private void processTransactionStatusUpdate(final JSONObject statusUpdate) {

        Log.i("INFO", "Process Transaction Status Update");

        // A response that arrives after detach is dropped, because there is no activity to run the
        // UI update on.
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    // optString yields "" for a missing field, and an unknown step matches no
                    // branch. In those cases the dialog is left as it is and polling continues.
                    String currentStep = statusUpdate.optString("currentStep");

                    // NOTIFY_SENT and AUTHORIZATION_RECEIVED are intermediate steps: they only
                    // change the text and keep the timer running. Every other handled step is
                    // final and stops polling.
                    if (currentStep.equals("NOTIFY_SENT")) {

                        transactionStatus.setText("Contacting Machine...");

                    }
                    else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {

                        String description = "Please refer to the machine and select your item(s)...";

                        transactionStatus.setText(description);

                    }
                    else if (currentStep.equals("SETTLEMENT_RECEIVED")) {

                        // The amounts arrive as strings and go to getPurchaseDescription. All four
                        // must parse as numbers there.
                        String totalAmount = statusUpdate.optString("totalAmount");
                        String chargeAmount = statusUpdate.optString("chargeAmount");
                        String accountBalance = statusUpdate.optString("accountBalance");
                        String accountBalanceUpdated = statusUpdate.optString("accountBalanceUpdated");

                        String descriptionWithTabbedAccountBalance = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated);

                        transactionStatus.setText(descriptionWithTabbedAccountBalance);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Polling stops before refreshView restores the Activate button, so no
                        // later poll can change the finished dialog.
                        stopStatusCheckTimer();
                        refreshView();

                    }
                    else if (currentStep.equals("CANCEL_RECEIVED")) {

                        String description = "Transaction cancelled...";

                        transactionStatus.setText(description);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                        refreshView();

                    }
                    else if (currentStep.equals("REFUND_RECEIVED")) {

                        String description = "Transaction refunded...";

                        transactionStatus.setText(description);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                        refreshView();

                    }
                    else if (currentStep.equals("SALE_RECEIVED")) {

                        String totalAmount = statusUpdate.optString("totalAmount");
                        String chargeAmount = statusUpdate.optString("chargeAmount");
                        String accountBalance = statusUpdate.optString("accountBalance");
                        String accountBalanceUpdated = statusUpdate.optString("accountBalanceUpdated");

                        String descriptionWithTabbedAccountBalance = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated);

                        transactionStatus.setText(descriptionWithTabbedAccountBalance);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();
                        refreshView();

                    }
                    else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {

                        String description = "Thank you for your purchase!";

                        transactionStatus.setText(description);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();
                        refreshView();

                    }

                }

            });

        }

    }

    /**
     * Builds the final message from the server amounts, formatted to two decimals with a US locale
     * so the separator is always a dot. Double.valueOf throws NumberFormatException on an empty or
     * non-numeric string, and nothing here catches it.
     */
    private String getPurchaseDescription(String totalAmount, String chargeAmount, String accountBalance, String accountBalanceUpdated) {

        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount + "], Balance [" + accountBalance + "], Balance Updated [" + accountBalanceUpdated + "]");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        String description = "";

        // A positive charge means the card was charged. Otherwise the balance covered the order;
        // for example, a balance of 10.00, a total of 4.00 and an updated balance of 6.00 give the
        // full-coverage message.
        if (Double.valueOf(chargeAmount) > 0) {

            if (Double.parseDouble(accountBalance) != Double.parseDouble(accountBalanceUpdated)) {

                // With a balance of 3.00, an updated balance of 0.00 and a charge of 3.50, the
                // message reads: apply 3.00, remaining 3.50, new balance 0.00.
                double accountBalanceUsed = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);

                description = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceUsed) + " from your account balance to this order." +
                        " The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) +
                        " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";

            }
            else {

                description = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";

            }

        }
        else {

            description = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " was enough to fully cover this " +
                    currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed." +
                    " Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";

        }

        return description;

    }

    /**
     * Opens the status dialog, then posts app, location, email and selected machine. The request
     * starts even when the stored location or email is empty, because those reads default to "".
     */
    private void notifyNayax() {

        Log.i("INFO", "Notify Nayax");

        // Must come before the request so transactionStatus, progressBar and closeDialogButton
        // exist when a callback writes to them.
        displayTransactionStatusDialog();

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        Map parameters = new HashMap();

        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", locationId);
        parameters.put("email", userEmailAddress);
        parameters.put("nayaxid", selectedNayaxMachineId);

        Response.Listener callback = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

                try {

                    // A missing "error" key makes getBoolean throw, which goes to the catch below
                    // and shows the generic message.
                    if (response.getBoolean("error")) {

                        String errorMessage = response.getString("errorMessage");

                        transactionStatus.setText(errorMessage);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Re-enables Activate so the user can try again after reading the server's
                        // message.
                        refreshView();

                    }
                    else {

                        // Must be stored before the timer starts, because the first poll posts
                        // this id.
                        nayaxTransactionId = response.getString("transactionId");

                        // Polling starts only while attached. If detached, the session is never
                        // tracked and the dialog would have no host anyway.
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                    }

                }
                catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");

                    String description = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                    transactionStatus.setText(description);

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                    refreshView();

                }

            }

        };

        Response.ErrorListener errorCallback = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // No network response when the request never reached the server
                String statusCode = (error.networkResponse != null) ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";

                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                String description = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";

                transactionStatus.setText(description);

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

                // As in the other failure paths, the dialog offers Close and refreshView restores
                // the Activate button.
                refreshView();

            }

        };

        String notifyPurchaseWebServiceUrl = "https://www.service-host.example/ws/nayax/notifypurchase.php";
        JSONObject payload = new JSONObject(parameters);
        JsonObjectRequest postRequest = new JsonObjectRequest(notifyPurchaseWebServiceUrl, payload, callback, errorCallback);
        postRequest.setShouldCache(false);

        // No retries, as for the status poll. The notify request is sent once and is not resent, so
        // a retry cannot start the machine twice; the library's default timeout ends a stalled one.
        int requestTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        int requestMaxRetries = -1;

        postRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, requestMaxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(postRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + notifyPurchaseWebServiceUrl + "], Post Parameters [" + parameters.toString() + "]");

    }

}
