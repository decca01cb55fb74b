/*
 * Drives the checkout step that signs a user up for a recurring wash-club plan paid by card
 * through Stripe. onViewCreated wires the rows and buttons from a parameters map held in the
 * fragment arguments. refreshView then recomputes every label, colour and the register button's
 * enabled state from that map, the card widget, shared AppManager fields and this fragment's
 * flags. Network work runs as Volley requests whose callbacks lead back into refreshView or onward
 * in the flow. A register press passes through optional reminder and terms dialogs, then coupon
 * processing, card tokenization and the subscribe call, and ends with follow-up saves and
 * navigation.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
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

/**
 * The fragment expects its arguments to carry a serializable HashMap under BUNDLE_PARAMETERS_MAP,
 * which each method reads back from the arguments rather than caching. It also expects a host
 * activity that can be cast to TabsActivity for navigation and to BaseActivity for the Stripe
 * customer fetch and content reload.
 */
public class CarWashMemberClubAddBillingStripeFragment extends Fragment {

    /**
     * Set by whichever onAttach overload runs and cleared in onDetach. Every dialog in this class
     * is built from it, so dialogs can only be shown while the fragment is attached.
     */
    Context context;

    /**
     * Holds the Stripe card widget. It starts hidden in onViewCreated,
     * toggleStripeCardInputContainer flips it open and shut, and the DONE handler closes it again.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    /**
     * These views are assigned only in the branch of onViewCreated that runs when a vehicle is
     * known or the vehicle step is skipped. refreshView writes to all of them, so it relies on
     * that branch having run first.
     */
    TextView vehicleDescription, referralCode, couponCode, cardName, planMonthlyPrice, stripeCardInputCompleteButton;
    ImageView selectVehicleButton, enterReferralCodeButton, enterCouponCodeButton, selectPaymentMethodButton;
    Button registerButton;
    FrameLayout frameLayout;
    /**
     * A null value means no code has been accepted yet. Each field is set only after the matching
     * validate call gets a non-error response. refreshView shows a yellow "enter to save" prompt
     * while a field is null, and the register flow checks couponCodeValue to decide on the
     * reminder and on coupon processing.
     */
    String referralCodeValue = null, couponCodeValue = null;

    /**
     * Created fresh in each onStart and unregistered in onStop, so at most one receiver per
     * start/stop cycle listens for the Stripe customer broadcast.
     */
    BroadcastReceiver broadcastReceiver;


    /**
     * These flags gate steps that must not repeat. couponCodeSuccessfullyProcessed stops a second
     * coupon call on a re-press after a failed payment. checkingCouponCodeAutoApply silences error
     * alerts for the configured auto-apply code. couponReminderDisplayed limits the reminder to
     * one showing. salesTaxCalculationComplete stops refreshView from re-requesting tax.
     * defaultSourceUpdated forces the ZIP dialog after a card is saved.
     */
    boolean couponCodeSuccessfullyProcessed = false, checkingCouponCodeAutoApply = false, couponReminderDisplayed = false,
            salesTaxCalculationComplete = false, defaultSourceUpdated = false;
    /**
     * sTransactionId gets a new UUID on each registration attempt and is sent with the coupon,
     * subscribe and save requests. The two tax strings stay empty until processBillingZipCode
     * succeeds, and they are sent as they stand, empty or not, in the later requests.
     */
    String sTransactionId = "", sSalesTaxRate = "", sSalesTaxAmount = "";




