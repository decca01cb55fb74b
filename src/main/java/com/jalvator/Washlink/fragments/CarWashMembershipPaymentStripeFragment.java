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
import android.os.Bundle;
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
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipPaymentStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Each code holds a value only after the web service has accepted it, and null means none.
     * refreshView shows null as the yellow "Enter to save" prompt, and processSuccessfulPayment
     * skips redeeming a null code.
     */
    String referralCodeValue = null;
    String couponCodeValue = null;

    Button payButton;
    Context context;

    GoogleApiClient googleApiClient;
    /**
     * onActivityResult switches on these two request codes to tell the masked-wallet step from the
     * full-wallet step of the Android Pay flow.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;
    /**
     * Tag under which createAndroidPayButton puts the wallet fragment into the Android Pay
     * container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * Each subscribeCustomer call replaces this with a fresh random id.
     * saveSubscriptionOrderDetails and processCouponCode read it afterwards, so they send the id
     * of the latest subscribe call, and they must run after that call. Until the first call it is
     * empty.
     */
    String sTransactionId = "";

    BroadcastReceiver broadcastReceiver;

    FrameLayout frameLayout;
    TextView cardName;
    /**
     * Only the isReadyToPay callback sets this. refreshView reads it to switch between the Android
     * Pay button container and the card row with the Pay button.
     */
    boolean androidPayEnabled;
    FrameLayout androidPayButtonContainer;

    TextView cardTitle;

    TextView couponCode;
    ImageView enterCouponCodeButton;

    TextView referralCode;
    ImageView enterReferralCodeButton;

    ImageView selectPaymentMethodButton;
    /**
     * The container starts hidden, and tapping the card text or its icon toggles it. The widget
     * inside only yields a card from getCard once its fields hold a usable card; otherwise it
     * gives null.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    TextView stripeCardInputCompleteButton;
    CardInputWidget stripeCardInputWidget;

    public CarWashMembershipPaymentStripeFragment() {
        // Required empty public constructor
    }



    /**
     * Both onAttach overloads pass into onAttachToContext, so context is set whichever one the
     * platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Dialogs, the Google API client, the Stripe client and the input manager all read this
     * context. onDetach sets it back to null.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_membership_payment_stripe, container, false);
    }

    /**
     * Every view lookup and listener is wired inside one try block. A missing "styles" or
     * "carwashmembership" object, a missing "carWashPaymentOverview" string or a missing
     * "subscriptions" array throws JSONException. That skips all steps after it, including the
     * listeners and the first refreshView, and the exception is only logged.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onViewCreated...");

        try {

            // The client is built here but connected only in onStart, so the fragment lifecycle
            // has to call this method before onStart uses googleApiClient.
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                            .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                            .setTheme(WalletConstants.THEME_LIGHT)
                            .build())
                    .build();

            // Check whether Android Pay is possible
            IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
                    .addAllowedCardNetwork(4)
                    .addAllowedCardNetwork(5)
                    .addAllowedCardNetwork(1)
                    .addAllowedCardNetwork(2)
                    .addAllowedCardNetwork(3)
                    .addAllowedCardNetwork(6)
                    .build();

            // The result arrives asynchronously. The callback first resets the flag to false, and
            // only a successful status together with a true value and no "Y" override turns it on,
            // adds the wallet button and redraws. A failed status leaves Android Pay off without a
            // log line, and a true value with the override leaves it off as well.
            Wallet.Payments.isReadyToPay(googleApiClient, isReadyToPayRequest).setResultCallback(
                    new ResultCallback<BooleanResult>() {
                        @Override
                        public void onResult(BooleanResult booleanResult) {
                            Log.i("INFO", "Android Pay Check Complete...");

                            androidPayEnabled = false;

                            if (booleanResult.getStatus().isSuccess()) {
                                if (booleanResult.getValue()) {
                                    String androidPayDisabledString = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                    // Only the exact string "Y" disables Android Pay. A missing
                                    // key gives an empty string from optString, so "", "N" or
                                    // anything else keeps it allowed.
                                    boolean androidPayDisabled = androidPayDisabledString != null && "Y".equals(androidPayDisabledString) ? true : false;

                                    Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabled + "]");

                                    // Update flag to indicate device supports Android Pay
                                    if (! androidPayDisabled) {
                                        androidPayEnabled = true;

                                        // Configure Android Pay Button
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

            // The image loads into an ImageView that is never added to the layout. It is only a
            // holder for the bitmap, whose drawable then becomes the background of the fragment's
            // container.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_payment_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // The blur runs when the style value is empty or "Y". Any other value, such as
                    // "N", sets the image without blurring.
                    if (viewBackgroundImageBlur.isEmpty() || (! viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // The cast expects Picasso to have placed a BitmapDrawable in the
                            // holder view.
                            Bitmap bitmapScaledImage = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            double widthAsDouble = (double) bitmapScaledImage.getWidth();
                            // The image is scaled to a quarter on each side, blurred, and then
                            // scaled by four to return near its first size, so the blur works on a
                            // sixteenth of the pixels. For example, 1080x1920 becomes 270x480 and
                            // then 1080x1920 again. A width of 1001 becomes 250 and then 1000,
                            // because the int casts truncate.
                            int scaledImageWidth = (int) (widthAsDouble * 0.25);
                            double heightAsDouble = (double) bitmapScaledImage.getHeight();
                            int scaledImageHeight = (int) (heightAsDouble * 0.25);

                            bitmapScaledImage = Bitmap.createScaledBitmap(bitmapScaledImage, scaledImageWidth, scaledImageHeight, false);

                            bitmapScaledImage = AppManager.getInstance().blurImage(bitmapScaledImage);

                            widthAsDouble = (double) bitmapScaledImage.getWidth();
                            final int upscaledImageWidth = (int) (widthAsDouble * 4);
                            heightAsDouble = (double) bitmapScaledImage.getHeight();
                            final int upscaledImageHeight = (int) (heightAsDouble * 4);

                            bitmapScaledImage = Bitmap.createScaledBitmap(bitmapScaledImage, upscaledImageWidth, upscaledImageHeight, false);

                            // Set the re-sized and blurred bitmap image
                            backgroundImage.setImageBitmap(bitmapScaledImage);

                            // Set the background image on the layout container
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e) {
                            // If memory runs out partway through, the holder still has the
                            // unblurred image, so that is used as the background instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            // Set the background image on the layout container
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        // Set the background image on the layout container
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    // On a failed load no background is set, and the layout keeps its own.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");
            ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            // optString gives an empty string for a missing URL, so the trim check leaves the logo
            // view untouched instead of calling Picasso.
            if (!logoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(logoImageUrl).into(logoImage);
            }

            String paymentOverviewText = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashPaymentOverview");
            TextView paymentOverviewView = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_overview);
            paymentOverviewView.setText(paymentOverviewText);

            // The first subscription whose primaryPlan is "Y" supplies the amount. If none
            // matches, monthlyAmount stays empty and the label shows only the currency symbol and
            // " Per Month". The same primary-plan scan recurs in other methods for the amount or
            // the Stripe plan id, so any change to how the primary plan is chosen has to be made
            // in every copy.
            JSONArray subscriptionsJsonArray = AppManager.getInstance().appContent.getJSONArray("subscriptions");
            String monthlyAmount = "";
            for (int i = 0; i < subscriptionsJsonArray.length(); i++) {
                JSONObject subscriptionJsonObject = subscriptionsJsonArray.getJSONObject(i);
                String primaryPlan = subscriptionJsonObject.optString("primaryPlan");
                if ("Y".equals(primaryPlan)) {
                    // Primary subscription plan
                    monthlyAmount = subscriptionJsonObject.optString("monthlyAmountUSD");
                    break;
                }
            }

            // Whole amounts lose their cents here: "9.00" shows as "9" and "10.00" as "10", while
            // "19.99" is unchanged.
            monthlyAmount = monthlyAmount.replace(".00", "");
            TextView paymentAmountView = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_amount);
            paymentAmountView.setText(AppManager.getInstance().getCurrencySymbol() + monthlyAmount + " Per Month");

            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            // Tapping the code text or its icon opens the same dialog.
            // enterCouponCodeButtonPressed also plays a click on the fragment's root view, in
            // addition to the one played here.
            couponCode.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Play sound effect
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            enterCouponCodeButtonPressed();
                        }
                    }
            );

            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.WHITE);
            enterCouponCodeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Play sound effect
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            enterCouponCodeButtonPressed();
                        }
                    }

            );

            // The referral row follows the same pattern as the coupon row, and both the text and
            // the icon open the referral dialog.
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            referralCode.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Play sound effect
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            enterReferralCodeButtonPressed();
                        }
                    }
            );

            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.WHITE);
            enterReferralCodeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Play sound effect
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            enterReferralCodeButtonPressed();
                        }
                    }
            );

            cardTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);

            cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
            // The card summary text and the icon next to it both toggle the card widget. Each
            // toggle also calls refreshView so the row reflects any card already saved.
            cardName.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                            // Play sound effect
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            // Toggle the display of the Stripe Card Input widget
                            toggleStripeCardInputContainer();
                        }
                    }
            );

            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.WHITE);
            selectPaymentMethodButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                            // Play sound effect
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            // Toggle the display of the Stripe Card Input widget
                            toggleStripeCardInputContainer();
                        }
                    }
            );

            // Stripe Card Input widget
            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Each widget callback re-evaluates the Done button, because getCard changes from null
            // to a card as fields are completed or focus moves. The callbacks do not redraw the
            // Pay button; that waits for Done.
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

            // Stripe widget Done (complete) button
            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     Log.i("INFO", "Pressed DONE for Payment Method");

                                                                     // The keyboard is hidden only when the activity has
                                                                     // a focused view, since getCurrentFocus can be null
                                                                     // and its window token is needed.
                                                                     InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                     if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                                                                         inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                                                                     }

                                                                     // Make Stripe Card Input widget disappear
                                                                     stripeCardInputWidgetContainer.setVisibility(View.GONE);

                                                                     // If a valid payment method is specified, save it as an app variable and refresh the screen
                                                                     if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                                                                         AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                                                                     }

                                                                     // This redraw shows the new card summary and enables
                                                                     // the Pay button with its "Pay with ..." label.
                                                                     refreshView();
                                                                 }
                                                             }
            );

            updateStripeCardInputCompleteButton();

            payButton = (Button) view.findViewById(R.id.button_car_wash_membership_pay);
            // The Pay handler resolves the primary plan's Stripe plan id, then pays with either a
            // saved Stripe customer source or a freshly tokenized card. Both branches end in
            // subscribeCustomer.
            payButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed PAY");

                            // Play sound effect
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            // Disable the "Pay" button while processing payment
                            payButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
                            // The button stays disabled until refreshView runs after a failure, or
                            // until processSuccessfulPayment replaces its label on success.
                            payButton.setEnabled(false);

                            JSONArray subscriptionsJsonArray = AppManager.getInstance().appContent.optJSONArray("subscriptions");
                            String subscriptionPlanId = "";
                            for (int i = 0; i < subscriptionsJsonArray.length(); i++) {
                                JSONObject subscriptionJsonObject = subscriptionsJsonArray.optJSONObject(i);
                                String primaryPlan = subscriptionJsonObject.optString("primaryPlan");
                                if ("Y".equals(primaryPlan)) {
                                    // Primary subscription plan
                                    subscriptionPlanId = subscriptionJsonObject.optString("stripeSubscriptionPlanId");
                                    break;
                                }
                            }

                            // With no card in the widget and none stored in AppManager, the charge
                            // uses a source already saved on the Stripe customer. Otherwise the
                            // card is turned into a token first.
                            if(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

                                // Retrieve "default_source" ID from stripe customer app variable
                                if (AppManager.getInstance().stripeCustomer != null) {

                                    String stripeSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                                    // When default_source is empty, the ids in sources.data are
                                    // used instead. The loop overwrites stripeSource on each pass,
                                    // so the last card's id is the one sent.
                                    if (stripeSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                                        JSONArray stripeCardsJsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                                        for (int i = 0; i < stripeCardsJsonArray.length(); i++) {
                                            JSONObject stripeCardJsonObject = stripeCardsJsonArray.optJSONObject(i);
                                            stripeSource = stripeCardJsonObject.optString("id");
                                        }
                                    }

                                    // Process customer subscription using "default_source" ID
                                    subscribeCustomer(stripeSource, subscriptionPlanId);
                                }
                            } else {
                                try {
                                    // Obtain a token from Stripe for the new card
                                    Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

                                    // The widget card is preferred over the stored one, which
                                    // matches the order refreshView uses when it shows which card
                                    // will be charged.
                                    Card card = null;
                                    if(stripeCardInputWidget.getCard() != null) {
                                        card = stripeCardInputWidget.getCard();
                                    }
                                    else {
                                        // Use the card value stored in the app variable
                                        card = AppManager.getInstance().creditDebitCard;
                                    }

                                    // The plan id is copied into a final local so the anonymous
                                    // TokenCallback can capture it.
                                    final String stripeSubscriptionPlanId = subscriptionPlanId;
                                    stripe.createToken(
                                            card,

                                            new TokenCallback() {
                                                public void onSuccess(Token token) {
                                                    // Send token to your server
                                                    String stripeTokenId = token.getId();
                                                    Log.i("INFO","Got Stripe Token (PAY Button)...");

                                                    // The token id goes into the same "source" parameter
                                                    // that a saved source id would use, so the server
                                                    // receives either form in that one field.
                                                    subscribeCustomer(stripeTokenId, stripeSubscriptionPlanId);
                                                }
                                                public void onError(Exception error) {
                                                    // A tokenization failure shows the library's
                                                    // localized message inside the fixed wording.
                                                    // refreshView then restores the Pay button's label
                                                    // and enabled state.
                                                    displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                                    refreshView();
                                                }
                                            }
                                    );
                                }
                                catch (Exception e) {
                                    // This catch covers synchronous failures while the Stripe
                                    // client is built or createToken is started, and it recovers
                                    // the same way as the token error callback.
                                    displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                                    refreshView();
                                }
                            }
                        }
                    }
            );

            // refreshView changes this container's visibility, so it has to be looked up before
            // the first refreshView call.
            androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);

            // On the first draw there is normally no widget card yet. Unless a card is already
            // stored or Stripe customer data is present, this shows the yellow "Please select a
            // card" text and a disabled Pay button.
            refreshView();

            // Animation slide-in from top
            Animation slideInFromTopAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);

            // Animation slide-in from left
            Animation slideInFromLeftAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

            // Animation slide-in from bottom
            Animation slideInFromBottomAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // The logo slides in from the top, the overview text from the left and the payment
            // area from the bottom, all as the view first appears.
            RelativeLayout paymentBottomContainer = (RelativeLayout) view.findViewById(R.id.car_wash_membership_payment_bottom_container);

            logoImage.startAnimation(slideInFromTopAnim);
            paymentOverviewView.startAnimation(slideInFromLeftAnim);
            paymentBottomContainer.startAnimation(slideInFromBottomAnim);
        }
        catch (org.json.JSONException e) {
            // Only the log records the failure. The screen stays in whatever partial state it
            // reached before the exception.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * onStart connects the client built in onViewCreated and registers the receiver before asking
     * for the Stripe customer. That way the receiver is already listening when the
     * customer-received broadcast comes back.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onStart...");

        super.onStart();

        googleApiClient.connect();

        // Setup the BroadcastReceiver for this fragment
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new CarWashMembershipPaymentStripeFragmentReceiver(this);
        // The receiver is created anew on each start and stored in the field, so onStop
        // unregisters that same instance.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Invoke Stripe Customer web service
        ((BaseActivity) getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onStop...");

        super.onStop();

        // The client disconnects and the receiver is dropped on each stop, in pairing with the
        // connect and register steps in onStart.
        googleApiClient.disconnect();

        // Remove the broadcast receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment onDetach...");

        super.onDetach();

        // This clears the context stored by onAttachToContext.
        context = null;
    }

    /**
     * The Android Pay flow has two steps. The masked wallet returned from the buy button is
     * exchanged for a full wallet, whose payment token carries a Stripe token that is then
     * subscribed like a card token. Request codes this fragment does not own are passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("INFO", "Inside CarWashMembershipPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        // Android Pay flow
        switch (requestCode) {
            case LOAD_MASKED_WALLET_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // This step answers a masked wallet with a full wallet request for a
                        // one-item cart priced at the primary plan's monthly amount.
                        MaskedWallet mMaskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);

                        JSONArray subscriptionsJsonArray = AppManager.getInstance().appContent.optJSONArray("subscriptions");
                        String monthlyAmount = "";
                        for (int i = 0; i < subscriptionsJsonArray.length(); i++) {
                            JSONObject subscriptionJsonObject = subscriptionsJsonArray.optJSONObject(i);
                            String primaryPlan = subscriptionJsonObject.optString("primaryPlan");
                            if ("Y".equals(primaryPlan)) {
                                // Primary subscription plan
                                monthlyAmount = subscriptionJsonObject.optString("monthlyAmountUSD");
                                break;
                            }
                        }

                        // The member program name becomes the line item's description. The
                        // currency code comes from the app section of the content.
                        String merchantName = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberProgramName");
                        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

                        Cart.Builder cartBuilder = Cart.newBuilder();
                        // With quantity "1", the unit price, the line total and the cart total are
                        // the same amount string. For example, "9.99" gives a line total of 9.99
                        // and a cart total of 9.99, and an empty amount fills all three with "".
                        cartBuilder.addLineItem(LineItem.newBuilder()
                                .setCurrencyCode(currencyCode)
                                .setQuantity("1")
                                .setDescription(merchantName)
                                .setTotalPrice(monthlyAmount)
                                .setUnitPrice(monthlyAmount)
                                .build()
                        );
                        cartBuilder.setCurrencyCode(currencyCode);
                        cartBuilder.setTotalPrice(monthlyAmount);

                        FullWalletRequest mFullWalletRequest = FullWalletRequest.newBuilder()
                                .setCart(cartBuilder.build())
                                .setGoogleTransactionId(mMaskedWallet.getGoogleTransactionId())
                                .build();

                        Log.i("INFO", "Load Full Wallet... [" + mFullWalletRequest.toString() + "]");

                        // The full wallet comes back to this method under
                        // LOAD_FULL_WALLET_REQUEST_CODE.
                        Wallet.Payments.loadFullWallet(googleApiClient, mFullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);

                        break;

                    case Activity.RESULT_CANCELED:
                        Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
                        break;

                    case WalletConstants.RESULT_ERROR:
                        Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");

                        // The toast uses the AppManager instance as its Context, so it does not
                        // need this fragment's context.
                        Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();

                        break;
                }

                break;

            case LOAD_FULL_WALLET_REQUEST_CODE:
                // Only RESULT_OK is handled for the full wallet. A cancel or error result matches
                // no case and leaves the screen as it is.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        FullWallet mFullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
                        // The masked request asked for Stripe gateway tokenization, so this token
                        // string is Stripe token JSON that TokenParser can read.
                        String googleToken = mFullWallet.getPaymentMethodToken().getToken();

                        Log.i("INFO", "Full Wallet... Got Token JSON");

                        // Parse the Stripe token from the Google payment token
                        try {
                            Token token = TokenParser.parseToken(googleToken);
                            String stripeTokenId = token.getId();
                            Log.i("INFO", "Got Stripe Token (Android Pay)...");

                            JSONArray subscriptionsJsonArray = AppManager.getInstance().appContent.optJSONArray("subscriptions");
                            String subscriptionPlanId = "";
                            for (int i = 0; i < subscriptionsJsonArray.length(); i++) {
                                JSONObject subscriptionJsonObject = subscriptionsJsonArray.optJSONObject(i);
                                String primaryPlan = subscriptionJsonObject.optString("primaryPlan");
                                if ("Y".equals(primaryPlan)) {
                                    // Primary subscription plan
                                    subscriptionPlanId = subscriptionJsonObject.optString("stripeSubscriptionPlanId");
                                    break;
                                }
                            }

                            subscribeCustomer(stripeTokenId, subscriptionPlanId);
                        }
                        catch (JSONException e) {
                            // A token that cannot be parsed is only logged, and no dialog tells
                            // the user.
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }

                        break;
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The three connection callbacks only log and change no state.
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
     * refreshView starts from a "no card" state: a disabled drawable, the text "Please select a
     * card" and yellow text. It upgrades that state from the first card it finds, checking the
     * widget, then AppManager's stored card, then the Stripe customer's saved cards. Only after
     * that does it write to the views.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        String payButtonText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PAY");
        boolean payButtonEnabled = false;
        // The themed getDrawable overload is used from Lollipop on, and the older one-argument
        // form is used below it.
        Drawable buttonDrawable = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);

        String cardInfo = "Please select a card";
        int selectPaymentMethodColor = Color.YELLOW;

        if(stripeCardInputWidget.getCard() != null || AppManager.getInstance().creditDebitCard != null) {
            // Display payment method summary text
            cardInfo = stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            selectPaymentMethodColor = Color.WHITE;

            // Update pay button
            payButtonText = "Pay with " + cardInfo;
            payButtonEnabled = true;
            buttonDrawable = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            // A custom color is used only when the style string is non-empty and contains "rgb".
            // In that case the enabled drawable is replaced by a rectangle with 8dp rounded
            // corners, filled with the color from getColorWithRGB. The same block is repeated for
            // the saved-customer-card case.
            if(! carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                int customActionButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                GradientDrawable shape =  new GradientDrawable();
                buttonDrawable = shape;
                shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(customActionButtonColor);
            }
        } else {
            // Check for stored card in Stripe customer object
            if (AppManager.getInstance().stripeCustomer != null) {
                // The saved-card lookup runs only once AppManager holds Stripe customer data. The
                // receiver's redraw is what brings that data onto the screen after
                // stripeGetCustomer answers.
                String stripeSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                if(AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray stripeCardsJsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    String stripeCardBrand = null;
                    String stripeCardLast4 = null;

                    // Each pass overwrites brand and last4, and the loop stops at the card whose
                    // id equals default_source. Without a match, the last card's values remain.
                    // Because optString gives "" for missing keys, the two values stay null only
                    // when the card list is empty.
                    for (int i = 0; i < stripeCardsJsonArray.length(); i++) {
                        JSONObject stripeCardJsonObject = stripeCardsJsonArray.optJSONObject(i);
                        stripeCardBrand = stripeCardJsonObject.optString("brand");
                        stripeCardLast4 = stripeCardJsonObject.optString("last4");

                        if (stripeCardJsonObject.optString("id") != null && stripeCardJsonObject.optString("id").equals(stripeSource)) {
                            break;
                        }
                    }

                    if (stripeCardBrand != null && stripeCardLast4 != null) {
                        // Stripe Customer exists and has a card... Display payment method summary text
                        cardInfo = stripeCardBrand + " (**** " + stripeCardLast4 + ")";
                        selectPaymentMethodColor = Color.WHITE;

                        // Update pay button
                        payButtonText = "Pay with " + cardInfo;
                        payButtonEnabled = true;
                        buttonDrawable = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                            int customActionButtonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                            GradientDrawable shape = new GradientDrawable();
                            buttonDrawable = shape;
                            shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            shape.setShape(GradientDrawable.RECTANGLE);
                            shape.setColor(customActionButtonColor);
                        }
                    }
                }
            }

        }

        // The card row is always updated, but it is hidden in Android Pay mode.
        cardName.setText(cardInfo);
        cardName.setTextColor(selectPaymentMethodColor);

        String couponCodeDisplayValue = "Enter to save";
        int couponCodePlaceholderColor = Color.YELLOW;
        // A validated code appears in white. Otherwise the row shows a yellow "Enter to save"
        // placeholder, and the referral row below follows the same rule.
        if (couponCodeValue != null) {
            couponCodeDisplayValue = couponCodeValue;
            couponCodePlaceholderColor = Color.WHITE;
        }

        couponCode.setText(couponCodeDisplayValue);
        couponCode.setTextColor(couponCodePlaceholderColor);

        String referralCodeDisplayValue = "Enter to save";
        int referralCodePlaceholderColor = Color.YELLOW;
        if (referralCodeValue != null) {
            referralCodeDisplayValue = referralCodeValue;
            referralCodePlaceholderColor = Color.WHITE;
        }

        referralCode.setText(referralCodeDisplayValue);
        referralCode.setTextColor(referralCodePlaceholderColor);

        // In Android Pay mode the buy button replaces the Pay button and the card rows, while the
        // coupon and referral rows stay visible. The Pay button's label, enabled state and
        // background are updated only in card mode, so in Android Pay mode they keep their earlier
        // values.
        if(androidPayEnabled) {
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);

            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        }
        else {
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);

            cardTitle.setVisibility(View.VISIBLE);
            cardName.setVisibility(View.VISIBLE);
            selectPaymentMethodButton.setVisibility(View.VISIBLE);

            payButton.setText(payButtonText);
            payButton.setEnabled(payButtonEnabled);
            payButton.setBackground(buttonDrawable);
        }
    }

    private void toggleStripeCardInputContainer() {

        // The widget container flips between GONE and VISIBLE. Any other starting visibility
        // counts as not GONE and becomes GONE.
        int newVisibility = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(newVisibility);

        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {

        // "Save Card" in dark red appears once the widget yields a card, and "Cancel" in grey
        // appears otherwise. Either label hides the widget when tapped.
        String completeButtonText = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int completeButtonColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170,0,0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(completeButtonText);
        stripeCardInputCompleteButton.setTextColor(completeButtonColor);
    }

    /**
     * This opens a custom dialog for a coupon code. The code is saved only after the web service
     * accepts it.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");

        // Play sound effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The layout is inflated with no parent because the dialog supplies the window it is shown
        // in.
        final View dialogView = inflater.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");

                // Play sound effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The input is trimmed, so a code made only of spaces counts as empty.
                String couponCode = ((EditText) dialogView.findViewById(R.id.input_coupon_code)).getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");

                // Play sound effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The entry dialog is dismissed before the check, so the missing-code alert or the
                // later validation result appears on its own.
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
     * This alert is shown when Done is pressed with an empty coupon field, and no request is sent
     * in that case.
     */
    private void displayMissingCouponCodeAlert() {

        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * This alert shows either the server's own error message or a fixed network-error message
     * after a coupon check fails. couponCodeValue keeps its earlier value.
     */
    private void displayCouponCodeErrorAlert(String message) {

        Log.i("INFO", "Display Coupon Code Error Alert [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * This mirrors the coupon dialog with the referral layout and IDs, and it hands a non-empty
     * code to validateReferralCode.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");

        // Play sound effect
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");

                // Play sound effect
                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String referralCode = ((EditText) dialogView.findViewById(R.id.input_referral_code)).getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");

                // Play sound effect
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
     * This alert is shown when Done is pressed with an empty referral field, and no request is
     * sent in that case.
     */
    private void displayMissingReferralCodeAlert() {

        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * This alert shows either the server's message or a fixed network-error message after a
     * referral check fails. referralCodeValue keeps its earlier value.
     */
    private void displayReferralCodeErrorAlert(String message) {

        Log.i("INFO", "Display Referral Code Error Alert [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * This builds an Android Pay buy button in production mode and places it in the Android Pay
     * container. Its masked wallet request is priced at the primary plan's monthly amount.
     */
    private void createAndroidPayButton() {

        Log.i("", "Create Android Pay Button...");

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        WalletFragment walletFragment = WalletFragment.newInstance(
                WalletFragmentOptions.newBuilder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .setFragmentStyle(walletFragmentStyle)
                        .setTheme(WalletConstants.THEME_LIGHT)
                        .setMode(WalletFragmentMode.BUY_BUTTON)
                        .build()
        );

        JSONArray subscriptionsJsonArray = AppManager.getInstance().appContent.optJSONArray("subscriptions");
        String monthlyAmount = "";
        for (int i = 0; i < subscriptionsJsonArray.length(); i++) {
            JSONObject subscriptionJsonObject = subscriptionsJsonArray.optJSONObject(i);
            String primaryPlan = subscriptionJsonObject.optString("primaryPlan");
            if ("Y".equals(primaryPlan)) {
                // Primary subscription plan
                monthlyAmount = subscriptionJsonObject.optString("monthlyAmountUSD");
                break;
            }
        }

        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Gateway tokenization with the Stripe publishable key makes the full wallet's payment
        // token a Stripe token, which onActivityResult turns into a token id. The estimated total
        // is the primary plan's amount, or "" if no plan is marked primary.
        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(PaymentMethodTokenizationType.PAYMENT_GATEWAY)
                                .addParameter("gateway", "stripe")
                                .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                                .addParameter("stripe:version", "4.1.4")
                                .build()
                        )
                .setMerchantName("Example Car Wash")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(monthlyAmount)
                .setCurrencyCode(currencyCode)
                .build();

        // The masked wallet request code set here is the one onActivityResult matches to continue
        // with loadFullWallet.
        walletFragment.initialize(WalletFragmentInitParams.newBuilder().setMaskedWalletRequest(maskedWalletRequest).setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE).setAccountName("Example Car Wash").build());
        // replace, rather than add, means a later call swaps in a fresh wallet fragment instead of
        // stacking another one in the container.
        getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG).commit();
    }

    /**
     * This requires the host activity to be a TabsActivity, and the fourth argument passes no
     * extra data to the new-member screen.
     */
    public void displayNextView() {

        Log.i("INFO", "Display Next View...");

        // Display the new member fragment
        ((TabsActivity) getActivity())
                .displayFragment("CarWashMembershipNewMember", "", false, null);
    }

    /**
     * This runs only after the subscribe web service reports no error. It sends the order details,
     * then redeems the coupon, then redeems the referral code. These three requests run
     * independently, and only the order-details response triggers anything further.
     */
    private void processSuccessfulPayment() {

        Log.i("INFO", "Process Successful Payment...");

        payButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PAYMENT_SUCCESSFUL"));

        // Generate subscription order reference ID
        String orderReferenceId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        JSONArray subscriptionsJsonArray = AppManager.getInstance().appContent.optJSONArray("subscriptions");
        String subscriptionPlanId = "";
        for (int i = 0; i < subscriptionsJsonArray.length(); i++) {
            JSONObject subscriptionJsonObject = subscriptionsJsonArray.optJSONObject(i);
            String primaryPlan = subscriptionJsonObject.optString("primaryPlan");
            if ("Y".equals(primaryPlan)) {
                // Primary subscription plan
                subscriptionPlanId = subscriptionJsonObject.optString("stripeSubscriptionPlanId");
                break;
            }
        }

        saveSubscriptionOrderDetails(orderReferenceId, subscriptionPlanId);

        if(couponCodeValue != null) {
            // The second argument becomes the "processed" flag in the coupon request, and this
            // call passes "N".
            processCouponCode(couponCodeValue, "N");
        }

        if(referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        try {
            // Set OneSignal Tags
            JSONObject tags = new JSONObject();
            tags.put("activeSubscription", "Y");

            OneSignal.sendTags(tags);
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION" , "Y");
        sharedPreferencesEditor.commit();

        // Display "Order Complete" alert
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The screen changes only after the user presses OK in the order-complete
                        // dialog.
                        displayNextView();
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * All payment failures end here. Callers follow this with refreshView so the Pay button can be
     * used again.
     */
    private void displayChargeProcessingError(String message) {

        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        alertDialog.show();
    }

    /**
     * This posts a subscription request for the primary plan. The source value is a new card
     * token, an Android Pay token or a source already saved on the Stripe customer. The response
     * either shows the server's error and redraws, or hands off to processSuccessfulPayment.
     */
    private void subscribeCustomer(String stripeTokenId, String subscriptionPlanId) {

        Log.i("INFO", "Subscribe Customer... Subscription Plan ID [" + subscriptionPlanId + "]");

        // Generate a new random transaction ID
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Preference values that are missing are sent as empty strings.
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String billingZipCode = sharedPreferences.getString("com.jalvator.Washlink.KEY_BILLING_ZIP_CODE", "");

        // The map becomes the request body. A non-null JSON body makes Volley's JsonObjectRequest
        // send a POST.
        Map<String, String> params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("source", stripeTokenId);
        params.put("planid", subscriptionPlanId);
        params.put("locationid", locationId);
        params.put("transactionid", sTransactionId);
        params.put("billingzipcode", billingZipCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO","Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    // Check for error in response
                    boolean docError = response.getBoolean("error");

                    if(docError == true) {
                        // Error found in doc...

                        // Get error message from doc
                        String errorMessage = response.getString("errorMessage");

                        // Display error to user with the message parsed from the doc
                        displayChargeProcessingError(errorMessage);

                        refreshView();
                    }
                    else {
                        // Subscription added successfully
                        processSuccessfulPayment();
                    }
                }
                catch (org.json.JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // No network response exists when the request fails before reaching the server
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                // The raw body is decoded with the platform default charset, only for the log
                // line.
                String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
                Log.i("INFO","Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "]" + ", Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String webServiceUrl = "https://www.carwashservice.example/ws/mobile/stripesubscribecustomer.php";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(params), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);

        // Set retry policy to never retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * This reports the completed order with the transaction id from the last subscribe call. The
     * discount is always sent as "N", and the coupon is sent as "" when none was validated. A
     * failed request is only logged, so the user still sees the order-complete dialog.
     */
    private void saveSubscriptionOrderDetails(String orderId, String subscriptionPlanId) {
        Log.i("INFO","Save Subscription Order Details... Order Reference ID [" + orderId + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String couponCodeString = couponCodeValue != null ? couponCodeValue : "";

        String discount = "N";

        Map<String, String> params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("orderid", orderId);
        params.put("planid", subscriptionPlanId);
        params.put("locationid", locationId);
        params.put("discount", discount);
        params.put("couponcode", couponCodeString);
        params.put("transactionid", sTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO","Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                // Reload app content after the purchase
                ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO","Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        String webServiceUrl = "https://www.carwashservice.example/ws/mobile/savesubscriptiondetails.php";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(params), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);

        // Set retry policy to never retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * This asks the server whether a coupon code applies to a membership. The call sends a fixed
     * total of 0.00 and source MEMBER, and it has no request body.
     */
    private void validateCouponCode(final String couponCode) {

        Log.i("INFO","Validate Coupon Code [" + couponCode + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // Location, email and code are URI-encoded so characters such as spaces or "@" survive in
        // the query string.
        String webServiceUrl = "https://www.carwashservice.example/ws/mobile/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&total=0.00" + "&source=MEMBER" + "&rfid=";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO","Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {
                    // Check for error in response
                    boolean docError = response.getBoolean("error");


                    if (docError == true) {
                        // Error found in doc...

                        // Get error message from doc
                        String errorMessage = response.getString("errorMessage");

                        // Display coupon code validation error
                        displayCouponCodeErrorAlert(errorMessage);
                    } else {
                        // Coupon code succesfully validated... store code as valid used value
                        couponCodeValue = couponCode;

                        refreshView();
                    }
                }
                catch (org.json.JSONException e) {
                    Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");

                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO","Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");

                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // A null body makes Volley's JsonObjectRequest send a GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);

        // Set retry policy to never retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * This redeems a validated coupon after payment. The call carries the primary plan id and the
     * transaction id from the last subscribe call. Any response is only logged, so a failure here
     * does not reach the user.
     */
    private void processCouponCode(String couponCode, String couponCodeAlreadyProcessed) {

        Log.i("INFO","Process Coupon Code [" + couponCode + "], Already Processed [" + couponCodeAlreadyProcessed + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        JSONArray subscriptionsJsonArray = AppManager.getInstance().appContent.optJSONArray("subscriptions");
        String subscriptionPlanId = "";
        for (int i = 0; i < subscriptionsJsonArray.length(); i++) {
            JSONObject subscriptionJsonObject = subscriptionsJsonArray.optJSONObject(i);
            String primaryPlan = subscriptionJsonObject.optString("primaryPlan");
            if ("Y".equals(primaryPlan)) {
                // Primary subscription plan
                subscriptionPlanId = subscriptionJsonObject.optString("stripeSubscriptionPlanId");
                break;
            }
        }

        String webServiceUrl = "https://www.carwashservice.example/ws/mobile/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&processed=" + couponCodeAlreadyProcessed + "&source=MEMBER" + "&planid=" + subscriptionPlanId + "&transactionid=" + sTransactionId;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO","Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO","Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);

        // Set retry policy to never retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * This checks a referral code by email and code alone, and unlike the coupon check it sends no
     * location id.
     */
    private void validateReferralCode(final String referralCode) {

        Log.i("INFO","Validate Referral Code [" + referralCode + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://www.carwashservice.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO","Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    // Check for error in response
                    boolean docError = response.getBoolean("error");


                    if (docError == true) {
                        // Error found in doc...

                        // Get error message from doc
                        String errorMessage = response.getString("errorMessage");

                        // Display referral code validation error
                        displayReferralCodeErrorAlert(errorMessage);
                    } else {
                        // Referral code succesfully validated... store code as valid used value
                        referralCodeValue = referralCode;

                        refreshView();
                    }
                }
                catch (org.json.JSONException e) {
                    Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");

                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO","Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);

        // Set retry policy to never retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * This redeems a validated referral code after payment. The request is sent once, and the
     * response or error is only logged.
     */
    private void processReferralCode(String referralCode) {

        Log.i("INFO","Process Referral Code [" + referralCode + "]");

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        String webServiceUrl = "https://www.carwashservice.example/ws/mobile/processreferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO","Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO","Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);

        // Set retry policy to never retry
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * This receiver keeps an explicit reference to the fragment it was created for. It redraws
     * that fragment when the Stripe customer data broadcast arrives, and since refreshView reads
     * AppManager's stripeCustomer, a saved card can then fill the card row and enable Pay.
     */
    public class CarWashMembershipPaymentStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashMembershipPaymentStripeFragment fragment = null;

        public CarWashMembershipPaymentStripeFragmentReceiver(CarWashMembershipPaymentStripeFragment parentFragment) {

            this.fragment = parentFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashMembershipPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the Stripe-customer action triggers a redraw. That is also the only action the
            // filter registered in onStart admits.
            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                // Update Stripe Customer details
                fragment.refreshView();
            }
        }
    }
}
