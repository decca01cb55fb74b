/*
 * Lets a user pay for one selected wash program by card, optionally with a referral and coupon
 * code, then activates the machine and follows the transaction until it ends. onViewCreated reads
 * the program from the fragment arguments and wires the views. The pay button calls
 * getCreditCardStripeToken, which passes a Stripe token or a stored source id to notifyNayax; that
 * posts the purchase and starts a timer calling getTransactionStatus every 1.5 seconds.
 * processTransactionStatusUpdate drives the status dialog and stops the timer at an end step.
 * refreshView redraws the card label, code rows and pay button after nearly every change.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the UI thread and callbacks: Volley listeners, the Stripe token callback
 * and the broadcast receiver all write the code fields and then call refreshView. Only the polling
 * timer runs on a background thread.
 */
public class CarWashServicesNayaxStripeFragment extends Fragment {

    /**
     * Set when the fragment attaches and cleared to null in onDetach. Dialogs, the keyboard
     * manager and the Stripe client are all built from it, so they can only be created while the
     * fragment is attached.
     */
    Context context = null;
    /**
     * Root container of the layout; its background is replaced by the loaded background picture,
     * blurred or not, once Picasso finishes.
     */
    FrameLayout frameLayout;
    Button activateMachineButton;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * The code treats a non-null getCard() as a fully entered card. Every card decision checks it
     * first: the done button label, refreshView and getCreditCardStripeToken.
     */
    CardInputWidget stripeCardInputWidget;
    /**
     * A TextView used as a button; its label switches between "Save Card" and "Cancel" depending
     * on whether the widget currently holds a card.
     */
    TextView stripeCardInputCompleteButton;

    // Referral Code
    TextView referralCode;
    ImageView enterReferralCodeButton;
    /**
     * Null until the server accepts a referral code. While null, the row shows the localized
     * prompt and notifyNayax sends an empty string instead.
     */
    String referralCodeValue = null;

    // Coupon Code
    TextView couponCode;
    ImageView enterCouponCodeButton;
    /**
     * Null until the server accepts a coupon, whether typed by the user or auto-applied. While
     * null, the row shows the prompt and an empty coupon code is posted.
     */
    String couponCodeValue = null;
    /**
     * Amount off returned by the coupon service. It stays 0.0 without a coupon and is posted with
     * two decimals, so 2.5 goes out as "2.50" and no coupon as "0.00".
     */
    double couponCodeAmountOffDollars = 0.0;
    /**
     * True while the auto-applied coupon is being checked, so a server rejection of that code is
     * dropped silently instead of raising an alert. It is reset after any parsed response.
     */
    boolean checkingCouponCodeAutoApply = false;

    // Transaction Status Dialog Views
    TextView transactionStatus;
    /**
     * These views belong to the most recently shown status dialog. They stay null until
     * displayTransactionStatusDialog runs, and the purchase and polling listeners write into them.
     */
    ProgressBar progressBar;
    Button closeDialogButton;

    // Nayax Purchase
    String nayaxTransactionId = "";
    /**
     * Non-null only while polling. setupStatusCheckTimer does nothing when a timer exists, which
     * keeps at most one poller per fragment.
     */
    Timer timer;
    /**
     * Set once an end step arrives; after that, Close in the status dialog also navigates back to
     * the car wash services list.
     */
    boolean exitScreen = false;