    /**
     * The Context overload is the one newer platform levels call, while older levels call only the
     * Activity overload below. Both routes store the same object, so whichever of them runs, or if
     * both run, context ends up set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }



    /**
     * Deprecated entry point kept for older platform levels that never call onAttach(Context).
     * Without it, context would stay null there and every dialog would fail.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }



    /**
     * Single sink for both attach overloads, so the stored reference is set in exactly one place.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreate...");
    }



    /**
     * Inflates with attachToRoot false because the framework adds the returned view to the
     * container itself. Attaching it here as well would add it twice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_stripe, container, false);

        return view;
    }



    /**
     * Wires the screen when a vehicle id is present or configuration skips the vehicle step.
     * Otherwise it goes straight to vehicle selection. This method also starts the auto-apply
     * coupon check and the optional vehicle/plan verification.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onViewCreated...");

        Bundle argBundle = this.getArguments();

        // This is an unchecked cast of the serializable argument. It is declared final so the
        // back-button listener can hand the same map onward.
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME");
        String sVehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        // Back returns to plan selection with the same parameters map, so choices already made,
        // such as plan and vehicle keys, travel back with it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });


        boolean bSkipVehicleInfoView = false;
        // optString returns an empty string when the key is absent, so only an explicit "Y" in the
        // styles object turns on skipping. Any other value, including "y", keeps the vehicle step.
        String sSkipVehicleInfoView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        if (!sSkipVehicleInfoView.isEmpty() && sSkipVehicleInfoView.equals("Y")) {
            bSkipVehicleInfoView = true;
        }

        // Example: with no vehicle id and skipping off, control jumps to the else branch and
        // navigates away, leaving every view field unassigned.
        if ((sVehicleId != null && !sVehicleId.isEmpty()) || bSkipVehicleInfoView) {

            // The description text and the arrow icon share one handler, so tapping either one
            // opens vehicle selection.
            vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
            vehicleDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    selectVehicleButtonPressed();

                }
            });

            selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
            // The icon is tinted white so it matches the light text on this screen. The same tint
            // is repeated for each row's icon below.
            selectVehicleButton.setColorFilter(Color.WHITE);
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    selectVehicleButtonPressed();

                }
            });



            TextView planName = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
            planName.setText(sPlanName);

            // Only looked up here. Its text is built in refreshView, because the price line
            // changes once sales tax is known.
            planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);



            // The referral row, like the coupon row below, is a pair of text and icon that both
            // open the same entry dialog.
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    enterReferralCodeButtonPressed();

                }
            });

            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.WHITE);
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    enterReferralCodeButtonPressed();

                }
            });






            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    enterCouponCodeButtonPressed();

                }
            });

            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.WHITE);
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    enterCouponCodeButtonPressed();

                }
            });


            // If configuration names a coupon for members, it is validated as soon as the screen
            // opens. A valid code fills couponCodeValue just as a typed one would.
            String sCouponCodeAutoApply = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplyMember");
            if (!sCouponCodeAutoApply.isEmpty()) {
                Log.i("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + sCouponCodeAutoApply + "]");
                validateCouponCode(sCouponCodeAutoApply);
                // This is set after the request is queued, which still works. Volley delivers
                // responses on the main thread, and this method is running on that thread, so the
                // response cannot arrive before the flag is true.
                checkingCouponCodeAutoApply = true;
            }


            // Tapping the card row or its icon toggles the inline Stripe widget rather than
            // opening a separate screen.
            cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
            cardName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();

                }
            });

            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.WHITE);
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();

                }
            });

            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // The widget starts hidden. The card row shows whatever refreshView picks: a saved
            // Stripe source, a stored card, or a prompt.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Every focus change and every completed sub-field recomputes the DONE label, so it
            // switches from Cancel to Save Card as soon as the widget reports a full card.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                @Override
                public void onFocusChange(String sFocusField) {
                    Log.i("INFO", "Stripe Focus Change on Field [" + sFocusField + "]");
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
            // A single control serves as both Cancel and Save Card. The handler does the same
            // thing in both cases, and only the label and colour set by
            // updateStripeCardInputCompleteButton differ.
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed DONE for Payment Method");

                    // Hides the soft keyboard only when the activity has a focused view, since the
                    // window token comes from that view.
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }

                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // Copies the widget's card into the shared AppManager slot only when that slot
                    // is empty. An earlier stored card is therefore not replaced here, although
                    // the widget's own card still takes priority in refreshView and
                    // processSubscription.
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }

                    // Marks that the payment source changed, so the next refreshView asks for the
                    // billing ZIP again instead of reusing the saved one.
                    defaultSourceUpdated = true;
                    refreshView();

                }
            });

            // Sets the initial label before the user types. Example: with an empty widget,
            // getCard() is null, so the label reads Cancel in grey.
            updateStripeCardInputCompleteButton();




            registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REGISTER");

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    registerButtonPressed();

                }
            });





            String sVerifyWashClubVehiclePlan = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubVerifyVehiclePlan");
            // Runs a server check only when a real vehicle id exists and the feature flag is
            // exactly "Y". The check disables the register button until its response arrives.
            if ((sVehicleId != null && !sVehicleId.isEmpty()) && (!sVerifyWashClubVehiclePlan.isEmpty() && sVerifyWashClubVehiclePlan.equals("Y")) ) {
                verifyWashClubVehiclePlan();
            }




            TextView title = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
            TextView paymentOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);

            TextView cardTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
            TextView vehicleTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
            TextView planTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
            TextView totalTitle = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);

            TextView referralCodeTitle = (TextView) view.findViewById(R.id.text_referral_code_title);
            TextView couponCodeTitle = (TextView) view.findViewById(R.id.text_coupon_code_title);


            // Starts from the localized default text. The styles value below replaces it only when
            // it is non-empty.
            String sMembershipOverviewText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");

            // Use the Wash Club Overview from the App Content styles object instead of the default one if provided
            String sMembershipOverviewTextFromStyle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubAddBillingOverview");
            if (!sMembershipOverviewTextFromStyle.isEmpty()) {
                sMembershipOverviewText = sMembershipOverviewTextFromStyle;
            }



            title.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
            paymentOverview.setText(sMembershipOverviewText);

            cardTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
            vehicleTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
            planTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
            totalTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));

            referralCodeTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
            couponCodeTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));

            String sHideReferralCodeInput = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideWashClubReferralCodeInput");
            // Hides the referral row only for an exact "Y". The referral fields and processing
            // logic stay in place either way, and referralCodeValue simply stays null.
            if (sHideReferralCodeInput.equals("Y")) {
                RelativeLayout referralCodeRow = (RelativeLayout) view.findViewById(R.id.referral_code_row);
                referralCodeRow.setVisibility(View.GONE);
            }



            // Called last so that every view field used by refreshView has been assigned by this
            // point.
            refreshView();

        } else {

            // There is no vehicle and skipping is off, so the user is sent straight to vehicle
            // selection. That screen receives this fragment's id so it can return here.
            selectVehicleButtonPressed();

        }

    }



    /**
     * Registers the receiver before asking BaseActivity to fetch the Stripe customer. A broadcast
     * sent when the fetch finishes then finds this fragment listening and triggers refreshView.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStart...");
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new CarWashMemberClubAddBillingStripeFragmentReceiver(CarWashMemberClubAddBillingStripeFragment.this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Go fetch the Stripe Customer object from Stripe
        ((BaseActivity) getActivity()).stripeGetCustomer();

    }


    /**
     * Unregisters the receiver registered in onStart, keeping the pair balanced across each
     * start/stop cycle.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStop...");
        super.onStop();

        getActivity().unregisterReceiver(broadcastReceiver);

    }



    /**
     * Drops the activity reference stored at attach time.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onDetach...");
        super.onDetach();

        context = null;

    }



    /**
     * Rebuilds the whole screen state from scratch on each call. It reads the arguments map, the
     * card widget, AppManager's stored card and Stripe customer, the tax fields and the flags. It
     * can also start the tax request or the ZIP dialog, so calling it has side effects beyond
     * drawing.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        Bundle argBundle = this.getArguments();
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        String sVehicleDescription = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_DESCRIPTION");
        String sPlanMonthlyPrice = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String sBillingFrequency = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_BILLING_FREQUENCY");
        String sApplySalesTax = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
        String sStripeSubscriptionPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");

        // The button starts in its disabled look with yellow card text. Only branches that find a
        // usable card switch it to enabled, and later checks for vehicle and tax can switch it
        // back.
        Drawable newButtonBackground = null;

        boolean bRegisterButtonEnabled = false;

        Integer iTextColor = null;

        String sCarWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");


        // getDrawable(int) is deprecated from Lollipop on, so the theme-aware overload is used
        // there. The same split appears at each drawable lookup in this method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }


        iTextColor = Color.YELLOW;


        String sCurrency = AppManager.getInstance().getCurrencySymbol();
        String sPlanMonthlyPriceText = "";

        // Shows tax only when an amount is known and above zero. Example: currency "$", price
        // "25.00", frequency "per month", tax "1.75" gives "$25 per month (+ $1.75 Sales Tax)". A
        // price of "25.50" keeps its cents because only ".00" is removed.
        if (!sSalesTaxAmount.isEmpty() && (Double.valueOf(sSalesTaxAmount) > 0.00)) {
            sPlanMonthlyPriceText = sCurrency + sPlanMonthlyPrice.replace(".00", "") + " " + sBillingFrequency + " (+ " + sCurrency + sSalesTaxAmount + " Sales Tax)";
        } else {
            sPlanMonthlyPriceText = sCurrency + sPlanMonthlyPrice.replace(".00", "") + " " + sBillingFrequency;
        }

        planMonthlyPrice.setText(sPlanMonthlyPriceText);


        String sCardName = "";


        // Card display has three sources in priority order: the widget's card, then AppManager's
        // stored card, both handled in the else branch, and otherwise the fetched Stripe
        // customer's sources.
        if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null)) {

            if (AppManager.getInstance().stripeCustomer != null) {

                // default_source is the customer's chosen source id. optString yields an empty
                // string if it is missing, and then no entry matches in the loop below.
                String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                String sCardBrand = null;
                String sCardLastFour = null;

                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    JSONObject jsonObject = null;

                    String sStripeSource = null;

                    // Walks the sources, keeping the brand and last four of each one, and stops at
                    // the entry whose id equals default_source. If none matches, the last entry's
                    // details remain. Example: sources A, B, C with default B stops on B; with no
                    // default, C is shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.optJSONObject(i);

                        sCardBrand = jsonObject.optString("brand");
                        sCardLastFour = jsonObject.optString("last4");

                        sStripeSource = jsonObject.optString("id");

                        if ((sStripeSource != null) && (sStripeSource.equals(sDefaultSource))) {
                            break;
                        }
                    }

                    // optString never returns null, so this holds whenever the data array had at
                    // least one entry. Only an empty array leaves the values null and falls
                    // through to the prompt.
                    if (sCardBrand != null && sCardLastFour != null) {
                        sCardName = sCardBrand + " (**** " + sCardLastFour + ")";

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        } else {
                            newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }

                        boolean bGradientBackground = false;


                        // Both gradient colours come from the styles object. optString returns
                        // "null" for a JSON null value, which is why the checks below reject that
                        // literal string as well as empty values.
                        String sOverrideButtonEnabledBackgroundTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                        String sOverrideButtonEnabledBackgroundBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

                        int iButtonEnabledBackgroundTopLeftColor = -1;
                        int iButtonEnabledBackgroundBottomRightColor = -1;

                        // The gradient is used only when both corner colours are set and contain
                        // "rgb". If either one fails, the flag ends up false and the code tries
                        // the single-colour override next.
                        if ((sOverrideButtonEnabledBackgroundTopLeft != null) && (!"null".equals(sOverrideButtonEnabledBackgroundTopLeft)) && (!sOverrideButtonEnabledBackgroundTopLeft.isEmpty()) && (sOverrideButtonEnabledBackgroundTopLeft.indexOf("rgb") >= 0)) {
                            bGradientBackground = true;
                        }


                        if (!((sOverrideButtonEnabledBackgroundBottomRight != null) && (!"null".equals(sOverrideButtonEnabledBackgroundBottomRight)) && (!sOverrideButtonEnabledBackgroundBottomRight.isEmpty()) && (sOverrideButtonEnabledBackgroundBottomRight.indexOf("rgb") >= 0))) {
                            bGradientBackground = false;
                        }


                        if (bGradientBackground) {
                            iButtonEnabledBackgroundTopLeftColor = AppManager.getInstance().getColorWithRGB(sOverrideButtonEnabledBackgroundTopLeft);
                            iButtonEnabledBackgroundBottomRightColor = AppManager.getInstance().getColorWithRGB(sOverrideButtonEnabledBackgroundBottomRight);


                            int gradientColors[] = new int[2];
                            gradientColors[0] = iButtonEnabledBackgroundTopLeftColor;
                            gradientColors[1] = iButtonEnabledBackgroundBottomRightColor;

                            // The two colours are laid out TOP_BOTTOM, so the top-left colour
                            // fills the top edge and the bottom-right colour fills the bottom
                            // edge.
                            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

                            newButtonBackground = gradientDrawable;

                            // The 8 dp corner radius is converted to pixels because
                            // GradientDrawable takes pixel units.
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);


                        } else if ((!sCarWashMembershipActionButtonColor.isEmpty()) && (sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0)) {
                            // Fallback when no gradient is configured: a single rounded fill from
                            // the membership action colour. When neither override applies, the
                            // bundled enabled drawable chosen above stays in place.
                            int iOverrideButtonEnabledBackgroundColor = AppManager.getInstance().getColorWithRGB(sCarWashMembershipActionButtonColor);


                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue(8) );
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                            gradientDrawable.setColor( iOverrideButtonEnabledBackgroundColor );
                            newButtonBackground = gradientDrawable;

                        }

                        iTextColor = Color.WHITE;

                        // A usable saved card enables registration here. The vehicle and sales-tax
                        // checks further down can still disable it.
                        bRegisterButtonEnabled = true;


                    } else {
                        // The customer has sources, but none had brand data to show, so the row
                        // prompts for a card and the button stays disabled.
                        sCardName = "Please select a card";
                    }

                } else {

                    sCardName = "Please select a card";

                }


            } else {
                // No customer has been fetched yet. When the broadcast arrives later, refreshView
                // runs again and can replace this prompt.
                sCardName = "Please select a card";
            }


        } else {

            // The widget's card outranks the stored card, so a newly typed card is shown even when
            // AppManager still holds an older one.
            if (stripeCardInputWidget.getCard() != null) {
                sCardName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            } else {
                sCardName = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Same enabled-button styling as the saved-source branch above: a gradient needs both
            // corner colours, otherwise the single action colour is used, otherwise the bundled
            // drawable.
            boolean bGradientBackground = false;


            String sOverrideButtonEnabledBackgroundTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String sOverrideButtonEnabledBackgroundBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            int iButtonEnabledBackgroundTopLeftColor = -1;
            int iButtonEnabledBackgroundBottomRightColor = -1;

            if ( (sOverrideButtonEnabledBackgroundTopLeft != null) && (!"null".equals(sOverrideButtonEnabledBackgroundTopLeft)) && (!sOverrideButtonEnabledBackgroundTopLeft.isEmpty()) && (sOverrideButtonEnabledBackgroundTopLeft.indexOf("rgb") >= 0) ) {
                bGradientBackground = true;
            }


            if (!( (sOverrideButtonEnabledBackgroundBottomRight != null) && (!"null".equals(sOverrideButtonEnabledBackgroundBottomRight)) && (!sOverrideButtonEnabledBackgroundBottomRight.isEmpty()) && (sOverrideButtonEnabledBackgroundBottomRight.indexOf("rgb") >= 0) )) {
                bGradientBackground = false;
            }


            if (bGradientBackground) {
                iButtonEnabledBackgroundTopLeftColor = AppManager.getInstance().getColorWithRGB(sOverrideButtonEnabledBackgroundTopLeft);
                iButtonEnabledBackgroundBottomRightColor = AppManager.getInstance().getColorWithRGB(sOverrideButtonEnabledBackgroundBottomRight);


                int gradientColors[] = new int[2];
                gradientColors[0] = iButtonEnabledBackgroundTopLeftColor;
                gradientColors[1] = iButtonEnabledBackgroundBottomRightColor;

                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

                newButtonBackground = gradientDrawable;

                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);


            } else if ( (!sCarWashMembershipActionButtonColor.isEmpty()) && (sCarWashMembershipActionButtonColor.indexOf("rgb") >= 0) ) {
                int iOverrideButtonEnabledBackgroundColor = AppManager.getInstance().getColorWithRGB( sCarWashMembershipActionButtonColor );


                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue(8) );
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor( iOverrideButtonEnabledBackgroundColor );
                newButtonBackground = gradientDrawable;

            }

            // Any card from the widget or AppManager counts as ready, with no further server check
            // here.
            iTextColor = Color.WHITE;

            bRegisterButtonEnabled = true;

        }

        cardName.setText(sCardName);
        cardName.setTextColor(iTextColor);




        // The skip flag is read again from configuration because this method does not keep the
        // value computed in onViewCreated.
        boolean bSkipVehicleInfoView = false;
        String sSkipVehicleInfoView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        if (!sSkipVehicleInfoView.isEmpty() && sSkipVehicleInfoView.equals("Y")) {
            bSkipVehicleInfoView = true;
        }


        // When the vehicle step is skipped, a fixed label in white replaces any description. When
        // the step is not skipped but no description exists, the localized "select vehicle" prompt
        // appears in yellow.
        if (bSkipVehicleInfoView) {
            iTextColor = Color.WHITE;
            sVehicleDescription = "My Member Vehicle";
        } else if (sVehicleDescription == null || sVehicleDescription.isEmpty()) {
            iTextColor = Color.YELLOW;
            sVehicleDescription = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
        } else {
            iTextColor = Color.WHITE;
        }

        vehicleDescription.setText(sVehicleDescription);
        vehicleDescription.setTextColor(iTextColor);

        // The selector arrow is hidden when skipping, which matches selectVehicleButtonPressed
        // doing nothing in that mode.
        int selectVehicleButtonVisibility = View.GONE;
        if (!bSkipVehicleInfoView) {
            selectVehicleButtonVisibility = View.VISIBLE;
        }
        selectVehicleButton.setVisibility(selectVehicleButtonVisibility);






        // One placeholder string serves both the coupon and referral rows whenever their accepted
        // value is null.
        String sSelectButtonText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");

        String sCouponCode = couponCodeValue;
        if (sCouponCode == null) {
            sCouponCode = sSelectButtonText;
        }

        int iCouponCodeTextColor = Color.WHITE;

        if (couponCodeValue == null) {
            iCouponCodeTextColor = Color.YELLOW;
        }


        // Example: after validateCouponCode accepts a code, couponCodeValue holds it, so this row
        // shows that code in white instead of the yellow prompt.
        couponCode.setText(sCouponCode);
        couponCode.setTextColor(iCouponCodeTextColor);



        String sReferralCode = referralCodeValue;
        if (sReferralCode == null) {
            sReferralCode = sSelectButtonText;
        }

        int iReferralCodeTextColor = Color.WHITE;

        if (referralCodeValue == null) {
            iReferralCodeTextColor = Color.YELLOW;
        }


        referralCode.setText(sReferralCode);
        referralCode.setTextColor(iReferralCodeTextColor);















        // If there isn't a vehicle selected, then disable the Register button
        if ( (sVehicleId == null || sVehicleId.isEmpty()) && !bSkipVehicleInfoView ) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            } else {
                newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }


            // This applies after the card logic, so a missing vehicle keeps the button disabled
            // even when a valid card was found.
            bRegisterButtonEnabled = false;
        }


        boolean bPaymentMethodSelected = true;
        // Any fetched Stripe customer counts as a payment method here, even one with no sources. A
        // customer alone is therefore enough to start the tax check below.
        if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null) && (AppManager.getInstance().stripeCustomer == null)) {
            bPaymentMethodSelected = false;
        }


        // If the selected plan applies sales tax, then check if we have the customer's billing ZIP code yet, or if we need to ask for it.
        if (sApplySalesTax.equals("Y") && bPaymentMethodSelected) {

            // Check if we've already captured the user's billing ZIP code.
            String sBillingZipCode = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalvator.Washlink.KEY_BILLING_ZIP_CODE", "");


            // If we have the billing ZIP code, then process it. Otherwise we need to ask for it.
            if (!sBillingZipCode.isEmpty() && !defaultSourceUpdated) {

                // Requests tax only once per fragment. While the request is pending the button
                // stays disabled. The success path sets the flag and calls refreshView again,
                // which then skips this block.
                if (!salesTaxCalculationComplete) {


                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                    } else {
                        newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    }

                    bRegisterButtonEnabled = false;

                    // An empty order amount is sent. The tax request is keyed on plan and ZIP for
                    // membership plans.
                    processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, "");

                }


            } else {

                // The billing ZIP code was either updated, or needs to be entered.

                defaultSourceUpdated = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                } else {
                    newButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                bRegisterButtonEnabled = false;

                // The dialog is shown on each refresh that lands here. Example: pressing DONE on
                // the card widget sets defaultSourceUpdated, so the following refresh asks for the
                // ZIP again.
                displayZipCodeEntryDialog(sStripeSubscriptionPlanId, "");

            }


        }


        // The label, enabled state and background are applied together at the end. This also
        // restores the register label after a failed attempt had set it to "processing".
        String sRegister = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER");
        registerButton.setText(sRegister);
        registerButton.setEnabled(bRegisterButtonEnabled);
        registerButton.setBackground(newButtonBackground);

    }



    /**
     * Entry point for the register button. Reminder and terms dialogs may interrupt it.
     * Registration starts from here only when neither dialog is shown, and otherwise the dialogs
     * resume it.
     */
    private void registerButtonPressed() {
        Log.i("INFO", "Register Button Pressed");

        // The reminder appears only when enabled by configuration, not yet shown, and no coupon
        // has been accepted. An empty message skips it even when it is enabled.
        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderEnabled").equals("Y") && !couponReminderDisplayed && couponCodeValue == null) {

            String sCouponReminderMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderMessage");
            if (!sCouponReminderMessage.isEmpty()) {
                Log.i("INFO", "Coupon Reminder Message [" + sCouponReminderMessage + "]");

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Missing Coupon Code");
                alertDialog.setMessage(sCouponReminderMessage);
                // "No" means continue without a coupon. It re-enters this method, and because
                // couponReminderDisplayed is already true, the reminder is skipped and the terms
                // check runs next.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        registerButtonPressed();
                    }
                });
                // "Yes" only closes the dialog, so the user can enter a coupon and press register
                // again.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();

                // Set after show so the reminder appears at most once per fragment instance,
                // whichever button the user picks.
                couponReminderDisplayed = true;

                return;

            }

        }



        // When terms are enabled and non-empty, registration continues only from the dialog's
        // accept button. An empty text skips the dialog and registration proceeds directly.
        if (AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsEnabled").equals("Y")) {

            String sTermsConditionsText = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubTermsConditionsText");

            if (!sTermsConditionsText.isEmpty()) {
                Log.i("INFO", "Wash Club Terms Conditions Text [" + sTermsConditionsText + "]");

                displayTermsConditionsDialog(sTermsConditionsText);

                return;
            }

        }


        processRegistration();

    }




    /**
     * Starts a paid attempt. It shows "processing", disables the button against repeat taps,
     * creates a new transaction id, then either processes the coupon first or goes straight to
     * subscribing.
     */
    private void processRegistration() {
        Log.i("INFO", "Process Registration");

        registerButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
        registerButton.setEnabled(false);


        // A lowercase UUID, for example of the form 3f2b...-...-..., ties the coupon, subscribe
        // and save requests of one attempt together.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");


        // If the coupon was already processed in an earlier attempt, the coupon call is skipped.
        // processCouponCode itself always moves on to processSubscription, whatever its outcome.
        if (couponCodeValue != null && !couponCodeSuccessfullyProcessed) {
            processCouponCode(couponCodeValue, "N");
        } else {
            processSubscription();
        }

    }



    /**
     * Shows the configured terms in a custom layout. Accept runs processRegistration. Close only
     * dismisses the dialog, so nothing is charged and the register button stays as refreshView
     * left it.
     */
    private void displayTermsConditionsDialog(String sTermsConditionsText) {
        Log.i("INFO", "Display Terms Conditions Dialog");


        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogPopupView = inflater.inflate(R.layout.dialog_car_wash_member_club_terms_conditions, null);
        alertDialog.setView(dialogPopupView);

        TextView termsConditionsText = (TextView) dialogPopupView.findViewById(R.id.wash_club_term_conditions_text);
        termsConditionsText.setText(sTermsConditionsText);

        Button acceptButton = (Button) dialogPopupView.findViewById(R.id.button_wash_club_term_conditions_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The registration request is queued before the dialog is dismissed. Both happen
                // on the main thread, so the order does not affect what the user sees.
                processRegistration();

                alertDialog.dismiss();
            }
        });

        ImageView closeButton = (ImageView) dialogPopupView.findViewById(R.id.button_wash_club_term_conditions_close);
        // The close icon is tinted light grey to set it apart from the accept button.
        closeButton.setColorFilter(Color.rgb(200, 200, 200));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();

            }
        });


        alertDialog.show();

    }



    /**
     * Collects the billing ZIP in a dialog. sOrderAmount is passed straight through to
     * processBillingZipCode, and refreshView passes an empty string for it.
     */
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {
        Log.i("INFO", "Display ZIP Code Entry Dialog");

        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogPopupView = inflater.inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogPopupView);

        Button doneButton = (Button) dialogPopupView.findViewById(R.id.button_zip_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText editText = (EditText) dialogPopupView.findViewById(R.id.input_zip_code);
                String sBillingZipCode = editText.getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sBillingZipCode + "]");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Only the length is checked after trimming, not whether the characters are
                // digits. Example: " 12345 " becomes "12345" and is accepted, while "1234" shows
                // an alert and leaves this dialog open.
                if (sBillingZipCode.isEmpty() || (sBillingZipCode.length() != 5)) {
                    displayZipCodeAlert();
                } else {
                    // On a valid entry the tax request is queued and the dialog closes. The ZIP is
                    // saved to preferences only if the server accepts it.
                    processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                    alertDialog.dismiss();
                }

            }
        });

        alertDialog.show();

    }



    /**
     * Shown over the still-open ZIP dialog, so the user can correct the entry without reopening
     * it.
     */
    private void displayZipCodeAlert() {
        Log.i("INFO", "Display ZIP Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }



    /**
     * Chooses the payment source and calls subscribeCustomer. A card from the widget or AppManager
     * is tokenized through Stripe first. Otherwise an existing customer source id is sent as is.
     * If there is neither a card nor a customer, no request is made.
     */
    private void processSubscription() {
        Log.i("INFO", "Process Subscription");


        Bundle argBundle = this.getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");


        // The same priority as refreshView applies: widget card, then stored card, then saved
        // customer sources.
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

            if (AppManager.getInstance().stripeCustomer != null) {

                String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                // The customer's default source is used as is. Only when it is empty does the code
                // search the sources list.
                if (sDefaultSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    JSONObject jsonObject = null;

                    // No break in this loop, so the last entry's id is kept. Example: sources A
                    // then B with no default sends B.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.optJSONObject(i);
                        sDefaultSource = jsonObject.optString("id");
                    }
                }


                // The source id, possibly still empty when the customer has no sources, is sent as
                // the "source" field in place of a card token.
                subscribeCustomer(sDefaultSource, sPlanId);
            }


        } else {

            try {

                        // The Stripe client is built with the app's publishable key, which is
                        // enough to turn card details into a single-use token.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey() );
                        // Tokenizes the widget's card when present, otherwise the stored card.
                        // createToken reports back through the callback, so the rest of the flow
                        // continues inside onSuccess or onError.
                        stripe.createToken(
                                (stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard),
                                new TokenCallback() {
                                    // The token id takes the place of a source id in
                                    // subscribeCustomer. The server receives only this token,
                                    // never the card number.
                                    public void onSuccess(Token token) {

                                        String sStripeTokenId = token.getId();

                                        Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + sStripeTokenId + "]");

                                        subscribeCustomer(sStripeTokenId, sPlanId);
                                    }

                                    // Stripe's message is wrapped in a readable sentence, and
                                    // refreshView restores the register button so the user can
                                    // retry.
                                    public void onError(Exception error) {

                                        String sErrorMessage = error.getLocalizedMessage();

                                        displayChargeProcessingError("The following error occurred when processing your payment: " + sErrorMessage + ". Please try again or contact support if the error continues.");

                                        refreshView();

                                    }
                                }
                        );




            } catch (Exception e) {

                // Catches a synchronous failure while building the client or starting
                // tokenization. The same message and refresh restore the screen.
                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                refreshView();

            }


        }

    }



    /**
     * Opens the vehicle list in wash-club mode, recording this fragment's id so that list can
     * return here. It does nothing when the vehicle step is skipped.
     */
    private void selectVehicleButtonPressed() {
        Log.i("INFO", "Select Vehicle Pressed");


        boolean bSkipVehicleInfoView = false;
        String sSkipVehicleInfoView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");
        if (!sSkipVehicleInfoView.isEmpty() && sSkipVehicleInfoView.equals("Y")) {
            bSkipVehicleInfoView = true;
        }


        if (!bSkipVehicleInfoView) {
            Bundle argBundle = this.getArguments();

            HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
            // These two entries are added to the same map handed to the vehicles screen, which is
            // how that screen knows where to return and which mode to use.
            parametersMap.put("com.jalvator.Washlink.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingStripe");
            parametersMap.put("com.jalvator.Washlink.KEY_WASH_CLUB_VEHICLES", "Y");

            ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);
        }


    }



    /**
     * Shows a referral entry dialog. The dialog closes on Done before validation, so an empty or
     * rejected code needs the dialog reopened.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogPopupView = inflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogPopupView);


        TextView referralCodeTitle = (TextView) dialogPopupView.findViewById(R.id.referral_code_title);
        referralCodeTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));


        TextView referralCodeInstructions = (TextView) dialogPopupView.findViewById(R.id.referral_code_message);
        referralCodeInstructions.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));


        final EditText referralCodeInput = (EditText) dialogPopupView.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REFERRAL_CODE"));


        Button cancelButton = (Button) dialogPopupView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                alertDialog.dismiss();

            }
        });


        Button doneButton = (Button) dialogPopupView.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String sReferralCode = referralCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + sReferralCode + "]");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Hide the dialog box
                alertDialog.dismiss();


                // An empty entry never reaches the server. Any other trimmed text is checked
                // remotely, and referralCodeValue is set only if the server accepts it.
                if ( sReferralCode.isEmpty() ) {

                    displayMissingReferralCodeAlert();

                } else {

                    validateReferralCode(sReferralCode);

                }

            }
        });

        alertDialog.show();

    }



    /**
     * Explains why nothing was saved after an empty referral entry.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }



    /**
     * Shows either the server's error text or the generic network message under a localized title.
     */
    private void displayReferralCodeErrorAlert(String sErrorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + sErrorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ERROR"));
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }



    /**
     * Mirrors the referral dialog for coupons: it is dismissed before validation, empty input gets
     * an alert, and other input goes to validateCouponCode.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");

        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogPopupView = inflater.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogPopupView);


        TextView couponCodeTitle = (TextView) dialogPopupView.findViewById(R.id.coupon_code_title);
        couponCodeTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));


        TextView couponCodeInstructions = (TextView) dialogPopupView.findViewById(R.id.coupon_code_message);
        couponCodeInstructions.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));


        Button cancelButton = (Button) dialogPopupView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                alertDialog.dismiss();

            }
        });


        Button doneButton = (Button) dialogPopupView.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The input is looked up at click time from the inflated dialog view, so it holds
                // whatever the user typed at that moment.
                EditText couponCode = (EditText) dialogPopupView.findViewById(R.id.input_coupon_code);
                String sCouponCode = couponCode.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + sCouponCode + "]");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Hide the dialog box
                alertDialog.dismiss();


                // A manual entry runs while checkingCouponCodeAutoApply is normally false, so
                // server errors are shown to the user.
                if ( sCouponCode.isEmpty() ) {

                    displayMissingCouponCodeAlert();

                } else {

                    validateCouponCode(sCouponCode);

                }

            }
        });

        alertDialog.show();

    }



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
     * The title here is hard-coded, unlike the localized title in the referral error alert.
     */
    private void displayCouponCodeErrorAlert(String sErrorMessage) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + sErrorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }



    /**
     * Flips the card widget between shown and gone, then refreshes so the card row reflects any
     * card already typed into the widget.
     */
    private void toggleStripeCardInputContainer() {

        int iNewVisibility = View.VISIBLE;

        // Anything other than GONE, including INVISIBLE, counts as open and gets closed.
        if (stripeCardInputWidgetContainer.getVisibility() != View.GONE) {
            iNewVisibility = View.GONE;
        }

        stripeCardInputWidgetContainer.setVisibility(iNewVisibility);

        refreshView();
    }



    /**
     * Sets the label and colour of the widget's single control. A complete card reads Save Card in
     * dark red, and anything else reads Cancel in grey, because getCard() returns null until the
     * card is valid.
     */
    private void updateStripeCardInputCompleteButton() {

        Integer iTextColor;

        String sStripeCardInputCancelText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CANCEL");
        String sStripeCardInputDoneText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SAVE_CARD");

        String sButtonText = (stripeCardInputWidget.getCard() != null ? sStripeCardInputDoneText : sStripeCardInputCancelText);


        if (stripeCardInputWidget.getCard() != null) {
            iTextColor = Color.rgb(170, 0, 0);
        } else {
            iTextColor = Color.rgb(150, 150, 150);
        }


        stripeCardInputCompleteButton.setText( sButtonText );
        stripeCardInputCompleteButton.setTextColor( iTextColor );

    }



    /**
     * Used for every payment failure path: token errors, server-reported errors, parse failures
     * and network errors.
     */
    private void displayChargeProcessingError(String sErrorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + sErrorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }



    /**
     * Runs after the server confirms the subscription. It queues the order-detail save, the
     * vehicle-plan save and the referral call without waiting for them. It then tags the user in
     * OneSignal, records the flag locally and shows a confirmation that leads to the next screen.
     */
    @SuppressWarnings("deprecation")
    private void processSuccessfulPayment(final String sStripeSubscriptionId, final String sDisplayTagPickup) {
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + sStripeSubscriptionId + "], Display Tag Pickup [" + sDisplayTagPickup + "]");


        // Update the Register button text so that the user knows everything was successful
        String sPaymentSuccessfulText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PAYMENT_SUCCESSFUL");
        // Shown on the disabled button, so the user sees success while the confirmation dialog
        // appears.
        registerButton.setText(sPaymentSuccessfulText);


        // Generate a ten character random alpha-numeric string and use that as the order reference ID.
        String sOrderId = UUID.randomUUID().toString();
        // Removing the first hyphen makes the first twelve characters hex digits, eight then four.
        // The cut keeps ten of them. Example: "1b4e28ba-2fa1-..." becomes "1b4e28ba2fa1..." and
        // then "1B4E28BA2F".
        sOrderId = sOrderId.replaceFirst("-","");
        sOrderId = sOrderId.substring(0, 10).toUpperCase();

        Bundle argBundle = this.getArguments();

        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sStripeSubscriptionPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");

        // The order details and vehicle plan are saved with the same transaction id and tax values
        // used for the subscribe call.
        saveSubscriptionOrderDetails(sOrderId, sStripeSubscriptionPlanId, sStripeSubscriptionId);

        saveVehiclePlan(sStripeSubscriptionId);

        // The referral is reported only after payment succeeds, so a code entered for a failed
        // attempt is never processed.
        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }


        // Update OneSignal
        try {
            // Sets a OneSignal tag marking an active subscription. Building the JSON is the only
            // step that can throw here, and a failure is logged without stopping the flow.
            JSONObject onesignalJsonObj = new JSONObject();
            onesignalJsonObj.put("activeSubscription", "Y");

            OneSignal.sendTags(onesignalJsonObj);

        } catch (JSONException e) {
            String sErrorMessage = "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]";
            Log.e("ERROR", sErrorMessage);
        }

        // commit writes synchronously and returns only when done, so the flag is stored before the
        // confirmation dialog appears.
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.jalvator.Washlink.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        editor.commit();


        String sPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME");


        // Only "it" has a translated message. Any other code, including an empty one, gets the
        // English text.
        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        // Default English Message...
        String sMessage = "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + sPlanName + ". Your order ID is " + sOrderId + ".";

        if (sLanguageCode.equals("it")) {
            sMessage = "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " + sPlanName + " e ora attivo, l'ID del tuo ordine e " + sOrderId + ". Riceverai il ticket del servizio direttamente nella tua casella email.";
        }


        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage(sMessage);
        // The next screen is shown only after the user acknowledges, so the confirmation cannot be
        // skipped past.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNextView(sDisplayTagPickup);
            }
        });
        alertDialog.show();

    }



    /**
     * General-purpose alert with a caller-supplied title, used by the ZIP-code and
     * vehicle-verification paths.
     */
    private void displayError(String sErrorTitle, String sErrorMessage) {
        Log.i("INFO", "Display Error... Title [" + sErrorTitle + "], Message [" + sErrorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sErrorTitle);
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }



    /**
     * The choice comes from the subscribe response's displayTagPickup. Exactly "Y" goes to tag
     * pickup and any other value goes to the summary. The next screen receives a null parameters
     * map, so it starts without this flow's choices.
     */
    public void displayNextView(String sDisplayTagPickup) {
        Log.i("INFO", "Display Next View... Tag Pickup Flag [" + sDisplayTagPickup + "]");

        if (sDisplayTagPickup.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubTagPickup", "", false, null);
        } else {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        }

    }



    /**
     * GETs the referral check with the user's saved email. It sets referralCodeValue and refreshes
     * only on a non-error response. Server errors, malformed replies and network failures each
     * raise an alert.
     */
    private void validateReferralCode(final String sReferralCode) {
        Log.i("INFO", "Validate Referral Code [" + sReferralCode + "]");


        //--------- Construct URL ---------//
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences( "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        String sEmailAddress = pref.getString( "com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "" );

        // The email and code are URL-encoded because they are user-supplied. The app id is
        // appended as it stands.
        String sUrl = "https://api.service-host.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(sReferralCode);


        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    //--------- Check the Error Value ---------//
                    boolean bError = response.getBoolean("error");

                    // Example: {"error":true,"errorMessage":"..."} shows that message, while
                    // {"error":false} accepts the code.
                    if (bError) {
                        String sErrorMessage = response.getString("errorMessage");

                        displayReferralCodeErrorAlert(sErrorMessage);

                    } else {
                        referralCodeValue = sReferralCode;

                        refreshView();
                    }


                } catch (JSONException e) {
                    // getBoolean and getString throw when a key is missing or the wrong type, so a
                    // reply without "error" lands here.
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

        // Passing a null body makes Volley's JsonObjectRequest issue a GET. The overridden
        // getHeaders attaches the app's access token.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is turned off so each validation reaches the server instead of reusing a stored
        // answer.
        jsonRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");

    }



    /**
     * GETs the coupon check for member sign-up, including location, email and any RFID tag. A
     * valid code sets couponCodeValue and refreshes. Error alerts are suppressed for the silent
     * auto-apply check.
     */
    private void validateCouponCode(final String sCouponCode) {
        Log.i("INFO", "Validate Coupon Code [" + sCouponCode + "]");


        //--------- Construct URL ---------//
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences( "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        String sEmailAddress = pref.getString( "com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "" );

        String sLocationId = pref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        Bundle argBundle = this.getArguments();
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sRfidTagNumber = (String) parametersMap.get("com.jalvator.Washlink.KEY_RFID_TAG_NUMBER");
        // A missing tag becomes an empty string so the query parameter is still sent, just empty.
        if (sRfidTagNumber == null) { sRfidTagNumber = ""; }

        // The total is sent as 0.00 because the price is charged as a plan. source=MEMBER marks
        // this as a membership coupon.
        String sUrl = "https://api.service-host.example/ws/mobile/validatecouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(sCouponCode) + "&total=0.00&source=MEMBER&rfid=" + Uri.encode(sRfidTagNumber);


        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {
                    //--------- Check the Error Value ---------//
                    boolean bError = response.getBoolean("error");

                    if (bError) {

                        // When the response is to the auto-apply check, an invalid configured code
                        // fails silently and the coupon row stays on its prompt.
                        if (!checkingCouponCodeAutoApply) {

                            String sErrorMessage = response.getString("errorMessage");

                            displayCouponCodeErrorAlert(sErrorMessage);

                        } else {

                            // Ignore the error

                        }

                    } else {
                        couponCodeValue = sCouponCode;

                        refreshView();
                    }


                    // Cleared after any parsed response, so later manual entries show their errors
                    // again.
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

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");

    }




    /**
     * POSTs the subscription request. On success it hands the new subscription id and the
     * tag-pickup flag to processSuccessfulPayment. On any failure it shows the charge error and
     * refreshes, which re-enables registration if the screen state allows.
     */
    private void subscribeCustomer(final String sTokenId, final String sPlanId) {
        Log.i("INFO", "Subscribe Customer... Token ID [" + sTokenId + "], Subscription Plan ID [" + sPlanId + "]");


        //--------- Construct URL ---------//
        String sUrl = "https://api.service-host.example/ws/mobile/stripesubscribecustomer.php";


        //--------- Construct Post Parameters ---------//
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences( "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        String sEmailAddress = pref.getString( "com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "" );
        String sLocationId = pref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        // The ZIP saved by processBillingZipCode is read here. If no ZIP was ever accepted, the
        // default empty string is sent.
        String sBillingZipCode = pref.getString("com.jalvator.Washlink.KEY_BILLING_ZIP_CODE", "");

        Bundle argBundle = this.getArguments();
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sDiscountedByReferral = (String) parametersMap.get("com.jalvator.Washlink.KEY_DISCOUNTED_PLANS");


        Map jsonMap = new HashMap<>();
        jsonMap.put("appid", AppManager.getInstance().getAppId());
        jsonMap.put("email", sEmailAddress);
        // "source" carries either a fresh Stripe token id or an existing customer source id,
        // depending on the branch taken in processSubscription.
        jsonMap.put("source", sTokenId);
        jsonMap.put("planid", sPlanId);
        jsonMap.put("locationid", sLocationId);
        jsonMap.put("transactionid", sTransactionId);
        // The tax rate is whatever processBillingZipCode last stored, or an empty string for plans
        // without sales tax.
        jsonMap.put("salestaxrate", sSalesTaxRate);
        jsonMap.put("billingzipcode", sBillingZipCode);
        // Forwards the map's KEY_DISCOUNTED_PLANS entry as the discount field without reading it
        // here.
        jsonMap.put("discount", sDiscountedByReferral);




        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                        //--------- Check the Error Value ---------//
                        boolean bError = response.getBoolean("error");

                        if (bError) {
                            String sErrorMessage = response.getString("errorMessage");

                            displayChargeProcessingError(sErrorMessage);

                            // refreshView sets the register label and enabled state again, undoing
                            // the "processing" state set by processRegistration.
                            refreshView();

                        } else {

                            // Both keys are required. If either is missing, getString throws, and
                            // even a successful charge is reported through the catch branch as an
                            // error.
                            String sStripeSubscriptionId = response.getString("stripeSubscriptionId");
                            String sDisplayTagPickup = response.getString("displayTagPickup");


                            processSuccessfulPayment(sStripeSubscriptionId, sDisplayTagPickup);


                        }


                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();

                }
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure or timeout carries no response
                String sStatusCode = (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "");
                // When a raw error body exists, it is decoded for the log using the platform
                // default charset.
                String sRawData = (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "");

                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + sStatusCode + "], Raw Data [" + sRawData + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();

            }

        };

        // A non-null JSON body makes Volley send a POST, with the map serialized as the request
        // body.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(jsonMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        // A zero initial timeout and a retry count below zero mean Volley makes one attempt and
        // never resends it, so the charge request is not submitted twice by a retry.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + jsonMap.toString() + "]");

    }







    /**
     * Tells the server to apply the coupon to this transaction before subscribing.
     * sAlreadyProcessed is sent as the "processed" flag, and processRegistration passes "N".
     * Success, failure and network errors all continue to processSubscription.
     */
    private void processCouponCode(final String sCouponCode, final String sAlreadyProcessed) {
        Log.i("INFO", "Process Coupon Code [" + sCouponCode + "], Already Processed [" + sAlreadyProcessed + "]");

        //--------- Construct URL ---------//
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences( "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        String sLocationId = pref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String sEmailAddress = pref.getString( "com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "" );

        Bundle argBundle = this.getArguments();
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");


        // The plan id, transaction id and any known tax rate link the coupon use to the
        // subscription that follows in this attempt.
        String sUrl = "https://api.service-host.example/ws/mobile/processcouponcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&couponcode=" + Uri.encode(sCouponCode) + "&processed=" + sAlreadyProcessed + "&source=MEMBER&planid=" + Uri.encode(sPlanId) + "&transactionid=" + sTransactionId + "&salestaxrate=" + sSalesTaxRate;


        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");

                try {

                    //--------- Check the Error Value ---------//
                    boolean bError = response.getBoolean("error");


                    // Remembers success so a re-press after a later payment failure skips the
                    // coupon call. A reported error leaves it false, and the next attempt tries
                    // again.
                    couponCodeSuccessfullyProcessed = (!bError);

                    Log.i("INFO", "Process Coupon Code Complete... Error [" + bError + "]");


                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + e.getMessage() + "]");

                    // A malformed reply refreshes the screen, but the flow still goes on to
                    // subscribe right after.
                    refreshView();

                }

                // Subscribing always follows, so a coupon problem never blocks the payment.
                processSubscription();

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");

                // A network failure is only logged, and the payment proceeds.
                processSubscription();

            }

        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");

    }



    /**
     * Reports the accepted referral code after a successful payment. Both listeners only log, so
     * the outcome does not change what the user sees.
     */
    private void processReferralCode(final String sReferralCode) {
        Log.i("INFO", "Process Referral Code [" + sReferralCode + "]");


        //--------- Construct URL ---------//
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences( "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );

        String sLocationId = pref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String sEmailAddress = pref.getString( "com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "" );


        String sUrl = "https://api.service-host.example/ws/mobile/processreferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + Uri.encode(sEmailAddress) + "&referralcode=" + Uri.encode(sReferralCode);


        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");

            }

        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");

    }






    /**
     * POSTs the order record: order id, plan, subscription id, coupon, transaction id, tax figures
     * and ZIP. A successful reply asks the host activity to reload app content. A failure is only
     * logged.
     */
    private void saveSubscriptionOrderDetails(final String sOrderId, final String sStripeSubscriptionPlanId, final String sStripeSubscriptionId) {
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + sOrderId + "], Subscription Plan ID [" + sStripeSubscriptionPlanId + "]");


        //--------- Construct URL ---------//
        String sUrl = "https://api.service-host.example/ws/mobile/savesubscriptiondetails.php";


        //--------- Construct Post Parameters ---------//
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences( "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        String sEmailAddress = pref.getString( "com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "" );
        String sLocationId = pref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String sBillingZipCode = pref.getString("com.jalvator.Washlink.KEY_BILLING_ZIP_CODE", "");

        // An unused coupon is sent as an empty string instead of null.
        String sCouponCode = couponCodeValue;
        if (sCouponCode == null) {
            sCouponCode = "";
        }


        Map jsonMap = new HashMap<>();


        Bundle argBundle = this.getArguments();
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sDiscountedByReferral = (String) parametersMap.get("com.jalvator.Washlink.KEY_DISCOUNTED_PLANS");


        jsonMap.put("appid", AppManager.getInstance().getAppId());
        jsonMap.put("email", sEmailAddress);
        jsonMap.put("orderid", sOrderId);
        jsonMap.put("planid", sStripeSubscriptionPlanId);
        jsonMap.put("locationid", sLocationId);
        jsonMap.put("discount", sDiscountedByReferral);
        jsonMap.put("stripesubscriptionid", sStripeSubscriptionId);
        jsonMap.put("couponcode", sCouponCode);
        jsonMap.put("transactionid", sTransactionId);
        jsonMap.put("salestaxrate", sSalesTaxRate);
        jsonMap.put("salestaxamount", sSalesTaxAmount);
        jsonMap.put("billingzipcode", sBillingZipCode);



        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");


                ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");


            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");

            }

        };

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(jsonMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + jsonMap.toString() + "]");

    }






    /**
     * POSTs the link between the new subscription and the vehicle, along with plan, RFID tag and
     * vehicle details. The response and any error are only logged.
     */
    private void saveVehiclePlan(final String sStripeSubscriptionId) {
        Log.i("INFO", "Save Vehicle Plan");

        //--------- Construct Post Parameters ---------//
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences( "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        String sEmailAddress = pref.getString( "com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "" );
        String sLocationId = pref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        Map jsonMap = new HashMap<>();

        Bundle argBundle = this.getArguments();
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sStripeSubscriptionPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
        String sPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME");
        String sDiscountedByReferral = (String) parametersMap.get("com.jalvator.Washlink.KEY_DISCOUNTED_PLANS");

        String sVehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        // Missing vehicle or tag values become empty strings, which happens for example when the
        // vehicle step was skipped.
        if (sVehicleId == null) { sVehicleId = ""; }

        String sRfidTagNumber = (String) parametersMap.get("com.jalvator.Washlink.KEY_RFID_TAG_NUMBER");
        if (sRfidTagNumber == null) { sRfidTagNumber = ""; }




        jsonMap.put("appid", AppManager.getInstance().getAppId());
        jsonMap.put("locationid", sLocationId);
        jsonMap.put("email", sEmailAddress);
        jsonMap.put("planid", sStripeSubscriptionPlanId);
        jsonMap.put("planname", sPlanName);
        jsonMap.put("discount", sDiscountedByReferral);
        jsonMap.put("vehicleid", sVehicleId);
        jsonMap.put("stripesubscriptionid", sStripeSubscriptionId);
        // Sends a fixed "Y" under newversion with every vehicle-plan save.
        jsonMap.put("newversion", "Y");
        jsonMap.put("transactionid", sTransactionId);
        jsonMap.put("salestaxrate", sSalesTaxRate);
        jsonMap.put("salestaxamount", sSalesTaxAmount);
        jsonMap.put("rfid", sRfidTagNumber);
        // These vehicle fields are copied straight from the parameters map and may be absent. No
        // default is applied here, unlike vehicleid and rfid.
        jsonMap.put("make", parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_MAKE"));
        jsonMap.put("model", parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_MODEL"));
        jsonMap.put("color", parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_COLOR"));
        jsonMap.put("licenseplatenumber", parametersMap.get("com.jalvator.Washlink.KEY_LICENSE_PLATE_NUMBER"));



        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");


            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" + error.getMessage() + "]");

            }

        };

        String sUrl = "https://api.service-host.example/ws/mobile/savevehicleplan.php";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(jsonMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + jsonMap.toString() + "]");

    }





    /**
     * Sends the ZIP to the server for a sales-tax quote. On success it saves the ZIP, stores the
     * rate and amount in the fields, marks tax as done and refreshes. Every failure shows an error
     * dialog and leaves the register button disabled.
     */
    private void processBillingZipCode(final String sBillingZipCode, final String sPlanId, final String sOrderAmount) {
        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sPlanId + "], Order Amount [" + sOrderAmount + "]");


        //--------- Construct Post Parameters ---------//
        final SharedPreferences pref = AppManager.getInstance().getSharedPreferences( "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        String sLocationId = pref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String sEmailAddress = pref.getString( "com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "" );

        Map jsonMap = new HashMap<>();

        jsonMap.put("appid", AppManager.getInstance().getAppId());
        jsonMap.put("locationid", sLocationId);
        jsonMap.put("email", sEmailAddress);
        jsonMap.put("zipcode", sBillingZipCode);
        jsonMap.put("planid", sPlanId);
        // Both callers in this class pass an empty amount, so the server works from the plan id.
        jsonMap.put("amount", sOrderAmount);


        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {
                    //--------- Check the Error Value ---------//
                    boolean bError = response.getBoolean("error");

                    if (bError) {

                        String sErrorMessage = response.getString("errorMessage");

                        // A reported error does not store the ZIP or set
                        // salesTaxCalculationComplete. A later refresh either tries the saved ZIP
                        // again or reopens the dialog.
                        displayError("Error", sErrorMessage);

                    } else {

                        // All three keys must be present. Otherwise getString throws and the catch
                        // branch shows a generic error.
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        String sStripeSubscriptionPlanIdSalesTax = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");



                        // The ZIP is saved only after the server accepts it. refreshView and
                        // subscribeCustomer read this key later.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("com.jalvator.Washlink.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        editor.commit();


                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" + sSalesTaxRate + "], Sales Tax Plan ID [" + sStripeSubscriptionPlanIdSalesTax + "]");

                        // The locals share the fields' names, so the fields are written through
                        // the outer-class this. An unqualified assignment would only change the
                        // locals.
                        CarWashMemberClubAddBillingStripeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubAddBillingStripeFragment.this.sSalesTaxAmount = sSalesTaxAmount;


                        // Setting this before refreshView makes that refresh skip the tax request
                        // and enable the button if the other checks pass.
                        salesTaxCalculationComplete = true;

                        refreshView();


                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

                }
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" + error.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

            }

        };

        String sUrl = "https://api.service-host.example/ws/mobile/processbillingzipcode.php";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(jsonMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + jsonMap.toString() + "]");

    }






    /**
     * Checks with the server whether the chosen vehicle may take this plan. The register button is
     * disabled while the request is pending. On a reported error the vehicle is cleared from the
     * map, so the following refresh prompts for a new vehicle.
     */
    private void verifyWashClubVehiclePlan() {
        Log.i("INFO", "Verify Wash Club Vehicle Plan");

        // Only the enabled state is changed here. The later refreshView decides the final state
        // from the map.
        registerButton.setEnabled(false);


        //--------- Construct Post Parameters ---------//
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences( "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        String sLocationId = pref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String sEmailAddress = pref.getString( "com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "" );

        Bundle argBundle = this.getArguments();
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sVehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        String sPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");

        Map jsonMap = new HashMap<>();

        jsonMap.put("appid", AppManager.getInstance().getAppId());
        jsonMap.put("locationid", sLocationId);
        jsonMap.put("email", sEmailAddress);
        jsonMap.put("vehicleid", sVehicleId);
        jsonMap.put("planid", sPlanId);


        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Verify Wash Club Vehicle Plan) = [" + response.toString() + "]");

                try {
                    //--------- Check the Error Value ---------//
                    boolean bError = response.getBoolean("error");

                    if (bError) {

                        String sErrorMessage = response.getString("errorMessage");

                        displayError("Invalid Selection", sErrorMessage);

                        Bundle argBundle = getArguments();
                        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
                        // The vehicle id and description are blanked in the map taken from the
                        // arguments. refreshView reads those same keys, sees no vehicle and keeps
                        // the button disabled.
                        parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_ID", "");
                        parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_DESCRIPTION", "");

                    }

                    // Runs after both accepted and rejected answers, so the button state is
                    // rebuilt either way. Parse and network errors skip it, leaving the button as
                    // verification left it.
                    refreshView();

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Verify Wash Club Vehicle Plan)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

                }
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Verify Wash Club Vehicle Plan)... Error Message [" + error.getMessage() + "]");

                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");

            }

        };

        String sUrl = "https://api.service-host.example/ws/mobile/verifywashclubvehicleplan.php";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(jsonMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + jsonMap.toString() + "]");

    }




    /**
     * Inner receiver registered in onStart. When the Stripe customer fetch announces its result,
     * it refreshes the fragment so saved cards and tax checks use the new customer data.
     */
    public class CarWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment passed in at construction, so onReceive can call the fragment's
         * private refreshView.
         */
        private CarWashMemberClubAddBillingStripeFragment fragment = null;

        public CarWashMemberClubAddBillingStripeFragmentReceiver(CarWashMemberClubAddBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i("", "CarWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");


            // For intent specific tasks
            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                // Only the customer-received action triggers a refresh. It matches the single
                // action added to the IntentFilter in onStart.
                fragment.refreshView();
            }

        }
    }


}
