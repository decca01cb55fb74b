/*
 * Runs the single-wash checkout screen. It reads the chosen program, price and flags from the
 * argument map, then works out how much the card must cover after sales tax, app balance, coupon
 * and a minimum charge. Payment can come from a typed card, a stored card, the customer's default
 * source, or a wallet button when the wallet API reports ready. refreshView is the hub: every
 * change (coupon or referral accepted, customer loaded, card entered, wash status received)
 * recomputes the amounts and the pay button. Pay leads through tokenizing to a charge or
 * pre-authorization POST, then to saving the order and routing by activation method.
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
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentMethodTokenizationType;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.CarWashExtraItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API client callbacks so the wallet client built in onViewCreated reports
 * its connection events here. Those callbacks only log, and no screen state depends on them.
 */
public class CarWashServicesPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created and registered in onStart and unregistered in onStop under the same test, so each
     * registration is paired with exactly one removal.
     */
    BroadcastReceiver broadcastReceiver;

    TextView programName;
    TextView paymentAmount;

    TextView vehicleDescription;
    RelativeLayout vehicleRow;
    ImageView selectVehicleButton;

    TextView referralCode;
    ImageView enterReferralCodeButton;

    TextView couponCode;
    ImageView enterCouponCodeButton;

    TextView cardTitle;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    /**
     * Starts hidden in onViewCreated. The payment-method text and icon toggle it, and the widget's
     * done button hides it again.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * The Stripe card widget. Its getCard result drives the done button label, the card name in
     * refreshView, and which card executePayment tokenizes.
     */
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;

    /**
     * Holds the wallet fragment once the wallet is reported ready. refreshView shows either this
     * container or payButton, never both.
     */
    FrameLayout androidPayButtonContainer;
    Button payButton;

    FrameLayout frameLayout;

    /**
     * Set in onAttach and cleared in onDetach. displayError checks it for null, so a network reply
     * that arrives after the fragment is detached does not try to build a dialog.
     */
    Context context;

    /**
     * Each of these stays null until the server accepts a code. While null, refreshView shows the
     * enter-to-save prompt in the link color; once set, it shows the stored code in white. After a
     * successful payment, a set value is also sent for processing.
     */
    String referralCodeValue = null;
    String couponCodeValue = null;

    /**
     * Reloaded from the balance section of app content on every refreshView call. An empty balance
     * text counts as zero.
     */
    double accountBalanceDollars = 0;
    /**
     * The balance left after this order, set by refreshView. When it differs from
     * accountBalanceDollars, the order uses balance: the dialogs report the difference, and
     * processSuccessfulPayment sends the new value to BaseActivity.
     */
    double accountBalanceDollarsUpdated;
    /**
     * The amount the card must cover, as computed by refreshView. Zero means balance and coupon
     * pay for the order. executeCharge sends it in cents, and the wallet cart sends it with two
     * decimals.
     */
    double creditCardChargeAmountDollars;
    /**
     * The base or discount price plus the selected extras, without tax. It is sent as the total
     * when validating a coupon and as the order amount when saving.
     */
    double programPriceDollars;
    /**
     * Set from the server's amountOff when a coupon is accepted. It stays zero otherwise, which
     * keeps usedCoupon false.
     */
    double couponCodeAmountOffDollars = 0;
    /**
     * The program's tax from the arguments plus each extra's own tax. refreshView recomputes it
     * each time.
     */
    double salesTaxDollars = 0;

    /**
     * Set by the wallet readiness callback. When true, refreshView shows the wallet button
     * container and hides the pay button and the card rows.
     */
    boolean androidPayEnabled;

    /**
     * Starts false. So when out-of-service checking is on, the pay button stays disabled until the
     * status reply reports the wash open.
     */
    boolean carWashOpen = false;
    /**
     * True while the code configured for automatic application is being validated. While it is
     * set, a rejection from the server shows no alert.
     */
    boolean checkingCouponCodeAutoApply = false;

    /**
     * A fresh lowercase UUID made in processSuccessfulPayment before processCouponCode reads it
     * into its URL. It stays empty until a payment completes.
     */
    String sTransactionId = "";

    /**
     * Built only when onViewCreated gets past the nayax and vehicle checks. onStart and onStop
     * repeat those checks, so they never use it while it is null.
     */
    GoogleApiClient googleApiClient;

    /**
     * The tag under which the wallet button fragment is placed in its container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";
    /**
     * Request codes handed to the wallet API. onActivityResult tells the masked and full wallet
     * replies apart by these codes, and any other code goes to the superclass.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;

    /**
     * On newer platform levels the framework calls this overload, and its base implementation also
     * calls onAttach(Activity). The host is therefore stored twice, with the same object both
     * times.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this overload, so it must record the context as well.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Both attach overloads feed this one field. The stored context backs the dialogs, the wallet
     * client, the animations, the Stripe instance and the input method manager.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreateView...");

        // Inflated without attaching to the container, because the framework adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_payment_stripe, container, false);
    }

	/**
	 * Reads the argument map and redirects away for nayax or for a required vehicle not yet
	 * chosen. Otherwise it sets up the wallet client, the backgrounds, rows and listeners and the
	 * pay flow, then runs refreshView and the coupon auto-apply. A missing styles or
	 * carwashservices section in app content throws JSONException. That exception is logged, and
	 * the rest of the setup is not done.
	 */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onViewCreated...");

        try {

            Bundle parameters = getArguments();
            // All screen inputs travel in one serialized HashMap under this key. Every value read
            // from it here is cast to String.
            final HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
            String programNameValue = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
            String programPrice = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");
            String activationMethod = (String)parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");
            String timeCharge = (String)parametersMap.get("com.jalvator.Washlink.KEY_TIME_CHARGE");
            String hidePrice = (String)parametersMap.get("com.jalvator.Washlink.KEY_HIDE_PRICE");
            String vehicleRequired = (String)parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_REQUIRED");
            String vehicleId = (String)parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");

            Log.i("INFO", "Retrieved Payment Parameters for Program [" + programNameValue + "], Price [" + programPrice + "], Activation Method [" + activationMethod + "]");

            // Nayax purchases go to another fragment. Returning here leaves googleApiClient null
            // and the listeners unset, which is why onStart and onStop skip their work for nayax.
            if (activationMethod.equals("nayax")) {

                TabsActivity activity = (TabsActivity) getActivity();
                activity.displayFragment("CarWashServicesNayaxStripe", "", false, parametersMap);

                return;
            }

            // When a vehicle is required but none is chosen yet, the user goes straight to vehicle
            // selection with the same early return. onStart, onStop and refreshView each recompute
            // this test.
            if (vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {

                selectVehicleButtonPressed();

                return;
            }

            // A wallet client for the production environment with the light theme. It is connected
            // in onStart and disconnected in onStop, and the readiness query and both wallet loads
            // go through it.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                            .setTheme(WalletConstants.THEME_LIGHT)
                            .build())
                    .build();

            // The readiness query lists six allowed card networks, passed as raw numeric codes.
            IsReadyToPayRequest request = IsReadyToPayRequest.newBuilder()
                    .addAllowedCardNetwork(4)
                    .addAllowedCardNetwork(5)
                    .addAllowedCardNetwork(1)
                    .addAllowedCardNetwork(2)
                    .addAllowedCardNetwork(3)
                    .addAllowedCardNetwork(6)
                    .build();

            // The result arrives asynchronously. androidPayEnabled is reset to false first and set
            // to true only when the status succeeds, the value is true, and the styles flag is not
            // Y. Only in that case is the wallet button built and the view refreshed to swap in
            // its container.
            Wallet.Payments.isReadyToPay(googleApiClient, request).setResultCallback(
                    new ResultCallback<BooleanResult>() {
                        @Override
                        public void onResult(BooleanResult booleanResult) {

                            Log.i("INFO", "Android Pay Check Complete...");

                            androidPayEnabled = false;

                            if (booleanResult.getStatus().isSuccess()) {

                                if (booleanResult.getValue()) {

                                    // Android Pay is enabled.

                                    boolean androidPayDisabled = false;
                                    // optString returns an empty string rather than null for a
                                    // missing key, so only an exact Y turns the wallet off.
                                    String androidPayDisabledValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");

                                    if (androidPayDisabledValue != null && androidPayDisabledValue.equals("Y")) {
                                        androidPayDisabled = true;
                                    }

                                    Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabled + "]");

                                    if (!androidPayDisabled) {

                                        androidPayEnabled = true;

                                        createAndroidPayButton();

                                        refreshView();
                                    }
                                }
                                else {

                                    Log.i("INFO", "Android Pay is NOT Enabled!");
                                }
                            }
                        }
                    }
            );

            // optString with a null fallback, so a missing key hands Picasso null instead of an
            // empty string.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // An off-screen ImageView used only as Picasso's target. Its final drawable becomes
            // the background of the frame layout.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_payment_container);

            // Picasso calls onSuccess on the main thread once the image is in backgroundImage, so
            // the bitmap can be read back from its drawable and placed on the layout.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String blurEnabledText = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur is the default: an empty flag or Y both blur. Any other value uses the
                    // loaded image unchanged.
                    if (blurEnabledText.isEmpty() || (!blurEnabledText.isEmpty() && blurEnabledText.equals("Y"))) {

                        try {
                            // Blur a quarter-size copy, then scale it back up.
                            int width = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap().getWidth();
                            // Compound assignment with a double truncates back to int. A 1080 by
                            // 1920 bitmap shrinks to 270 by 480, is blurred, then is scaled back
                            // by 4 to 1080 by 1920. Odd sizes lose a few pixels: a width of 1001
                            // becomes 250, then 1000.
                            width *= 0.25;

                            int height = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap().getHeight();
                            height *= 0.25;

                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) backgroundImage.getDrawable()).getBitmap(), width, height, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                            width = blurredBitmap.getWidth();
                            width *= 4;

                            height = blurredBitmap.getHeight();
                            height *= 4;

                            blurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, width, height, false);

                            backgroundImage.setImageBitmap(blurredBitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e) {

                            // If a bitmap allocation runs out of memory, the unblurred image from
                            // Picasso is still used as the background.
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

            // getJSONObject throws if the carwashservices section is absent. An empty or blank
            // logo URL simply skips loading the logo.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").optString("carWashLogoImageUrl");

            ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);
            }

            if (timeCharge.equals("Y")) {

                TextView paymentOverviewTextView = (TextView)view.findViewById(R.id.text_car_wash_services_payment_overview);
                paymentOverviewTextView.setText("Once you finish washing, show your paper ticket to the cashier and push the pay button below!");
            }

            programName = (TextView)view.findViewById(R.id.text_car_wash_services_item_description);
            paymentAmount = (TextView)view.findViewById(R.id.text_car_wash_services_payment_amount);

            vehicleRow = (RelativeLayout)view.findViewById(R.id.vehicle_row);

            RelativeLayout totalRow = (RelativeLayout)view.findViewById(R.id.car_wash_services_total_row);
            // The total row is hidden when the hide-price flag is Y. The amount is still computed
            // and charged as usual.
            totalRow.setVisibility((hidePrice.equals("Y") ? View.GONE : View.VISIBLE));

            referralCode = (TextView)view.findViewById(R.id.text_referral_code_value);
            // Both the code text and the icon next to it open the same referral dialog. The coupon
            // and vehicle rows below follow the same pattern.
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            enterReferralCodeButton = (ImageView)view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.WHITE);
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            couponCode = (TextView)view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            enterCouponCodeButton = (ImageView)view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.WHITE);
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            RelativeLayout couponCodeRow = (RelativeLayout)view.findViewById(R.id.coupon_code_row);
            // The coupon row is hidden when the style flag hideSingleWashCouponCodeEntry is Y. A
            // code configured for auto-apply is still validated below, even with the row hidden.
            couponCodeRow.setVisibility((AppManager.getInstance().appContent.getJSONObject("styles").optString("hideSingleWashCouponCodeEntry").equals("Y") ? View.GONE : View.VISIBLE));

            vehicleDescription = (TextView)view.findViewById(R.id.text_vehicle_description);
            // Tapping the vehicle text or its icon leaves for the vehicles screen through
            // selectVehicleButtonPressed.
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            selectVehicleButton = (ImageView)view.findViewById(R.id.img_select_vehicle);
            selectVehicleButton.setColorFilter(Color.WHITE);
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            cardTitle = (TextView)view.findViewById(R.id.text_car_wash_services_card_title);
            cardName = (TextView)view.findViewById(R.id.text_car_wash_services_payment_method);
            // The card text and its icon both toggle the inline card widget.
            // toggleStripeCardInputContainer refreshes the view afterwards.
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();
                }
            });

            selectPaymentMethodButton = (ImageView)view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.WHITE);
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();
                }
            });

            stripeCardInputWidgetContainer = (RelativeLayout)view.findViewById(R.id.stripe_card_input_widget_container);
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            stripeCardInputWidget = (CardInputWidget)view.findViewById(R.id.card_input_widget);
            // Every field event rechecks whether the widget now holds a complete card. As a
            // result, the done button switches between its save and cancel labels while the user
            // types.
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

            stripeCardInputCompleteButton = (TextView)view.findViewById(R.id.text_stripe_card_widget_done);
            // Hides the keyboard and the widget row. A widget card is copied to
            // AppManager.creditDebitCard only when no card is stored there yet, so an earlier
            // stored card is not replaced. refreshView still prefers the widget's own card for the
            // label.
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed DONE for Payment Method");

                    InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);

                    // The window token comes from the focused view. With no focused view there is
                    // no keyboard to hide.
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }

                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }

                    refreshView();
                }
            });

            // Sets the done button label once for the empty widget, before any field event fires.
            updateStripeCardInputCompleteButton();

            androidPayButtonContainer = (FrameLayout)view.findViewById(R.id.android_pay_button_container);

            payButton = (Button)view.findViewById(R.id.button_car_wash_services_pay);
            // Disables the button and shows a processing label before any branch, so further taps
            // cannot start a second payment. The failure paths restore the button through
            // refreshView. A positive pre-authorization amount always leads through a notice to
            // executePayment(true). Otherwise a positive card amount charges the card, first
            // reporting any balance used. Otherwise balance and coupon cover the order, and it
            // completes with no card charge.
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed Pay");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    payButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
                    payButton.setEnabled(false);

                    String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                    String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
                    String preAuthorizationAmount = (String)parametersMap.get("com.jalvator.Washlink.KEY_PRE_AUTHORIZATION_AMOUNT");

                    // The pre-authorization check comes before the computed card amount, so a
                    // program with a hold never uses the plain charge path, even when balance
                    // would cover it.
                    if (Double.valueOf(preAuthorizationAmount) > (double)0) {

                        String price = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Pre-Authorization Notice");
                        alertDialog.setMessage("You will be pre-authorized up to " + currencySymbol + preAuthorizationAmount + " to use this service. Your total amount due will be based on the amount of time you used.");

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                executePayment(true);
                            }
                        });

                        alertDialog.show();
                    }
                    else if (creditCardChargeAmountDollars > 0) {

                        // The balance used is the difference between the two balances. Example: a
                        // balance of 9.70 with 0.20 left shows 9.50 applied from the wallet and
                        // 0.50 remaining for the card.
                        if (accountBalanceDollars != accountBalanceDollarsUpdated) {

                            double amountUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                            String message = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", amountUsed) + " from your app wallet to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new wallet balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";

                            // Only Italian has its own wording here. Any other language code keeps
                            // the English text.
                            if (languageCode.equals("it")) {
                                message = "Abbiamo potuto prelevare " + currencySymbol + String.format(Locale.US, "%.2f", amountUsed) + " dal saldo del tuo credito prepagato per quest'ordine. L'importo residuo da pagare e di " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " ed il nuovo saldo del credito prepagato e di " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                            }

                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONGRATULATIONS"));
                            alertDialog.setMessage(message);

                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                    executePayment(false);
                                }
                            });

                            alertDialog.show();
                        } else {

                            executePayment(false);
                        }
                    }
                    else {

                        // In the covered case, the message names the coupon, the balance, or both.
                        // If neither applies, such as a zero-price program with no balance, the
                        // message stays empty and the dialog still leads to completion.
                        boolean usedAccountBalance = (accountBalanceDollars != accountBalanceDollarsUpdated);
                        boolean usedCoupon = (couponCodeAmountOffDollars > (double)0);
                        // The amount shown in these messages includes tax: 10.00 plus 0.80 tax
                        // prints 10.80.
                        String programAmount = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);
                        String message = "";

                        if (usedAccountBalance && usedCoupon) {

                            double amountUsed = accountBalanceDollars - accountBalanceDollarsUpdated;

                            message = "The cost of this " + currencySymbol + programAmount + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon and " + currencySymbol + String.format(Locale.US, "%.2f", amountUsed) + " from your wallet balance, so no additional payment is needed.";
                        }
                        else if (usedAccountBalance) {

                            message = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + currencySymbol + programAmount + " order, so no additional payment is needed. Your new app wallet balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";

                            if (languageCode.equals("it")) {
                                message = "Il tuo credito prepagato di " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " e abbastanza per coprire l'ordine di " + currencySymbol + programAmount + " non e necessario un pagamento aggiuntivo. Il tuo nuovo saldo del credito prepagato e " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                            }
                        }
                        else if (usedCoupon) {

                            message = "The cost of this " + currencySymbol + programAmount + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon, so no additional payment is needed.";
                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONGRATULATIONS"));
                        alertDialog.setMessage(message);

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                // Empty charge and balance transaction ids go into the order
                                // record, because no card was charged.
                                processSuccessfulPayment("", "");
                            }
                        });

                        alertDialog.show();
                    }
                }
            });

            // This first refresh sets programPriceDollars, which validateCouponCode below sends as
            // the order total. It must therefore run before the auto-apply check.
            refreshView();

            // optString returns an empty string for a missing key, so validation runs only when a
            // code is configured.
            String couponCode = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplySingle");

            if (!couponCode.isEmpty()) {

                Log.i("INFO", "Single Wash Coupon Code Auto Apply Validation Check for [" + couponCode + "]");

                validateCouponCode(couponCode);

                // Set after the request is queued but before any reply can arrive, because Volley
                // delivers replies later on the main thread. The validation reply reads this flag
                // to stay silent on a rejection.
                checkingCouponCodeAutoApply = true;
            }

            Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout bottomContainer = (RelativeLayout)view.findViewById(R.id.car_wash_services_payment_bottom_container);
            TextView paymentOverviewTextView = (TextView)view.findViewById(R.id.text_car_wash_services_payment_overview);

            // Entry animations: the logo slides in from the top, the overview from the left, and
            // the bottom container from the bottom.
            appLogoImage.startAnimation(animationSlideInTopFadeIn);
            paymentOverviewTextView.startAnimation(animationSlideInLeftFadeIn);
            bottomContainer.startAnimation(animationSlideInBottomFadeIn);

            TextView cardTitleTextView = (TextView)view.findViewById(R.id.text_car_wash_services_card_title);
            TextView itemTitleTextView = (TextView)view.findViewById(R.id.text_car_wash_services_item_title);
            TextView totalTitleTextView = (TextView)view.findViewById(R.id.text_car_wash_services_total_title);
            TextView referralCodeTitleTextView = (TextView)view.findViewById(R.id.text_referral_code_title);
            TextView couponCodeTitleTextView = (TextView)view.findViewById(R.id.text_coupon_code_title);
            TextView vehicleTitleTextView = (TextView)view.findViewById(R.id.text_vehicle_title);

            // The row titles and the overview use localized strings looked up through AppManager.
            cardTitleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD"));
            itemTitleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE"));
            totalTitleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL"));
            referralCodeTitleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE"));
            couponCodeTitleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE"));
            vehicleTitleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE"));
            paymentOverviewTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW"));

            // AppManager applies its action-button font to the pay button.
            AppManager.getInstance().configureActionButtonFont(context, payButton);

        } catch (JSONException e) {

            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
	}

    /**
     * Repeats the redirect checks from onViewCreated. Only a screen that completed setup connects
     * the wallet client, registers the customer receiver and asks BaseActivity for the customer
     * record. It also requests the wash status when KEY_CHECK_OUT_OF_SERVICE is Y.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStart...");

        super.onStart();

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String) parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");
        String vehicleRequired = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_REQUIRED");
        String vehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        String checkOutOfService = (String)parametersMap.get("com.jalvator.Washlink.KEY_CHECK_OUT_OF_SERVICE");

        boolean pendingVehicle = (vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty()));

        if (!activationMethod.equals("nayax") && !pendingVehicle) {

            googleApiClient.connect();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

            // Registered before stripeGetCustomer, so any customer-received broadcast sent in
            // response already finds the receiver in place.
            broadcastReceiver = new CarWashServicesPaymentStripeFragmentReceiver(this);
            getActivity().registerReceiver(broadcastReceiver, intentFilter);

            BaseActivity baseActivity = (BaseActivity)getActivity();
            baseActivity.stripeGetCustomer();
        }

        if (checkOutOfService.equals("Y") && !activationMethod.equals("nayax") && !pendingVehicle) {

            getCarWashOutOfServiceStatus();
        }
    }

	/**
	 * Uses the same test as onStart, so disconnect and unregister happen exactly when connect and
	 * register did. Unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onStop() {

		Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStop...");

		super.onStop();

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String)parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");
        String vehicleRequired = (String)parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_REQUIRED");
        String vehicleId = (String)parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");

        boolean pendingVehicle = (vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty()));

        if (!activationMethod.equals("nayax") && !pendingVehicle) {

            googleApiClient.disconnect();

            getActivity().unregisterReceiver(broadcastReceiver);
        }
	}

    /**
     * Clearing context lets displayError tell that the fragment is gone when a late network reply
     * arrives.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onDetach...");

        super.onDetach();

        context = null;
    }

    /**
     * Holds the fragment passed in and refreshes it when the customer broadcast arrives. At that
     * point refreshView can label and enable the button with the customer's default card source.
     */
    public class CarWashServicesPaymentStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashServicesPaymentStripeFragment fragment = null;

        public CarWashServicesPaymentStripeFragmentReceiver(CarWashServicesPaymentStripeFragment f) {

            fragment = f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashServicesPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only this action triggers a refresh; any other action delivered here is logged and
            // ignored.
            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                fragment.refreshView();
            }
        }
    }

    /**
     * A two-step wallet flow. The masked wallet reply carries a transaction id, which is turned
     * into a full wallet request for the current card amount. The full wallet reply carries
     * payment token JSON; the Stripe parser turns it into a token whose id is charged like a typed
     * card. Cancel and error on the masked step only log, apart from a retry toast for the error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programName = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // The cart uses the card amount as it is now, with two decimals and a dot regardless of
        // the device locale: 5.8 becomes 5.80.
        String creditCardChargeAmountDollarsText = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);

        if (requestCode == LOAD_MASKED_WALLET_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                MaskedWallet maskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);

                // One line item with quantity 1, whose unit price and total price both equal the
                // cart total, so the cart sums correctly.
                Cart.Builder cartBuilder = Cart.newBuilder();
                cartBuilder.addLineItem(
                        LineItem.newBuilder()
                            .setCurrencyCode(currencyCode)
                            .setQuantity("1")
                            .setDescription(programName)
                            .setTotalPrice(creditCardChargeAmountDollarsText)
                            .setUnitPrice(creditCardChargeAmountDollarsText)
                            .build());
                cartBuilder.setCurrencyCode(currencyCode);
                cartBuilder.setTotalPrice(creditCardChargeAmountDollarsText);

                FullWalletRequest request = FullWalletRequest.newBuilder()
                    .setCart(cartBuilder.build())
                    .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                    .build();

                Log.i("INFO", "Load Full Wallet... [" + request.toString() + "]");

                // The reply comes back to this method under LOAD_FULL_WALLET_REQUEST_CODE.
                Wallet.Payments.loadFullWallet(googleApiClient, request, LOAD_FULL_WALLET_REQUEST_CODE);
            }
            else if (resultCode == Activity.RESULT_CANCELED) {

                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
            }
            else if (resultCode == WalletConstants.RESULT_ERROR) {

                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");

                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == LOAD_FULL_WALLET_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);

                String tokenJson = fullWallet.getPaymentMethodToken().getToken();

                Log.i("INFO", "Full Wallet... Got Token JSON");

                try {

                    // If the token JSON does not parse, the error is logged and nothing else
                    // happens; no dialog appears and the button keeps its current state.
                    Token token = TokenParser.parseToken(tokenJson);
                    String tokenId = token.getId();

                    Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenId + "]");

                    executeCharge(tokenId);

                } catch (JSONException e) {

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        }
        else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Connection events are logged only. No field or view changes in response to them.
     */
    @Override
    public void onConnected(Bundle bundle) {

        Log.i("", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int i) {

        Log.i("", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.i("", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }

    /**
     * The central recomputation, which may run any number of times. It rereads the arguments and
     * app content, recomputes price, tax, card amount and balance left, then rewrites every label,
     * color and pay-button setting from scratch. It uses the views bound in onViewCreated, so it
     * can only run after that setup.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programNameValue = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
        String programPrice = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");
        String discountPrice = (String)parametersMap.get("com.jalvator.Washlink.KEY_DISCOUNT_PRICE");
        String applyDiscount = (String)parametersMap.get("com.jalvator.Washlink.KEY_APPLY_DISCOUNT");
        String pricePerMinute = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PER_MINUTE");
        String preAuthorizationAmount = (String)parametersMap.get("com.jalvator.Washlink.KEY_PRE_AUTHORIZATION_AMOUNT");
        String vehicleId = (String)parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        String vehicleRequired = (String)parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_REQUIRED");
        String vehicleDescriptionValue = (String)parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_DESCRIPTION");
        String checkOutOfService = (String)parametersMap.get("com.jalvator.Washlink.KEY_CHECK_OUT_OF_SERVICE");
        String applySalesTax = (String)parametersMap.get("com.jalvator.Washlink.KEY_APPLY_SALES_TAX");
        // Sales tax defaults to 0.00 when the key is absent.
        String salesTaxAmount = (parametersMap.get("com.jalvator.Washlink.KEY_SALES_TAX_AMOUNT") != null ? (String)parametersMap.get("com.jalvator.Washlink.KEY_SALES_TAX_AMOUNT") : "0.00");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String actionButtonsBackgroundColorValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        String actionLinkColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");

        int actionLinkTextColor;

        // A color counts only if it is a non-empty string containing rgb and not the literal text
        // null. Otherwise link-style text is yellow.
        if (actionLinkColor != null && !"null".equals(actionLinkColor) && !actionLinkColor.isEmpty() && actionLinkColor.indexOf("rgb") >= 0) {
            actionLinkTextColor = AppManager.getInstance().getColorWithRGB(actionLinkColor);
        }
        else {
            actionLinkTextColor = Color.YELLOW;
        }

        String selectedProgramExtras = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS");
        double carWashExtraTotal = 0;
        String carWashExtraNames = "";

        // Extras arrive as a serialized string. deserializeCarWashExtras turns it into items whose
        // names are listed and whose prices are summed. Example: extras named Tire Shine and Wax
        // at 3.00 and 5.00 give a total of 8.00 and the label Deluxe (+ Tire Shine, Wax).
        if (selectedProgramExtras != null) {

            ArrayList<CarWashExtraItem> carWashExtraArrayList = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);
            ArrayList<String> carWashExtraNameArrayList = new ArrayList<String>();

            for (CarWashExtraItem carWashExtraItem : carWashExtraArrayList) {

                carWashExtraNameArrayList.add(carWashExtraItem.getExtraName());
                carWashExtraTotal += Double.valueOf(carWashExtraItem.getPrice());
            }

            carWashExtraNames = TextUtils.join(", ", carWashExtraNameArrayList);
        }

        programNameValue = (!carWashExtraNames.isEmpty() ? programNameValue + " (+ " + carWashExtraNames + ")" : programNameValue);

        programName.setText(programNameValue);

        String selectVehicleText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE");
        String vehicleDescriptionText = (vehicleDescriptionValue != null ? vehicleDescriptionValue : selectVehicleText);
        // A chosen vehicle shows its description in white. Without one, the select prompt shows in
        // the link color.
        int vehicleDescriptionTextColor = (vehicleDescriptionValue != null ? Color.WHITE : actionLinkTextColor);

        vehicleDescription.setText(vehicleDescriptionText);
        vehicleDescription.setTextColor(vehicleDescriptionTextColor);

        // The vehicle row shows only when a vehicle is required.
        int vehicleRowVisibility = (vehicleRequired.equals("Y") ? View.VISIBLE : View.GONE);

        vehicleRow.setVisibility(vehicleRowVisibility);

        String accountBalanceDollarsText = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance text is parsed afresh each time, so a balance changed elsewhere shows on the
        // next refresh.
        accountBalanceDollars = (accountBalanceDollarsText.isEmpty() ? 0 : Double.valueOf(accountBalanceDollarsText));

        programPriceDollars = (programPrice == null || programPrice.isEmpty() ? 0 : Double.valueOf(programPrice));
        // When applyDiscount is Y, the discount price replaces the base price, and extras are
        // added on top. Example: base 12.00, discount 9.00 and extras 8.00 give 17.00.
        programPriceDollars = (applyDiscount.equals("Y") ? Double.valueOf(discountPrice) : programPriceDollars);
        programPriceDollars += carWashExtraTotal;

        salesTaxDollars = Double.valueOf(salesTaxAmount);

        // Extras are deserialized a second time to add each item's own sales tax to the program
        // tax.
        if (selectedProgramExtras != null) {

            ArrayList<CarWashExtraItem> carWashExtraArrayList = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);

            for (CarWashExtraItem carWashExtraItem : carWashExtraArrayList) {

                salesTaxDollars += Double.valueOf(carWashExtraItem.getSalesTaxAmount());
            }
        }

        Log.i("INFO", "Sales Tax Dollars [" + salesTaxDollars + "]");

        // The raw card amount before the minimum rule: price plus tax, less balance, less coupon.
        // A negative value means balance and coupon more than cover the order.
        creditCardChargeAmountDollars = programPriceDollars + salesTaxDollars - accountBalanceDollars - couponCodeAmountOffDollars;

        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();

        // A card charge below the minimum is raised to the minimum, and less of the balance is used.
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {

            // At or above the minimum, the card takes the full remainder and the balance is used
            // up. With a 0.50 minimum, price 10.00, tax 0.80 and balance 5.00 give 5.80 charged
            // and 0.00 left.
            creditCardChargeAmountDollars = programPriceDollars + salesTaxDollars - accountBalanceDollars - couponCodeAmountOffDollars;
            accountBalanceDollarsUpdated = 0;
        }
        else if (creditCardChargeAmountDollars < minimumChargeAmount && creditCardChargeAmountDollars > 0) {

            // Between zero and the minimum, the card amount is raised and more balance is kept. A
            // 9.70 balance on a 10.00 order leaves 0.30, which is raised to a 0.50 minimum. The
            // balance then pays 10.00 minus 0.50 = 9.50, leaving 0.20.
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars + salesTaxDollars - minimumChargeAmount - couponCodeAmountOffDollars);
            accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < (double)0 ? 0 : accountBalanceDollarsUpdated);
        }
        else {

            // Nothing is charged to the card. If the coupon leaves part of the price, the balance
            // pays price plus tax less coupon: a 20.00 balance on a 10.00 order keeps 10.00. If
            // the coupon alone covers the price, the balance is untouched, so usedAccountBalance
            // stays false.
            creditCardChargeAmountDollars = 0;

            if ((programPriceDollars - couponCodeAmountOffDollars) > (double)0) {

                accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars + salesTaxDollars - couponCodeAmountOffDollars);
                accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < (double)0 ? 0 : accountBalanceDollarsUpdated);
            }
            else {

                accountBalanceDollarsUpdated = accountBalanceDollars;
            }
        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollarsText + "], Account Balance Updated [" + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + "], Program Price [" + programPrice + "], Credit Card Charge Amount [" + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + "], Coupon Amount Off [" + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + "], Sales Tax Amount [" + String.format(Locale.US, "%.2f", salesTaxDollars) + "]");

        // Balance counts as used whenever the updated balance differs from the loaded one. These
        // two flags choose the labels here and the dialog texts in the pay handler.
        boolean usedAccountBalance = (accountBalanceDollars != accountBalanceDollarsUpdated);
        boolean usedCoupon = (couponCodeAmountOffDollars > (double)0);

        String programAmount = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);
        // Whole amounts drop their cents: 10.00 shows as 10, while 10.50 stays 10.50.
        programAmount = programAmount.replace(".00", "");

        if (pricePerMinute.equals("Y")) {

            programAmount += " per minute";
        }

        String useText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_USE");
        String balanceText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_BALANCE");
        String couponText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_COUPON");

        // With a pre-authorization, only the order amount is shown, with no note about balance or
        // coupon.
        if (Double.valueOf(preAuthorizationAmount) > (double)0) {

            double totalPreAuthorizationAmount = accountBalanceDollars + couponCodeAmountOffDollars;
            String message = (totalPreAuthorizationAmount > (double)0 ? "" : "");

            message += currencySymbol + programAmount;

            paymentAmount.setText(message);
        }
        else if (usedAccountBalance && usedCoupon) {

            paymentAmount.setText(currencySymbol + programAmount + " (Actual Charge " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + ")");
        }
        else if (usedAccountBalance) {

            double amountUsed = accountBalanceDollars - accountBalanceDollarsUpdated;

            paymentAmount.setText(currencySymbol + programAmount + " (" + useText + " " + currencySymbol + String.format(Locale.US, "%.2f", amountUsed) + " " + balanceText + ")");
        }
        else if (usedCoupon) {

            paymentAmount.setText(currencySymbol + programAmount + " (" + useText + " " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " " + couponText + ")");
        }
        else {

            paymentAmount.setText(currencySymbol + programAmount);
        }

        // The tax note is appended to whichever label was chosen above, read back from the view.
        // Example: 10.80 (Includes 0.80 Tax) with the currency symbol before each amount.
        if (salesTaxDollars > (double)0) {

            String paymentAmountText = paymentAmount.getText().toString();
            String salesTaxText = " (Includes " + currencySymbol + String.format(Locale.US, "%.2f", salesTaxDollars) + " Tax)";

            paymentAmount.setText(paymentAmountText + salesTaxText);
        }

        String enterToSaveText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        String referralCodeText = (referralCodeValue == null ? enterToSaveText : referralCodeValue);
        int referralCodeTextColor = (referralCodeValue == null ? actionLinkTextColor : Color.WHITE);

        referralCode.setText(referralCodeText);
        referralCode.setTextColor(referralCodeTextColor);

        String couponCodeText = (couponCodeValue == null ? enterToSaveText : couponCodeValue);
        int couponCodeTextColor = (couponCodeValue == null ? actionLinkTextColor : Color.WHITE);

        couponCode.setText(couponCodeText);
        couponCode.setTextColor(couponCodeTextColor);

        // The defaults describe a disabled button that asks for a card. The branches below
        // overwrite them when a way to pay is found.
        String selectedCardName = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PLEASE_SELECT_CARD");
        boolean payButtonEnabled = false;

        String processPaymentText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PAY");
        Drawable payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));

        int cardNameTextColor = Color.YELLOW;

        String buttonBackgroundColorValueTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonBackgroundColorValueBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        boolean backgroundColorEnabledSet = false;

        // A gradient is used only when both corner colors are rgb strings. Failing that, a single
        // action button color in rgb gives a flat rounded background. Failing both, the enabled
        // drawable resource stays in place.
        if (buttonBackgroundColorValueTopLeft != null && !"null".equals(buttonBackgroundColorValueTopLeft) && !buttonBackgroundColorValueTopLeft.isEmpty() && buttonBackgroundColorValueTopLeft.indexOf("rgb") >= 0
                && buttonBackgroundColorValueBottomRight != null && !"null".equals(buttonBackgroundColorValueBottomRight) && !buttonBackgroundColorValueBottomRight.isEmpty() && buttonBackgroundColorValueBottomRight.indexOf("rgb") >= 0) {
            backgroundColorEnabledSet = true;
        }

        String payWithText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PAY_WITH");

        // A card is needed when the pre-authorization exceeds balance plus coupon, or when the
        // card amount is positive. Example: a 20.00 hold with a 5.00 balance needs a card; with a
        // 25.00 balance it does not.
        if ((Double.valueOf(preAuthorizationAmount) > (double)0 && Double.valueOf(preAuthorizationAmount) > (accountBalanceDollars + couponCodeAmountOffDollars)) || creditCardChargeAmountDollars > (double)0) {

            // Card priority for the label: the widget's card first, then the card stored in
            // AppManager, then the customer's default source.
            if (stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {

                if (stripeCardInputWidget.getCard() != null) {

                    selectedCardName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
                }
                else {

                    selectedCardName = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
                }

                processPaymentText = payWithText + selectedCardName;
                payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

                if (backgroundColorEnabledSet) {

                    // The gradient runs top to bottom from the first color to the second. Corners
                    // are 8 dp, converted to pixels by AppManager.
                    int colors[] = { AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueTopLeft), AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueBottomRight) };
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    payButtonBackground = gradientDrawable;
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                }
                else if (!actionButtonsBackgroundColorValue.isEmpty() && actionButtonsBackgroundColorValue.indexOf("rgb") >= 0) {

                    payButtonBackground = new GradientDrawable();
                    ((GradientDrawable)payButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    ((GradientDrawable)payButtonBackground).setShape(GradientDrawable.RECTANGLE);
                    ((GradientDrawable)payButtonBackground).setColor(AppManager.getInstance().getColorWithRGB(actionButtonsBackgroundColorValue));
                }

                cardNameTextColor = Color.WHITE;

                payButtonEnabled = true;
            }
            else if (AppManager.getInstance().stripeCustomer != null) {

                // With a customer record loaded, the loop stops at the source whose id equals
                // default_source. If none matches, the brand and last4 of the last source remain.
                // optString gives empty strings rather than null, so a label is built whenever the
                // list has entries. An empty list, or no customer record at all, leaves the button
                // disabled.
                String defaultStripeCardSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");
                String cardBrand = null;
                String last4 = null;
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    JSONArray data = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.optJSONObject(i);
                        cardBrand = object.optString("brand");
                        last4 = object.optString("last4");
                        String sourceId = object.optString("id");

                        if (sourceId != null && sourceId.equals(defaultStripeCardSourceId)) {
                            break;
                        }
                    }

                    if (cardBrand != null && last4 != null) {

                        selectedCardName = cardBrand + " (**** " + last4 + ")";

                        processPaymentText = payWithText + selectedCardName;

                        payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

                        if (backgroundColorEnabledSet) {

                            int colors[] = { AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueTopLeft), AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueBottomRight) };
                            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                            payButtonBackground = gradientDrawable;
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        }
                        else if (!actionButtonsBackgroundColorValue.isEmpty() && actionButtonsBackgroundColorValue.indexOf("rgb") >= 0) {

                            payButtonBackground = new GradientDrawable();
                            ((GradientDrawable) payButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            ((GradientDrawable) payButtonBackground).setShape(GradientDrawable.RECTANGLE);
                            ((GradientDrawable) payButtonBackground).setColor(AppManager.getInstance().getColorWithRGB(actionButtonsBackgroundColorValue));
                        }

                        cardNameTextColor = Color.WHITE;

                        payButtonEnabled = true;
                    }
                }
            }
        }
        else if (usedAccountBalance && usedCoupon) {

            processPaymentText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_BUY_USING_BALANCE_COUPON");

            payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

            if (backgroundColorEnabledSet) {

                int colors[] = { AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueTopLeft), AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueBottomRight) };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                payButtonBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
            else if (!actionButtonsBackgroundColorValue.isEmpty() && actionButtonsBackgroundColorValue.indexOf("rgb") >= 0) {

                payButtonBackground = new GradientDrawable();
                ((GradientDrawable) payButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) payButtonBackground).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) payButtonBackground).setColor(AppManager.getInstance().getColorWithRGB(actionButtonsBackgroundColorValue));
            }

            payButtonEnabled = true;
        }
        else if (usedAccountBalance) {

            processPaymentText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_BUY_USING_BALANCE");

            payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

            if (backgroundColorEnabledSet) {

                int colors[] = { AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueTopLeft), AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueBottomRight) };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                payButtonBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
            else if (!actionButtonsBackgroundColorValue.isEmpty() && actionButtonsBackgroundColorValue.indexOf("rgb") >= 0) {

                payButtonBackground = new GradientDrawable();
                ((GradientDrawable) payButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) payButtonBackground).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) payButtonBackground).setColor(AppManager.getInstance().getColorWithRGB(actionButtonsBackgroundColorValue));
            }

            payButtonEnabled = true;
        }
        else if (usedCoupon) {

            processPaymentText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_BUY_USING_COUPON");

            payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

            if (backgroundColorEnabledSet) {

                int colors[] = { AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueTopLeft), AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueBottomRight) };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                payButtonBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
            else if (!actionButtonsBackgroundColorValue.isEmpty() && actionButtonsBackgroundColorValue.indexOf("rgb") >= 0) {

                payButtonBackground = new GradientDrawable();
                ((GradientDrawable) payButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) payButtonBackground).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) payButtonBackground).setColor(AppManager.getInstance().getColorWithRGB(actionButtonsBackgroundColorValue));
            }

            payButtonEnabled = true;
        }
        else {

            // Neither card, balance nor coupon is involved, for example on a zero-price order. The
            // button keeps the default pay label but is enabled.
            payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null));

            if (backgroundColorEnabledSet) {

                int colors[] = { AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueTopLeft), AppManager.getInstance().getColorWithRGB(buttonBackgroundColorValueBottomRight) };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                payButtonBackground = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            }
            else if (!actionButtonsBackgroundColorValue.isEmpty() && actionButtonsBackgroundColorValue.indexOf("rgb") >= 0) {

                payButtonBackground = new GradientDrawable();
                ((GradientDrawable) payButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) payButtonBackground).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable) payButtonBackground).setColor(AppManager.getInstance().getColorWithRGB(actionButtonsBackgroundColorValue));
            }

            payButtonEnabled = true;
        }

        // These two checks run last, so they override any enabling above. A missing required
        // vehicle disables the button.
        if (vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {

            payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));

            payButtonEnabled = false;
        }

        // carWashOpen changes only in the status reply. So with checking on, the button stays
        // disabled until that reply says Y.
        if (checkOutOfService.equals("Y") && !carWashOpen) {

            payButtonBackground = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null));

            payButtonEnabled = false;
        }

        cardName.setText(selectedCardName);
        cardName.setTextColor(cardNameTextColor);

        // In wallet mode, the pay button and card rows are hidden and the wallet fragment takes
        // their place. The label, enabled state and background computed above are applied only in
        // the other mode.
        if (androidPayEnabled) {

            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);

            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        }
        else {

            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);

            int visibility = (View.GONE);

            // The card rows show under the same test that decided whether the card branch above
            // ran.
            if ((Double.valueOf(preAuthorizationAmount) > (double)0 && Double.valueOf(preAuthorizationAmount) > (accountBalanceDollars + couponCodeAmountOffDollars)) || creditCardChargeAmountDollars > (double)0) {

                visibility = (View.VISIBLE);
            }

            cardTitle.setVisibility(visibility);
            cardName.setVisibility(visibility);
            selectPaymentMethodButton.setVisibility(visibility);

            payButton.setText(processPaymentText);
            payButton.setEnabled(payButtonEnabled);
            payButton.setBackground(payButtonBackground);
        }
    }

    /**
     * Turns the chosen source into an id for preAuthorizeCharge or executeCharge. Without a widget
     * card or a stored card, it uses the customer's default source. If default_source is empty,
     * the loop leaves the id of the last listed source, or an empty string when there are none.
     * With no customer record loaded, nothing is sent.
     */
    private void executePayment(boolean preAuthorize) {

        Log.i("INFO", "Execute Payment... Pre-Authorize [" + preAuthorize + "]");

        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

            if (AppManager.getInstance().stripeCustomer != null) {

                String defaultStripeCardSourceId = AppManager.getInstance().stripeCustomer.optString("default_source");

                if (defaultStripeCardSourceId.isEmpty()) {

                    String sourceId = "";

                    if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                        JSONArray data = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.optJSONObject(i);
                            sourceId = object.optString("id");
                        }
                    }

                    defaultStripeCardSourceId = sourceId;
                }

                if (preAuthorize) {

                    preAuthorizeCharge(defaultStripeCardSourceId);
                }
                else {

                    executeCharge(defaultStripeCardSourceId);
                }
            }
        }
        else {

            // Otherwise Stripe tokenizes the card, preferring the widget's card over the stored
            // one, using the publishable key from AppManager. The callback then takes the same
            // pre-authorize or charge path as the branch above.
            try {

                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                stripe.createToken(
                        (stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard),
                        new TokenCallback() {
                            public void onSuccess(Token token) {

                                String tokenId = token.getId();

                                Log.i("INFO", "Got Stripe Token (Pay Button)... Token ID [" + tokenId + "]");

                                if (preAuthorize) {

                                    preAuthorizeCharge(tokenId);
                                }
                                else {

                                    executeCharge(tokenId);
                                }
                            }

                            public void onError(Exception error) {

                                // On a token failure, the library's message is shown and
                                // refreshView restores the pay button's label and enabled state.
                                displayError("Error", "The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                                refreshView();
                            }
                        }
                );
            }
            catch (Exception e) {

                // An exception thrown while starting tokenization gets a generic message and the
                // same restore.
                displayError("Error", "An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                refreshView();
            }
        }
    }

    /**
     * Any state other than GONE, including INVISIBLE, counts as shown and becomes GONE.
     */
    private void toggleStripeCardInputContainer() {

        int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

        stripeCardInputWidgetContainer.setVisibility(visibility);

        refreshView();
    }

    /**
     * The widget's getCard returns null until its fields form a usable card. So the label reads
     * save-card only then and cancel otherwise, each in its own color.
     */
    private void updateStripeCardInputCompleteButton() {

        String text = AppManager.getLocalizedString((stripeCardInputWidget.getCard() != null ? "com.jalvator.Washlink.STRING_SAVE_CARD" : "com.jalvator.Washlink.STRING_CANCEL"));
        int textColor = (stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150));

        stripeCardInputCompleteButton.setText(text);
        stripeCardInputCompleteButton.setTextColor(textColor);
    }

    /**
     * Builds a custom dialog with a title, message, input and two buttons. Done trims the input
     * and closes the dialog, then either warns about an empty code or sends it for validation. The
     * code is stored only when the server accepts it.
     */
    private void enterReferralCodeButtonPressed() {

        Log.i("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogLayout);

        TextView referralCodeTitle = (TextView)dialogLayout.findViewById(R.id.referral_code_title);
        referralCodeTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));

        TextView referralCodeMessage = (TextView)dialogLayout.findViewById(R.id.referral_code_message);
        referralCodeMessage.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));

        final EditText referralCodeInput = (EditText)dialogLayout.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REFERRAL_CODE"));

        Button cancelButton = (Button)dialogLayout.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button)dialogLayout.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String inputValue = referralCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + inputValue + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                // Whitespace-only input counts as empty after the trim above.
                if (inputValue.isEmpty()) {

                    displayMissingReferralCodeAlert();
                }
                else {

                    validateReferralCode(inputValue);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown when done is pressed with blank input. Nothing is validated and referralCodeValue
     * keeps its value.
     */
    private void displayMissingReferralCodeAlert() {

        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REFERRAL_CODE_ERROR"));

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the server's rejection text or a network failure message. referralCodeValue keeps
     * whatever value it had before.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Records this screen's id under KEY_PRE_VEHICLES_FRAGMENT_ID and N under
     * KEY_WASH_CLUB_VEHICLES, then swaps to the vehicles screen with the same argument map, so the
     * values already in it travel along.
     */
    private void selectVehicleButtonPressed() {

        Log.i("INFO", "Select Vehicle Pressed");

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.jalvator.Washlink.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashServicesPaymentStripe");
        parametersMap.put("com.jalvator.Washlink.KEY_WASH_CLUB_VEHICLES", "N");

        TabsActivity activity = (TabsActivity)getActivity();
        activity.displayFragment("CarWashVehicles", "", false, parametersMap);
    }

    /**
     * Follows the same pattern as the referral dialog, except that the input field is looked up
     * when done is pressed. A blank code brings a warning; any other code goes to
     * validateCouponCode, which stores it only on acceptance.
     */
    private void enterCouponCodeButtonPressed() {

        Log.i("INFO", "Enter Coupon Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogLayout);

        TextView couponCodeTitle = (TextView)dialogLayout.findViewById(R.id.coupon_code_title);
        couponCodeTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE"));

        TextView couponCodeMessage = (TextView)dialogLayout.findViewById(R.id.coupon_code_message);
        couponCodeMessage.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        Button cancelButton = (Button)dialogLayout.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button)dialogLayout.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText couponCodeInput = (EditText)dialogLayout.findViewById(R.id.input_coupon_code);

                String inputValue = couponCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + inputValue + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                if (inputValue.isEmpty()) {

                    displayMissingCouponCodeAlert();
                }
                else {

                    validateCouponCode(inputValue);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown for a blank coupon entry. couponCodeValue and the amount off are unchanged.
     */
    private void displayMissingCouponCodeAlert() {

        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the server's rejection text or a network failure message. The previously accepted
     * coupon, if any, stays applied.
     */
    private void displayCouponCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Coupon Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Builds a wallet fragment in buy-button mode for the production environment. Its tokenization
     * setup asks the wallet for a Stripe token using the publishable key from AppManager. The
     * estimated total is the card amount that refreshView last computed. The masked wallet reply
     * later arrives in onActivityResult under LOAD_MASKED_WALLET_REQUEST_CODE.
     */
    private void createAndroidPayButton() {

        Log.i("", "Create Android Pay Button...");

        // Button text and appearance are passed as raw numeric codes, and the width fills the
        // container.
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(WalletConstants.THEME_LIGHT)
                .setMode(WalletFragmentMode.BUY_BUTTON)
                .build();

        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        String estimatedTotalPrice = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        MaskedWalletRequest request = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(PaymentMethodTokenizationType.PAYMENT_GATEWAY)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Acme Car Care")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(estimatedTotalPrice)
                .setCurrencyCode(currencyCode)
        .build();

        WalletFragmentInitParams fragmentInitParams = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(request)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Acme Car Care")
                .build();

        walletFragment.initialize(fragmentInitParams);

        // replace removes whatever fragment sits in the wallet container, so the container holds
        // one wallet button at a time.
        getFragmentManager().beginTransaction()
                .replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG)
                .commit();
    }

    /**
     * Runs after a charge succeeds, or for an order covered without a card. It makes a new
     * transaction id, sends any balance change to BaseActivity, relabels the button and builds an
     * order id. It then queues the order save and, when set, referral and coupon processing. These
     * requests are not chained, so they can finish in any order.
     */
    private void processSuccessfulPayment(String stripeChargeId, String stripeBalanceTransactionId) {

        Log.i("INFO", "Process Successful Payment... Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");

        // Must be set before processCouponCode below, which reads it into its URL.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        if (accountBalanceDollars != accountBalanceDollarsUpdated) {

            BaseActivity baseActivity = (BaseActivity)getActivity();
            baseActivity.updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        payButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PAYMENT_SUCCESSFUL"));

        // The order id is a random UUID with its first hyphen removed, cut to 10 characters and
        // uppercased. The first UUID group has 8 hex digits, so the result is 10 hex digits:
        // 3f2a9c1d-7b4e-... becomes 3F2A9C1D7B.
        String orderId = UUID.randomUUID().toString();
        orderId = orderId.replaceFirst("-", "");
        orderId = orderId.substring(0, 10);
        orderId = orderId.toUpperCase();

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programName = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramExtras = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS");
        String extraIds = "";

        if (selectedProgramExtras != null) {

            ArrayList<CarWashExtraItem> carWashExtraArrayList = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);
            ArrayList<String> carWashExtraIdArrayList = new ArrayList<String>();
            ArrayList<String> carWashExtraNameArrayList = new ArrayList<String>();

            for (CarWashExtraItem carWashExtraItem : carWashExtraArrayList) {

                carWashExtraIdArrayList.add(carWashExtraItem.getExtraId());
                carWashExtraNameArrayList.add(carWashExtraItem.getExtraName());
            }

            Log.i("INFO", "Unsorted Extra IDs [" + TextUtils.join(",", carWashExtraIdArrayList) + "]");

            // Ids are sorted case-insensitively and joined with bare commas: b7, A2, c1 become
            // A2,b7,c1. The names keep their list order and are joined with a comma and a space in
            // the description.
            Collections.sort(carWashExtraIdArrayList, String.CASE_INSENSITIVE_ORDER);
            extraIds = TextUtils.join(",", carWashExtraIdArrayList);

            Log.i("INFO", "Sorted Extra IDs [" + extraIds + "]");

            programName = programName + " (+ " + TextUtils.join(", ", carWashExtraNameArrayList) + ")";
        }

        saveOrderDetails(orderId, 1, programName, extraIds, stripeChargeId, stripeBalanceTransactionId);

        if (referralCodeValue != null) {

            processReferralCode(referralCodeValue);
        }

        if (couponCodeValue != null) {

            // Y is passed as the processed value in the coupon processing request.
            processCouponCode(couponCodeValue, "Y");
        }
    }

    /**
     * The pre-authorization path relabels the button, processes any referral code and moves on
     * with the returned transaction id. No order record is saved and no coupon is processed here.
     */
    private void processSuccessfulPreAuthorization(String transactionId) {

        Log.i("INFO", "Process Successful Pre Authorization... Transaction ID [" + transactionId + "]");

        payButton.setText("Pre-Authorization Successful");

        if (referralCodeValue != null) {

            processReferralCode(referralCodeValue);
        }

        displayNextViewPreAuthorization(transactionId);
    }

    /**
     * Attendant and lpr methods wrap the order id in two localized message halves. Other methods
     * use the fixed English text. Pressing OK moves on to displayNextView.
     */
    private void displayOrderCompleteAlert(final String orderId) {

        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderId + "]");

        String message = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderId + ".";

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String)parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");

        boolean isAttendantWash = activationMethod.equals("attendant");
        boolean isLprWash = activationMethod.equals("lpr");

        if (isAttendantWash || isLprWash) {

            String orderSuccessMessage1 = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1");
            String orderSuccessMessage2 = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2");

            message = orderSuccessMessage1 + orderId + orderSuccessMessage2;
        }

        String title = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                displayNextView(orderId);
            }
        });

        alertDialog.show();
    }

    /**
     * Routes by activation method, after storing the order id and clearing the transaction id in
     * the argument map. The attendant and lpr screens get no argument map; qrcodeautomatic,
     * qrcodetimer and any other method (the wash code screen) receive it. Configured speech text,
     * when not empty, goes to AppManager.speakText for attendant, qrcodeautomatic and the wash
     * code screen.
     */
    private void displayNextView(String orderId) {

        Log.i("INFO", "Display Next View...");

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID", orderId);
        parametersMap.put("com.jalvator.Washlink.KEY_TRANSACTION_ID", "");
        String activationMethod = (String)parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");

        if (activationMethod.equals("attendant")) {

            TabsActivity activity = (TabsActivity)getActivity();
            activity.displayFragment("CarWashScanQrCode", "", false, null);

            String speakTextSingleWashPurchaseAttendant = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseAttendant");

            if (!speakTextSingleWashPurchaseAttendant.isEmpty()) {

                AppManager.getInstance().speakText(speakTextSingleWashPurchaseAttendant);
            }
        }
        else if (activationMethod.equals("lpr")) {

            TabsActivity activity = (TabsActivity)getActivity();
            activity.displayFragment("CarWashLprInstructions", "", false, null);
        }
        else if (activationMethod.equals("qrcodeautomatic")) {

            TabsActivity activity = (TabsActivity)getActivity();
            activity.displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);

            String speakTextSingleWashPurchaseQrCodeAutomatic = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseQrCodeAutomatic");

            if (!speakTextSingleWashPurchaseQrCodeAutomatic.isEmpty()) {

                AppManager.getInstance().speakText(speakTextSingleWashPurchaseQrCodeAutomatic);
            }
        }
        else if (activationMethod.equals("qrcodetimer")) {

            TabsActivity activity = (TabsActivity)getActivity();
            activity.displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        }
        else {

            TabsActivity activity = (TabsActivity)getActivity();
            activity.displayFragment("CarWashServicesWashCode", "", false, parametersMap);

            String speakTextSingleWashPurchaseWashCode = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseWashCode");

            if (!speakTextSingleWashPurchaseWashCode.isEmpty()) {

                AppManager.getInstance().speakText(speakTextSingleWashPurchaseWashCode);
            }
        }
    }

    /**
     * Works like displayNextView but for a hold. It stores the transaction id, clears the order
     * id, and shows the timer screen for qrcodetimer or the wash code screen for anything else.
     */
    private void displayNextViewPreAuthorization(String transactionId) {

        Log.i("INFO", "Display Next View Pre Authorization...");

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.jalvator.Washlink.KEY_TRANSACTION_ID", transactionId);
        parametersMap.put("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID", "");
        String activationMethod = (String)parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");

        if (activationMethod.equals("qrcodetimer")) {

            TabsActivity activity = (TabsActivity)getActivity();
            activity.displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        }
        else {

            TabsActivity activity = (TabsActivity)getActivity();
            activity.displayFragment("CarWashServicesWashCode", "", false, parametersMap);
        }
    }

    private void displayError(String title, String message) {

        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");

        // A dialog needs a live context. After onDetach the message is only logged.
        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * POSTs the token or source id to the charge endpoint, with the card amount in cents,
     * currency, location, app id and user email. A reply with error set to true shows the server's
     * message. A success reply must hold stripeChargeId and stripeBalanceTransactionId, which feed
     * processSuccessfulPayment. Every failure shows a dialog and calls refreshView to restore the
     * pay button.
     */
    private void executeCharge(String token) {

        Log.i("INFO", "Execute Charge... Token ID [" + token + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String appId = AppManager.getInstance().getAppId();
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        String url = "https://www.app-backend.example/ws/mobile/stripechargecustomer.php";

        // Rounds to cents rather than truncating. In double arithmetic 0.29 * 100 is
        // 28.999999999999996, which a plain cast would turn into 28, while round gives 29.
        int amount = (int)Math.round(creditCardChargeAmountDollars * 100);

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", appId);
        postParametersMap.put("email", userEmailAddress);
        postParametersMap.put("source", token);
        postParametersMap.put("amount", String.valueOf(amount));
        postParametersMap.put("currencycode", currencyCode);
        postParametersMap.put("locationid", locationId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                Log.i("INFO", "Web Service Response (Execute Charge) = [" + result.toString() + "]");

                try {

                    // getBoolean and getString throw JSONException when a key is missing. A
                    // success reply without both charge ids therefore lands in the generic error
                    // path.
                    boolean error = result.getBoolean("error");

                    if (error) {

                        String errorMessage = result.getString("errorMessage");

                        displayError("Error", errorMessage);

                        refreshView();
                    }
                    else {

                        String stripeChargeId = result.getString("stripeChargeId");
                        String stripeBalanceTransactionId = result.getString("stripeBalanceTransactionId");

                        processSuccessfulPayment(stripeChargeId, stripeBalanceTransactionId);
                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The status code and raw body are logged only when the failure carries a network
                // response; a failed connection has none.
                String statusCode = (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "");
                String rawData = (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "");

                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();
            }
        };

        // Volley sends a POST because a JSON body is given; a null body, as in the validation
        // calls, makes it a GET. Each request adds the access token from AppManager as a header.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headerParams = new HashMap<String, String>();

                String accessToken = AppManager.getInstance().getAccessToken();

                headerParams.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headerParams;
            }
        };

        // No cache, a zero timeout and a negative retry count. Volley makes no retry, so the
        // charge is sent once, and a zero timeout on the connection means it waits without a time
        // limit.
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Works like executeCharge, but posts the pre-authorization amount as received in the
     * arguments. It also sends the loaded balance and coupon amount, the program id and the
     * activation method. Success needs a transactionId, which is passed to
     * processSuccessfulPreAuthorization. Failures show a dialog and refresh the view.
     */
    private void preAuthorizeCharge(String token) {

        Log.i("INFO", "Pre Authorize Charge... Token ID [" + token + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String appId = AppManager.getInstance().getAppId();
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        String url = "https://www.app-backend.example/ws/mobile/stripechargecustomerpreauthorize.php";

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        String preAuthorizationAmount = (String)parametersMap.get("com.jalvator.Washlink.KEY_PRE_AUTHORIZATION_AMOUNT");
        String activationMethod = (String)parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", appId);
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("email", userEmailAddress);
        postParametersMap.put("source", token);
        postParametersMap.put("preauthamount", preAuthorizationAmount);
        // String.valueOf on a double gives Java's own text form, such as 5.0, not a two-decimal
        // amount.
        postParametersMap.put("balance", String.valueOf(accountBalanceDollars));
        postParametersMap.put("couponamount", String.valueOf(couponCodeAmountOffDollars));
        postParametersMap.put("currencycode", currencyCode);
        postParametersMap.put("programid", programId);
        postParametersMap.put("activationmethod", activationMethod);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                Log.i("INFO", "Web Service Response (Pre Authorize Charge) = [" + result.toString() + "]");

                try {

                    boolean error = result.getBoolean("error");

                    if (error) {

                        String errorMessage = result.getString("errorMessage");

                        displayError("Error", errorMessage);

                        refreshView();
                    }
                    else {

                        String transactionId = result.getString("transactionId");

                        processSuccessfulPreAuthorization(transactionId);
                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Pre Authorize Charge)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String statusCode = (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "");
                String rawData = (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "");

                Log.i("INFO", "Error in Web Service Response (Pre Authorize Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headerParams = new HashMap<String, String>();

                String accessToken = AppManager.getInstance().getAccessToken();

                headerParams.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headerParams;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Records the finished order. It sends the amounts formatted to two decimals, the extras,
     * vehicle and light show ids (empty strings when absent), the coupon code, the charge ids and
     * the rain check flag. On success it goes straight to displayNextView when
     * skipSingleWashPaymentConfirmation is Y, and otherwise shows the order complete alert first.
     * This runs after payment has succeeded, so each failure message quotes the order id.
     */
    private void saveOrderDetails(final String orderId, int quantity, String productDescription, String extraIds, String stripeChargeId, String stripeBalanceTransactionId) {

        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderId + "], Item Count [" + quantity + "], Order Description [" + productDescription + "], Extra IDs [" + extraIds + "], Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String billingZipCode = sharedPreferences.getString("com.jalvator.Washlink.KEY_BILLING_ZIP_CODE", "");
        String appId = AppManager.getInstance().getAppId();
        String url = "https://www.app-backend.example/ws/mobile/saveorderdetails.php";

        Bundle parameters = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        String vehicleId = (String)parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        String rainCheckEnabled = (String)parametersMap.get("com.jalvator.Washlink.KEY_RAIN_CHECK_ENABLED");
        String lightShowId = (String)parametersMap.get("com.jalvator.Washlink.KEY_LIGHT_SHOW_ID");

        // Null ids become empty strings before they go into the body.
        vehicleId = (vehicleId == null ? "" : vehicleId);
        lightShowId = (lightShowId == null ? "" : lightShowId);

        String programPriceDollarsText = String.format(Locale.US, "%.2f", programPriceDollars);
        String accountBalanceDollarsText = String.format(Locale.US, "%.2f", accountBalanceDollars);
        String accountBalanceDollarsUpdatedText = String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated);
        String couponCodeAmountOffDollarsText = String.format(Locale.US, "%.2f", couponCodeAmountOffDollars);
        String salesTaxDollarsText = String.format(Locale.US, "%.2f", salesTaxDollars);
        String couponCodeValueText = (couponCodeValue == null ? "" : couponCodeValue);

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", appId);
        postParametersMap.put("email", userEmailAddress);
        postParametersMap.put("orderid", orderId);
        // The card amount and the order amount are sent separately. For a 10.00 order paid with
        // 9.50 of balance and 0.50 by card, chargeamount is 0.50 and orderamount is 10.00.
        postParametersMap.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParametersMap.put("orderamount", programPriceDollarsText);
        postParametersMap.put("itemcount", String.valueOf(quantity));
        postParametersMap.put("description", productDescription);
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("programid", programId);
        postParametersMap.put("extraids", extraIds);
        postParametersMap.put("vehicleid", vehicleId);
        postParametersMap.put("balanceamount", accountBalanceDollarsText);
        postParametersMap.put("balanceamountupdated", accountBalanceDollarsUpdatedText);
        postParametersMap.put("couponamount", couponCodeAmountOffDollarsText);
        postParametersMap.put("couponcode", couponCodeValueText);
        postParametersMap.put("salestaxamount", salesTaxDollarsText);
        postParametersMap.put("billingzipcode", billingZipCode);
        postParametersMap.put("stripechargeid", stripeChargeId);
        postParametersMap.put("stripebalancetransactionid", stripeBalanceTransactionId);
        postParametersMap.put("raincheckenabled", rainCheckEnabled);
        postParametersMap.put("lightshowid", lightShowId);

        // Order items travel as a JSON array converted to a string, so the body holds a string
        // field containing JSON rather than a nested array, such as
        // [{"itemquantity":"1","itemtitle":"Deluxe"}].
        JSONArray orderItems = new JSONArray();

        Map<String, String> orderItemMap = new HashMap<String, String>();
        orderItemMap.put("itemquantity", String.valueOf(quantity));
        orderItemMap.put("itemtitle", productDescription);
        JSONObject jsonObject = new JSONObject(orderItemMap);
        orderItems.put(jsonObject);

        postParametersMap.put("orderitems", orderItems.toString());

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                Log.i("INFO", "Web Service Response (Save Order Details) = [" + result.toString() + "]");

                try {

                    boolean error = result.getBoolean("error");

                    if (error) {

                        String errorMessage = result.getString("errorMessage");

                        displayError("Error", errorMessage);
                    }
                    else {

                        // getJSONObject throws for a missing styles section, which lands in the
                        // catch below with the order-id message.
                        if (AppManager.getInstance().appContent.getJSONObject("styles").optString("skipSingleWashPaymentConfirmation").equals("Y")) {

                            displayNextView(orderId);
                        }
                        else {

                            displayOrderCompleteAlert(orderId);
                        }
                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@app-backend.example to resolve this issue and mention order reference ID " + orderId + ".");

                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@app-backend.example to resolve this issue and mention order reference ID " + orderId + ".");

                refreshView();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headerParams = new HashMap<String, String>();

                String accessToken = AppManager.getInstance().getAccessToken();

                headerParams.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headerParams;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * A GET with the app id, and the user's email and the code URL-encoded. On acceptance the code
     * is stored and the view refreshed. The code is sent again for processing only after a
     * successful payment or hold.
     */
    private void validateReferralCode(final String referralCode) {

        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String appId = AppManager.getInstance().getAppId();
        String url = "https://www.app-backend.example/ws/mobile/validatereferralcode.php?appid=" + appId + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + result.toString() + "]");

                try {

                    boolean error = result.getBoolean("error");

                    if (error) {

                        String errorMessage = result.getString("errorMessage");

                        displayReferralCodeErrorAlert(errorMessage);
                    }
                    else {

                        // Stored only on acceptance, so the label switches from the prompt to the
                        // code on this refresh.
                        referralCodeValue = referralCode;

                        refreshView();
                    }

                } catch (JSONException e) {

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headerParams = new HashMap<String, String>();

                String accessToken = AppManager.getInstance().getAccessToken();

                headerParams.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headerParams;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * A fire-and-forget GET: the reply and any error are only logged, and no later step waits on
     * it.
     */
    private void processReferralCode(final String referralCode) {

        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String appId = AppManager.getInstance().getAppId();
        String url = "https://www.app-backend.example/ws/mobile/processreferralcodepurchase.php?appid=" + appId + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + result.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headerParams = new HashMap<String, String>();

                String accessToken = AppManager.getInstance().getAccessToken();

                headerParams.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headerParams;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * A GET carrying the code, the pre-tax program price as total, and source SINGLE. On
     * acceptance it stores the code and the server's amountOff, then refreshView recomputes the
     * card amount. A network failure shows an alert even during the auto-apply check.
     */
    private void validateCouponCode(final String couponCode) {

        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String appId = AppManager.getInstance().getAppId();
        String programPriceDollarsText = String.format(Locale.US, "%.2f", programPriceDollars);
        // The total is programPriceDollars at request time, including extras and any discount,
        // formatted with two decimals.
        String url = "https://www.app-backend.example/ws/mobile/validatecouponcode.php?appid=" + appId + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&total=" + programPriceDollarsText + "&source=SINGLE&rfid=";

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + result.toString() + "]");

                try {

                    boolean error = result.getBoolean("error");

                    if (error) {

                        if (!checkingCouponCodeAutoApply) {

                            String errorMessage = result.getString("errorMessage");

                            displayCouponCodeErrorAlert(errorMessage);
                        }
                    }
                    else {

                        // The code and its amount off are replaced together, so accepting a second
                        // code discards the first.
                        couponCodeValue = couponCode;

                        String amountOff = result.getString("amountOff");
                        couponCodeAmountOffDollars = Double.valueOf(amountOff);

                        refreshView();
                    }

                    // Cleared after every parsed reply, whatever the outcome, so errors for a code
                    // the user types later are reported.
                    checkingCouponCodeAutoApply = false;

                } catch (JSONException e) {

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");

                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headerParams = new HashMap<String, String>();

                String accessToken = AppManager.getInstance().getAccessToken();

                headerParams.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headerParams;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * A fire-and-forget GET that records the coupon use with the transaction id set in
     * processSuccessfulPayment. Replies are only logged.
     */
    private void processCouponCode(final String couponCode, String previouslyProcessed) {

        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + previouslyProcessed + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String appId = AppManager.getInstance().getAppId();
        String url = "https://www.app-backend.example/ws/mobile/processcouponcode.php?appid=" + appId + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&processed=" + previouslyProcessed + "&source=SINGLE&planid=&transactionid=" + sTransactionId;

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + result.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headerParams = new HashMap<String, String>();

                String accessToken = AppManager.getInstance().getAccessToken();

                headerParams.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headerParams;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * POSTs the app and location ids. If washOpen is Y, carWashOpen is set and the view refreshed
     * so the pay button can enable. Any other value leaves carWashOpen false and shows an
     * out-of-service message.
     */
    private void getCarWashOutOfServiceStatus() {

        Log.i("INFO", "Get Car Wash Out of Service Status");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String appId = AppManager.getInstance().getAppId();
        String url = "https://www.app-backend.example/ws/mobile/getcarwashoutofservicestatus.php";

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", appId);
        postParametersMap.put("locationid", locationId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                Log.i("INFO", "Web Service Response (Get Car Wash Out of Service Status) = [" + result.toString() + "]");

                try {

                    // A missing washOpen key throws, which goes to the catch with carWashOpen
                    // unchanged.
                    String washOpen = result.getString("washOpen");

                    carWashOpen = washOpen.equals("Y");

                    if (carWashOpen) {

                        refreshView();
                    }
                    else {

                        displayError("Oops!", "Sorry! The car wash machine(s) at this site are temporarily out of service. Please contact our support for more information.");
                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Get Car Wash Out of Service Status)... Message [" + e.getMessage() + "]");

                    // A parse failure shows an error while carWashOpen stays false, so the pay
                    // button stays disabled. The network error listener below has the same effect.
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Car Wash Out of Service Status)... Error Message [" + error.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headerParams = new HashMap<String, String>();

                String accessToken = AppManager.getInstance().getAccessToken();

                headerParams.put("X-Beacon-Mobile-Access-Token", accessToken);

                return headerParams;
            }
        };

        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }
}