    /**
     * A new receiver is created in each onStart and unregistered in onStop, so the field always
     * refers to the registered one.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Both attach overloads funnel into onAttachToContext; which one the framework calls depends
     * on the platform version, so keeping both ensures context is set either way.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place that records the host context for later dialog and service creation.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onCreate...");
    }

    /**
     * Inflates without attaching to the container; the framework adds the view itself, and views
     * are looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_nayax_stripe, container, false);
    }

    /**
     * Wires every view of the screen from the argument map and the app content JSON. A
     * JSONException from a missing "styles" or "carwashservices" object stops setup at that point,
     * so views after it are not wired.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onViewCreated...");

        try {

            // Unchecked cast: the caller must put a HashMap<String,String> under
            // BUNDLE_PARAMETERS_MAP. notifyNayax and validateCouponCode read the same map again
            // later.
            final HashMap<String, String> parameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String selectedProgramName = parameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
            String selectedProgramPrice = parameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");
            String selectedProgramPerMinute = parameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PER_MINUTE");
            String nayaxMachineId = parameters.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");
            // Prefixed to the raw price string when building the amount label, e.g. "$" and "5.00"
            // give "$5.00".
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

            // optString with a null fallback yields null when the style key is absent, instead of
            // an empty string.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = view.findViewById(R.id.fragment_car_wash_services_nayax_stripe_container);
            // The image view is never added to the layout. It only holds the loaded bitmap so its
            // drawable can become the container background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String blurValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The blur is applied when the setting is empty (absent) or exactly "Y"; any
                    // other value, such as "N", shows the picture unblurred.
                    if (blurValue.isEmpty() || ! blurValue.isEmpty() && blurValue.equals("Y")) {
                        try {
                            // Blur the Image
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // The image is shrunk to a quarter, blurred, then scaled back by 4,
                            // which blurs a much smaller bitmap. For example, 1080x1920 becomes
                            // 270x480 and then 1080x1920 again; an odd width like 1081 truncates
                            // to 270 and returns as 1080.
                            int smallWidth = (int) ((double) bitmap.getWidth() * 0.25);
                            int smallHeight = (int) ((double) bitmap.getHeight() * 0.25);
                            Bitmap resized = Bitmap.createScaledBitmap(bitmap, smallWidth, smallHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(resized);
                            int width = (int) ((double) blurredBitmap.getWidth() * 4.0);
                            int height = (int) ((double) blurredBitmap.getHeight() * 4.0);
                            blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, width, height, false);
                            backgroundImage.setImageBitmap(blurredBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError err) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + err.getMessage() + "]");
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

            // Setup Logo Image
            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").optString("carWashLogoImageUrl");
            ImageView logoImageView = view.findViewById(R.id.img_car_wash_services_app_logo);
            if (!logoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(logoImageUrl).into(logoImageView);
            }

            // Program Description
            TextView programNameTextView = view.findViewById(R.id.text_car_wash_services_item_description);
            programNameTextView.setText(selectedProgramName);

            // Payment Amount
            String variablePricing = "N";
            if (parameters.get("com.jalvator.Washlink.KEY_VARIABLE_PRICING") != null) {
                variablePricing = parameters.get("com.jalvator.Washlink.KEY_VARIABLE_PRICING");
            }
            TextView paymentAmount = view.findViewById(R.id.text_car_wash_services_payment_amount);
            // Variable pricing wins over per-minute. With symbol "$", price "5.00" and per-minute
            // "Y", the label is "$5.00 per minute"; with variable "Y", it is "Select on Machine".
            // When pricing is not variable, the per-minute entry must be present, since equals is
            // called on it.
            String amountText = (currencySymbol + selectedProgramPrice);
            if (variablePricing.equals("Y")) {
                amountText = "Select on Machine";
            }
            else if (selectedProgramPerMinute.equals("Y")) {
                amountText = amountText + " per minute";
            }
            paymentAmount.setText(amountText);

            // Referral Code
            referralCode = view.findViewById(R.id.text_referral_code_value);
            // The code label and the icon next to it open the same referral dialog.
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });
            enterReferralCodeButton = view.findViewById(R.id.img_enter_referral_code);
            // The icon is tinted white so it stays visible over the background picture.
            enterReferralCodeButton.setColorFilter(Color.WHITE);
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            // Coupon Code
            couponCode = view.findViewById(R.id.text_coupon_code_value);
            // The code label and its icon both open the coupon dialog.
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });
            enterCouponCodeButton = view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.WHITE);
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            // Hide Coupon Code Entry
            RelativeLayout couponCodeRow = view.findViewById(R.id.coupon_code_row);
            // The row is hidden only when the style flag is exactly "Y"; a missing flag gives ""
            // and keeps it visible.
            couponCodeRow.setVisibility(AppManager.getInstance().appContent.getJSONObject("styles").optString("hideSingleWashCouponCodeEntry").equals("Y") ? View.GONE : View.VISIBLE);

            // Check if an auto applied coupon code exists
            String couponCodeAutoApply = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplySingle");
            if (! couponCodeAutoApply.isEmpty()) {
                Log.i("INFO", "Single Wash Coupon Code Auto Apply Validation Check for [" + couponCodeAutoApply + "]");
                validateCouponCode(couponCodeAutoApply);
                // The flag is set after the call, but Volley delivers the response later on the
                // main thread, so it is already true when the response listener reads it.
                checkingCouponCodeAutoApply = true;
            }

            // Payment Method
            cardName = view.findViewById(R.id.text_car_wash_services_payment_method);
            // Tapping the card label or the card icon opens or closes the card entry panel.
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });
            selectPaymentMethodButton = view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.WHITE);
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });
            stripeCardInputWidgetContainer = view.findViewById(R.id.stripe_card_input_widget_container);
            // The card entry panel starts hidden until the user asks to change the payment method.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            //// Initialize Stripe Card Input Widget and Views
            stripeCardInputWidget = view.findViewById(R.id.card_input_widget);
            // Every widget event recomputes the done button, so it reads "Save Card" as soon as
            // getCard() returns a card and "Cancel" otherwise.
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
            stripeCardInputCompleteButton = view.findViewById(R.id.text_stripe_card_widget_done);
            // Hides the keyboard, collapses the panel and redraws. The widget card is copied into
            // AppManager only when no card is stored there yet, so a stored card is never replaced
            // here. The widget card still takes priority in refreshView and when paying.
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed DONE for Payment Method");
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is only hidden when a focused view exists, since its window
                    // token is needed.
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }
                    refreshView();
                }
            });
            // Sets the initial "Cancel" label for an empty widget, before any widget event has
            // fired.
            updateStripeCardInputCompleteButton();

            // Process Payment
            activateMachineButton = view.findViewById(R.id.button_activate_nayax_machine);
            // Disables the button and shows the processing text to block double taps. refreshView
            // later restores "Pay and Activate" and re-enables it when a card is available.
            activateMachineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PAY");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    activateMachineButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
                    activateMachineButton.setEnabled(false);
                    getCreditCardStripeToken();
                }
            });
        }
        catch (JSONException ex) {
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    /**
     * The receiver is registered before the customer record is requested, so a customer-received
     * broadcast sent while that request runs reaches refreshView. refreshView then draws with
     * whatever customer data is already cached.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onStart...");
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        broadcastReceiver = new CarWashServicesNayaxStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
        ((BaseActivity) getActivity()).stripeGetCustomer();
        refreshView();
    }

    /**
     * Unregisters the receiver registered in onStart; the two calls must stay paired or
     * unregisterReceiver fails.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onStop...");
        super.onStop();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Stopping the timer here ends status polling once the fragment leaves its activity. Clearing
     * context means no dialog can be built after detach.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesNayaxStripeFragment onDetach...");
        super.onDetach();
        context = null;
        stopStatusCheckTimer();
    }

    /**
     * Flips the panel between GONE and VISIBLE and redraws, so the card label reflects any card
     * entered meanwhile.
     */
    private void toggleStripeCardInputContainer() {
        int visibility = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibility);
        refreshView();
    }

    /**
     * With a card, the label reads "Save Card" in dark red (170,0,0); without one, it reads
     * "Cancel" in grey (150,150,150).
     */
    private void updateStripeCardInputCompleteButton() {
        String buttonText = (stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel";
        int buttonColor = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(buttonColor);
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so the user leaves only through
     * Close. Close is shown just at an end step or on error, while the spinner runs until then.
     * Each call replaces the shared status view fields with the new dialog's views.
     */
    private void displayTransactionStatusDialog() {
        Log.i("INFO", "Display Transaction Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(view);
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = view.findViewById(R.id.nayax_transaction_status_description);
        progressBar = view.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = view.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                transactionStatusDialog.dismiss();
                // Only after an end step does closing also switch the tab activity back to the
                // services list; after an error it just dismisses.
                if (exitScreen) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
                }
            }
        });

        transactionStatusDialog.show();
    }

    /**
     * Redraws the card row, both code rows and the pay button. The card is chosen in this order:
     * the widget card, the card stored in AppManager, then the cached customer's sources. The pay
     * button is enabled only when one of these yields a card, which is how it comes back after
     * processing.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Action Link Color
        String actionLinkColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
        int buttonColor;
        // A custom color is used only when the style string contains "rgb", e.g. "rgb(0,128,255)".
        // The "null" check covers a JSON null, which optString turns into the text null. Anything
        // else falls back to yellow.
        if (actionLinkColor != null && ! "null".equals(actionLinkColor) && ! actionLinkColor.isEmpty() && actionLinkColor.indexOf("rgb") >= 0) {
            buttonColor = AppManager.getInstance().getColorWithRGB(actionLinkColor);
        }
        else {
            buttonColor = Color.YELLOW;
        }

        boolean paymentMethodExists = false;
        Drawable backgroundDrawable;
        int cardTextColor = Color.YELLOW;
        String cardText = "";
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            // Cards are shown as brand plus last four digits, e.g. "Visa (**** 4242)".
            cardText = stripeCardInputWidget.getCard() != null ? (stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")") : (AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")");
            cardTextColor = Color.WHITE;
            paymentMethodExists = true;
        }
        else {
            if (AppManager.getInstance().stripeCustomer != null) {
                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                String cardBrand = null;
                String cardLast4 = null;
                JSONArray jsonArray = null;
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    // Each entry overwrites brand and last4 until one's id equals default_source.
                    // With data [A, B, C] and default B, B is shown. With no matching id, C, the
                    // last entry, remains. An empty array leaves both null and shows the prompt.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        cardBrand = jsonObject.optString("brand");
                        cardLast4 = jsonObject.optString("last4");
                        if (jsonObject.optString("id") != null && jsonObject.optString("id").equals(defaultSource)) {
                            break;
                        }
                    }
                    if (cardBrand != null && cardLast4 != null) {
                        cardText = cardBrand + " (**** " + cardLast4 + ")";
                        cardTextColor = Color.WHITE;
                        paymentMethodExists = true;
                    }
                    else {
                        cardText = "Please select a card";
                    }
                }
                else {
                    cardText = "Please select a card";
                }
            }
            else {
                cardText = "Please select a card";
            }
        }
        // The label stays yellow with the prompt until a card is found, then turns white.
        cardName.setText(cardText);
        cardName.setTextColor(cardTextColor);

        // Referral Code
        String referralCodeText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        referralCodeText = (referralCodeValue == null) ? referralCodeText : referralCodeValue;
        int referralCodeTextColor = (referralCodeValue == null) ? buttonColor : Color.WHITE;
        referralCode.setText(referralCodeText);
        referralCode.setTextColor(referralCodeTextColor);

        // Coupon Code
        String couponCodeText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        couponCodeText = (couponCodeValue == null) ? couponCodeText : couponCodeValue;
        int couponCodeTextColor = (couponCodeValue == null) ? buttonColor : Color.WHITE;
        couponCode.setText(couponCodeText);
        couponCode.setTextColor(couponCodeTextColor);

        // Reset Pay Button
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // Enable the button only if a payment card is available
        if (paymentMethodExists) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                backgroundDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            activateMachineButton.setEnabled(true);
        }
        else {
            activateMachineButton.setEnabled(false);
        }
        activateMachineButton.setBackground(backgroundDrawable);
        // Restores the label replaced by the processing text when pay was pressed.
        activateMachineButton.setText("Pay and Activate");
    }

    /**
     * The first poll runs 1.5 seconds after scheduling and then every 1.5 seconds on the Timer's
     * own thread. Each tick only queues a Volley request, whose response arrives on the main
     * thread.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        if (timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Cancelling and clearing the field lets a later purchase start a fresh timer, since a
     * cancelled Timer cannot be reused.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Maps the server's currentStep onto the dialog on the UI thread, and does nothing once the
     * fragment has no activity. NOTIFY_SENT and AUTHORIZATION_RECEIVED keep the spinner and let
     * polling go on. The other five steps end the transaction: they stop the timer, show Close and
     * mark exitScreen. keepGoing makes only the first matching step apply, and an unknown step
     * changes nothing, so polling continues.
     */
    private void processTransactionStatusUpdate(final JSONObject apiResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    boolean keepGoing = true;
                    String currentStep = apiResponse.optString("currentStep");
                    String responseMsg = apiResponse.optString("responseMessage");
                    if (currentStep.equals("NOTIFY_SENT") && keepGoing == true) {
                        // An empty server message falls back to a default progress text.
                        responseMsg = responseMsg.isEmpty() ? "Contacting Machine..." : responseMsg;
                        transactionStatus.setText(responseMsg);
                        progressBar.setVisibility(View.VISIBLE);
                        closeDialogButton.setVisibility(View.GONE);
                        keepGoing = false;
                    }
                    if (currentStep.equals("AUTHORIZATION_RECEIVED") && keepGoing == true) {
                        responseMsg = responseMsg.isEmpty() ? "Please refer to the machine and select your item(s)..." : responseMsg;
                        transactionStatus.setText(responseMsg);
                        progressBar.setVisibility(View.VISIBLE);
                        closeDialogButton.setVisibility(View.GONE);
                        keepGoing = false;
                    }
                    if (currentStep.equals("SETTLEMENT_RECEIVED") && keepGoing == true) {
                        // A settlement shows a summary built from the amounts in the response, not
                        // a fixed text.
                        exitScreen = true;
                        String totalAmount = apiResponse.optString("totalAmount");
                        String chargeAmount = apiResponse.optString("chargeAmount");
                        String previousBalance = apiResponse.optString("accountBalance");
                        String updatedBalance = apiResponse.optString("accountBalanceUpdated");
                        String couponAmount = apiResponse.optString("couponAmount");
                        String finalMessage = getPurchaseDescription(totalAmount, chargeAmount, previousBalance, updatedBalance, couponAmount);
                        transactionStatus.setText(finalMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                        refreshView();
                        keepGoing = false;
                    }
                    // Cancel, refund and sale-end steps show fixed messages and no amounts.
                    if (currentStep.equals("CANCEL_RECEIVED") && keepGoing == true) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                        refreshView();
                        keepGoing = false;
                    }
                    if (currentStep.equals("REFUND_RECEIVED") && keepGoing == true) {
                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                        refreshView();
                        keepGoing = false;
                    }
                    // Handled the same way as a settlement: purchase summary, balance refresh and
                    // the end of polling.
                    if (currentStep.equals("SALE_RECEIVED") && keepGoing == true) {
                        exitScreen = true;
                        String totalAmount = apiResponse.optString("totalAmount");
                        String chargeAmount = apiResponse.optString("chargeAmount");
                        String previousBalance = apiResponse.optString("accountBalance");
                        String updatedBalance = apiResponse.optString("accountBalanceUpdated");
                        String couponAmount = apiResponse.optString("couponAmount");
                        String finalMessage = getPurchaseDescription(totalAmount, chargeAmount, previousBalance, updatedBalance, couponAmount);
                        transactionStatus.setText(finalMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        ((TabsActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                        refreshView();
                        keepGoing = false;
                    }
                    if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED") && keepGoing == true) {
                        exitScreen = true;
                        transactionStatus.setText("Thank you for your purchase!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                        refreshView();
                        keepGoing = false;
                    }
                }
            });
        }
    }

    /**
     * Builds the summary from numeric strings. Each one it parses must be a number, since a
     * missing field arrives as "" and Double.valueOf rejects that with a NumberFormatException.
     * Example: previous 10.00, updated 4.00, coupon 2.00 and charge 0.00 give the
     * coupon-and-balance message with 2.00, 6.00 applied, 0.00 remaining and a new balance of
     * 4.00.
     */
    private String getPurchaseDescription(String totalAmount, String chargeAmount, String previousBalance, String updatedBalance, String couponAmount) {
        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + chargeAmount + "], Balance [" + previousBalance + "], Balance Updated [" + updatedBalance + "], Coupon Amount [" + couponAmount + "]");
        String message = "";
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // The balance counts as used whenever the previous and updated balances differ; the amount
        // applied is their difference.
        boolean didUseBalance = (Double.valueOf(previousBalance).doubleValue() != Double.valueOf(updatedBalance).doubleValue());
        boolean didUseCoupon = (Double.valueOf(couponAmount) > 0.0);
        double amountAppliedDollars = Double.valueOf(previousBalance) - Double.valueOf(updatedBalance);
        double couponAmountDollars = Double.valueOf(couponAmount);
        if (didUseBalance && didUseCoupon) {
            message = "We were able to apply a coupon amount of " + currencySymbol + String.format(Locale.US,"%.2f", couponAmountDollars) + " AND " + currencySymbol + String.format(Locale.US,"%.2f", amountAppliedDollars) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(updatedBalance)) + ".";
        }
        else if (didUseBalance) {
            // With balance used and no coupon, a positive charge gives the partial-cover text. For
            // example, previous 20.00, updated 12.00 and charge 0.00 with total 8.00 say the
            // balance fully covered the 8.00 order.
            if (Double.valueOf(chargeAmount) > 0) {
                message = "We were able to apply " + currencySymbol + String.format(Locale.US,"%.2f", amountAppliedDollars) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(chargeAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(updatedBalance)) + ".";
            }
            else {
                message = "Your account balance of " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(previousBalance)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(updatedBalance)) + ".";
            }
        }
        else if (didUseCoupon) {
            message = "We were able to apply a coupon amount of " + currencySymbol + String.format(Locale.US,"%.2f", couponAmountDollars) + " to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(chargeAmount)) + ".";
        }
        else {
            // Locale.US keeps a dot as the decimal separator in every amount, whatever the device
            // locale.
            message = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(chargeAmount)) + ".";
        }
        return message;
    }

    /**
     * Generic single-button alert used when Stripe tokenizing fails.
     */
    private void displayErrorAlert(String message) {
        Log.i("INFO", "Display Error Alert... Message [" + message + "]");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Uses the same card order as refreshView. A widget or stored card is turned into a Stripe
     * token whose id goes to notifyNayax. Otherwise the customer's default_source is sent; if it
     * is empty, the loop leaves the id of the last source, so [card_a, card_b] sends card_b. With
     * no cached customer nothing is sent.
     */
    private void getCreditCardStripeToken() {
        Log.i("INFO", "Get Credit Card Stripe Token");
        if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            try {
                // A new Stripe client is built per payment from the app's publishable key and the
                // attached context.
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                Card cardToSave = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard;
                stripe.createToken(cardToSave, new TokenCallback() {
                    @Override
                    public void onSuccess(Token token) {
                        String tokenId = token.getId();
                        Log.i("INFO", "Got Stripe Token... Token ID [" + tokenId + "]");
                        // The token id is posted as the purchase "source" just like a stored
                        // source id.
                        notifyNayax(tokenId);
                    }

                    @Override
                    public void onError(Exception error) {
                        String errorMessage = "An unexpected error occurred when processing your card. Please try again or contact support if the error continues.";
                        displayErrorAlert(errorMessage);
                        // refreshView re-enables the pay button that was disabled when pay was
                        // pressed.
                        refreshView();
                    }
                });
            }
            catch (Exception e) {
                String errorMessage = "An unexpected error occurred when processing your card. Please try again or contact support if the error continues.";
                displayErrorAlert(errorMessage);
                refreshView();
            }
        }
        else {
            if (AppManager.getInstance().stripeCustomer != null) {
                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                if (defaultSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        defaultSource = jsonObject.optString("id");
                    }
                }
                notifyNayax(defaultSource);
            }
        }
    }

    /**
     * Collects a coupon code in a custom dialog. Input is trimmed, so whitespace-only text counts
     * as empty and shows the missing-code alert. The dialog closes before any server check starts.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View couponCodeView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(couponCodeView);

        TextView title = couponCodeView.findViewById(R.id.coupon_code_title);
        title.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE"));

        TextView message = couponCodeView.findViewById(R.id.coupon_code_message);
        message.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        Button cancelButton = couponCodeView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button doneButton = couponCodeView.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is looked up at click time from the dialog's inflated view.
                EditText editText = couponCodeView.findViewById(R.id.input_coupon_code);
                final String couponCode = editText.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if (couponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                }
                else {
                    validateCouponCode(couponCode);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown when Done is pressed with no coupon text; nothing is sent to the server.
     */
    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows either the server's errorMessage or a generic text when the check fails.
     */
    private void displayCouponCodeErrorAlert(String message) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + message + "]");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Works like the coupon dialog, but its hint comes from localized strings and a non-empty code
     * goes to validateReferralCode.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View referralCodeView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(referralCodeView);

        TextView title = referralCodeView.findViewById(R.id.referral_code_title);
        title.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));

        TextView message = referralCodeView.findViewById(R.id.referral_code_message);
        message.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));

        final EditText referralCodeInput = referralCodeView.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REFERRAL_CODE"));

        Button cancelButton = referralCodeView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button doneButton = referralCodeView.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a code of only spaces triggers the missing-code alert.
                String referralCode = referralCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if (referralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                }
                else {
                    validateReferralCode(referralCode);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * The alert text comes from localized strings, unlike the coupon's fixed text.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REFERRAL_CODE_ERROR"));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    private void displayReferralCodeErrorAlert(String message) {
        Log.i("INFO", "Display Referral Code Error Alert [" + message + "]");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Opens the status dialog first so the listeners below have views to write to. It then posts
     * the purchase with machine, program, codes and the payment source. On success the returned
     * transaction id starts polling; on an error flag, a parse failure or a network error, the
     * dialog shows a message and Close.
     */
    private void notifyNayax(String token) {
        Log.i("INFO", "Notify Nayax");

        displayTransactionStatusDialog();

        // Get Parameters for Request
        HashMap<String, String> parameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String machineId = parameters.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");
        String programId = parameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        // Only the device's local date is sent, e.g. "2024-03-15" style yyyy-MM-dd, not a time of
        // day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String localTime = sdf.format(new Date());
        // Location and email come from the app's private preferences and are "" when never stored.
        String locationId = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String email = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        // Formats the accepted coupon amount, e.g. 3.0 becomes "3.00".
        String couponAmount = String.format(Locale.US,"%.2f", couponCodeAmountOffDollars);
        String couponCode = (this.couponCodeValue == null) ? "" : this.couponCodeValue;
        String referralCode = (this.referralCodeValue == null) ? "" : this.referralCodeValue;

        // Setup Web Service Parameters
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", email);
        params.put("source", token);
        params.put("nayaxid", machineId);
        params.put("programid", programId);
        params.put("localtime", localTime);
        params.put("couponamount", couponAmount);
        params.put("couponcode", couponCode);
        params.put("referralcode", referralCode);

        // Setup Response and Error Listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");
                try {
                    // Check for Errors
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // Redrawing here re-enables the pay button, so the user can try again
                        // after a rejected purchase.
                        refreshView();
                    }
                    else {
                        // The response must include transactionId. Polling starts only while the
                        // fragment still has an activity.
                        nayaxTransactionId = response.getString("transactionId");
                        // Setup Status Check Timer
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }
                }
                catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + ex.getMessage() + "]");
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    refreshView();
                }
            }
        };
        // exitScreen stays false on this path, so Close just dismisses the dialog and the user
        // stays on the payment screen.
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "]");
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
                refreshView();
            }
        };

        // Setup Request
        final String url = "https://www.service-host.example/ws/nayax/notifypurchase.php";
        // Given a non-null body, this Volley constructor sends a POST with the params as a JSON
        // body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                new JSONObject(params), responseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Every request carries the app's mobile access token in this header.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off, so each purchase reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // Disable retries
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Called from the timer thread on each tick. It only queues a request; Volley delivers the
     * response on the main thread, and processTransactionStatusUpdate posts its UI work to the UI
     * thread.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // Setup Web Service Parameters
        Map<String, String> params = new HashMap<>();
        // Sends the id stored from the purchase response.
        params.put("id", nayaxTransactionId);

        // Setup Response and Error Listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                processTransactionStatusUpdate(response);
            }
        };
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
                // The server answered with an error, so this transaction will not go on: polling stops
                // and Close is offered. A poll that reached no server is retried at the next tick.
                if (error.networkResponse != null) {
                    stopStatusCheckTimer();
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Setup Request
        final String url = "https://www.service-host.example/ws/nayax/gettransactionstatus.php";
        // Like the purchase call, this posts a JSON body and adds the access token header.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                new JSONObject(params), responseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so every poll fetches the current step instead of a stored answer.
        jsonObjectRequest.setShouldCache(false);
        // Disable retries
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    // Encodes a value for use in a URL query string
    private static String urlEncode(String value) {
        if (value == null) {
            return value;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Checks a coupon with a GET to the coupon service. On success it stores the code and the
     * amount off and redraws. On rejection it alerts, except during the auto-apply check. On a
     * parse or network failure it shows a generic alert.
     */
    private void validateCouponCode(final String couponCodeValue) {
        Log.i("INFO", "Validate Coupon Code [" + couponCodeValue + "]");

        // Required Parameters for URL
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = prefs.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = prefs.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        HashMap<String, String> parameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The total is the raw program price string from the arguments and is placed in the URL
        // unencoded.
        String total = parameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");

        // Setup URL for Web Service Call
        String url = "https://www.service-host.example/ws/mobile/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId()
                + "&locationid=" + locationId
                + "&email=" + urlEncode(email)
                + "&couponcode=" + urlEncode(couponCodeValue)
                + "&total=" + total
                + "&source=SINGLE&rfid=";

        // Setup Response and Error Listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");
                try {
                    // Check for Errors
                    boolean error = response.getBoolean("error");
                    if (error) {
                        // A rejected auto-applied code is ignored silently, so the user never sees
                        // an error for a code they did not type.
                        if (! checkingCouponCodeAutoApply) {
                            String errorMessage = response.getString("errorMessage");
                            displayCouponCodeErrorAlert(errorMessage);
                        }
                    } else {
                        // Set Coupon Value
                        CarWashServicesNayaxStripeFragment.this.couponCodeValue = couponCodeValue;

                        // Get Coupon Amount from Response
                        String amountOffDollars = response.getString("amountOff");
                        // Parsed from the server's string, e.g. "2.50" becomes 2.5, and later
                        // posted as "2.50".
                        couponCodeAmountOffDollars = Double.valueOf(amountOffDollars);

                        // Refresh View
                        refreshView();
                    }
                    // Clearing the flag means a later code the user types shows errors normally.
                    checkingCouponCodeAutoApply = false;
                } catch (JSONException ex) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayCouponCodeErrorAlert(errorMessage);
                }
            }
        };
        // Unlike the response path, this alert is shown even while the auto-applied code is being
        // checked.
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayCouponCodeErrorAlert(errorMessage);
            }
        };

        // Setup Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                null, responseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        // Same request settings as the referral check: no caching, timeout value 0 and no retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Checks a referral code with the app id and the user's email only; no location or total is
     * sent. On success the code is stored and shown in white, and notifyNayax then posts it as
     * referralcode.
     */
    private void validateReferralCode(final String referralCodeValue) {
        Log.i("INFO", "Validate Referral Code [" + referralCodeValue + "]");

        // Required Parameters for URL
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = prefs.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Setup URL for Web Service Call
        String url = "https://www.service-host.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId()
                + "&email=" + urlEncode(email)
                + "&referralcode=" + urlEncode(referralCodeValue);

        // Setup Response and Error Listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");
                try {
                    // Check for Errors
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    } else {
                        // The qualified this assigns the field, which the parameter shadows.
                        CarWashServicesNayaxStripeFragment.this.referralCodeValue = referralCodeValue;
                        refreshView();
                    }
                } catch (JSONException ex) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayReferralCodeErrorAlert(errorMessage);
                }
            }
        };
        Response.ErrorListener errorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayReferralCodeErrorAlert(errorMessage);
            }
        };

        // Setup Request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                null, responseListener, errorResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is off so each check reaches the server.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds the fragment explicitly and only reacts to the customer-received action. That action
     * redraws the card row, since refreshView reads the customer record from AppManager again.
     */
    public class CarWashServicesNayaxStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashServicesNayaxStripeFragment fragment = null;

        public CarWashServicesNayaxStripeFragmentReceiver(CarWashServicesNayaxStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashServicesNayaxStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Only the customer-received action is registered in onStart, so this check matches
            // every intent delivered here.
            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }

    }

}
