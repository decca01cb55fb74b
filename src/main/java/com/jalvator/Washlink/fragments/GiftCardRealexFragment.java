/*
 * Shows a screen for buying an electronic gift card: the user confirms a recipient email and picks
 * an amount from a row of buttons, then the choice is handed to a payment fragment. If the stored
 * login flag is false, onViewCreated sends the user to an account overview screen instead and
 * stops. Otherwise it sets a background image, with optional blur, from app content, wires the
 * listeners and calls refreshView. The fields verifiedRecipientEmail, selectedGiftAmount and
 * selectedBonusAmount hold all selection state. refreshView redraws every label, the amount
 * buttons and the payment button from that state, and each listener that changes the state calls
 * it again.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that collects a recipient email and a gift amount, and rebuilds its amount buttons
 * after every change in selection.
 */
public class GiftCardRealexFragment extends Fragment {

    FrameLayout frameLayout;
    HorizontalScrollView giftAmountButtonScrollview;
    LinearLayout giftAmountButtonContainer;
    TextView recipientEmail;
    ImageView selectRecipientButton;
    TextView paymentAmount;
    Button selectPaymentMethodButton;

    /**
     * Set on attach and cleared in onDetach. refreshView and the dialogs use it to build views, so
     * they need the fragment to be attached.
     */
    Context context;

    /**
     * Null until the user confirms an address with Yes in the confirmation dialog. While null, the
     * prompt is shown in yellow and the payment button stays disabled.
     */
    String verifiedRecipientEmail = null;
    /**
     * Amount part of the pressed button, such as "25.00". Null means nothing is selected yet.
     */
    String selectedGiftAmount = null;
    /**
     * Starts as "" rather than null because refreshView and the payment listener call isEmpty() on
     * it without a null check. An empty value means the chosen amount has no bonus.
     */
    String selectedBonusAmount = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside GiftCardRealexFragment onAttach(Context)...");

        // On platforms where onAttach(Context) also calls the Activity overload, both paths run
        // and store the same reference. Before onAttach(Context) existed, only the Activity
        // overload is called, so keeping both makes sure context is set.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside GiftCardRealexFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GiftCardRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside GiftCardRealexFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View fragmentView = inflater.inflate(R.layout.fragment_gift_card_realex, container, false);

        return fragmentView;

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside GiftCardRealexFragment onViewCreated...");

        try {

            //check if user is logged in
            boolean isLoggedIn = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                    .getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

            //get parameters passed to fragment
            final String fragmentId = getArguments().getString("FRAGMENT_ID");
            final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            //if user is not logged in then display login/signup screen
            if (!isLoggedIn) {

                // These parameters let the account screens show gift-card wording and hold this
                // fragment's id, title and back-button flag for a later return. The map takes only
                // strings, so the boolean is stored as "Y" or "N".
                HashMap<String, String> preLoginParameters = new HashMap<String, String>();
                preLoginParameters.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                preLoginParameters.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                preLoginParameters.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
                preLoginParameters.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your eGift Account");
                preLoginParameters.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to send\nelectronic gift cards\nat your convenience.");
                preLoginParameters.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                preLoginParameters.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your gift receipts.");
                preLoginParameters.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto send a gift card now.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, preLoginParameters);

                // Returning early skips all view setup, so no listeners are set and refreshView
                // never runs for a logged-out user.
                return;

            }

            // getJSONObject throws JSONException when "styles" is missing, and that ends the rest of
            // the view setup. A missing "viewBackgroundImageUrl" gives null, which Picasso ignores.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout. It only serves as Picasso's target, and
            // its drawable later becomes the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_gift_card_realex_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Read again inside the callback because this code runs after loading
                    // finishes, later than onViewCreated.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // The condition is true only when the flag is non-empty and not "Y". A missing
                    // or empty flag, or "Y", goes to the blur branch.
                    if (!viewBackgroundImageBlur.isEmpty() && (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y"))) {

                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }

                    else {

                        try {

                            // The bitmap is shrunk to a quarter size, blurred, then enlarged by 4.
                            // Blurring the smaller bitmap costs less, and the enlargement spreads
                            // the blur further. Example: 1200x800 becomes 300x200, then back to
                            // 1200x800. Truncation can shrink odd sizes, for example a width of
                            // 1203 becomes 300 and then 1200.
                            Bitmap previousBackgroundImageBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            int previousBackgroundImageWidth = previousBackgroundImageBitmap.getWidth();
                            int newBackgroundImageWidth = (int) (0.25 * previousBackgroundImageWidth); //scale bitmap down before blurring

                            int previousBackgroundImageHeight = previousBackgroundImageBitmap.getHeight();
                            int newBackgroundImageHeight = (int) (0.25 * previousBackgroundImageHeight); //scale bitmap down before blurring

                            // filter is false, so both scalings use nearest-neighbour sampling and
                            // leave the smoothing to the blur.
                            Bitmap backgroundImageBitmap = Bitmap.createScaledBitmap(previousBackgroundImageBitmap, newBackgroundImageWidth, newBackgroundImageHeight, false);
                            backgroundImageBitmap = AppManager.getInstance().blurImage(backgroundImageBitmap);

                            int blurredBackgroundImageWidth = backgroundImageBitmap.getWidth();
                            int newBlurredBackgroundImageWidth = (int) (4.0 * blurredBackgroundImageWidth); //get bitmap back to its original size

                            int blurredBackgroundImageHeight = backgroundImageBitmap.getHeight();
                            int newBlurredBackgroundImageHeight = (int) (4.0 * blurredBackgroundImageHeight); //get bitmap back to its original size

                            backgroundImageBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, newBlurredBackgroundImageWidth, newBlurredBackgroundImageHeight, false);

                            backgroundImage.setImageBitmap(backgroundImageBitmap);

                            //set frame layout background to background image
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                        catch (OutOfMemoryError e) {

                            // If memory runs out before setImageBitmap, the target still holds the
                            // unblurred downloaded image, and that becomes the background.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            //set frame layout background to background image
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    }

                }

                @Override
                public void onError() {

                    // On failure no background is set, so the layout keeps whatever background it
                    // was inflated with.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }

            });

            // optJSONObject and optString do not throw JSONException. A missing name gives an
            // empty label.
            String appName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

            TextView textAppName = (TextView)view.findViewById(R.id.text_gift_card_app_name);
            textAppName.setText(appName);

            giftAmountButtonScrollview = (HorizontalScrollView)view.findViewById(R.id.gift_amount_buttons_scrollview);
            giftAmountButtonContainer = (LinearLayout)view.findViewById(R.id.gift_amount_buttons_container);

            recipientEmail = (TextView)view.findViewById(R.id.text_gift_card_recipient);
            // Tapping the text and tapping the icon below both open the same recipient dialog.
            recipientEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    enterRecipientEmailButtonPressed();

                }

            });

            selectRecipientButton = (ImageView)view.findViewById(R.id.img_select_recipient);
            selectRecipientButton.setColorFilter(Color.WHITE);
            selectRecipientButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    enterRecipientEmailButtonPressed();

                }

            });

            paymentAmount = (TextView)view.findViewById(R.id.text_gift_card_realex_payment_amount);

            selectPaymentMethodButton = (Button)view.findViewById(R.id.button_gift_card_realex_select_payment_method);
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    // The "0" fallbacks keep every map value a string. The button is normally
                    // enabled only when an amount and an email are set, and refreshView controls
                    // that.
                    String giftAmountToPass = ((selectedGiftAmount != null) ? selectedGiftAmount : "0");
                    String bonusAmountToPass = ((!selectedBonusAmount.isEmpty()) ? selectedBonusAmount : "0");

                    HashMap<String, String> giftCardParameters = new HashMap<String, String>();
                    giftCardParameters.put("com.jalvator.Washlink.KEY_GIFT_CARD_RECIPIENT_EMAIL_ADDRESS", verifiedRecipientEmail);
                    giftCardParameters.put("com.jalvator.Washlink.KEY_GIFT_CARD_AMOUNT", giftAmountToPass);
                    giftCardParameters.put("com.jalvator.Washlink.KEY_GIFT_CARD_BONUS_AMOUNT", bonusAmountToPass);

                    ((TabsActivity)getActivity()).displayFragment(
                            "GiftCardRealexHostedPaymentPage",
                            "Payment Details",
                            true,
                            giftCardParameters
                    );

                }

            });

            // This must come after every field above is assigned, because refreshView uses the
            // text views, the scroll view, the container and the payment button.
            refreshView();

            // These use the context field, which is why the fragment must still be attached here.
            Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            RelativeLayout giftCardContainer = (RelativeLayout)view.findViewById(R.id.gift_card_container);
            RelativeLayout bottomContainer = (RelativeLayout)view.findViewById(R.id.gift_card_realex_bottom_container);

            TextView textCallToAction = (TextView)view.findViewById(R.id.text_gift_card_call_to_action);

            giftCardContainer.startAnimation(slideInTopFadeIn);
            textCallToAction.startAnimation(slideInLeftFadeIn);
            // One animation instance is shared by the call-to-action text and the scroll view, so
            // the two slide in together.
            giftAmountButtonScrollview.startAnimation(slideInLeftFadeIn);
            bottomContainer.startAnimation(slideInBottomFadeIn);

        }

        catch (JSONException e) {

            // On this path the listeners are never set and refreshView never runs, so the screen
            // stays as inflated, with no handlers.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

        }

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside GiftCardRealexFragment onStart...");

        super.onStart();

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside GiftCardRealexFragment onStop...");

        super.onStop();

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside GiftCardRealexFragment onDetach...");

        super.onDetach();

        // Cleared so a detached fragment does not keep the activity reachable. Any later
        // refreshView or dialog call would then have no context to use.
        this.context = null;

    }

    /**
     * Rebuilds the whole screen from the three selection fields. It sets the recipient text and
     * colour, recreates one button per configured amount, restores the scroll offset, and updates
     * the payment summary and button. It runs at startup and after each amount tap or confirmed
     * email, so a new state change needs one call here to be shown.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        String recipientEmailToDisplay = (verifiedRecipientEmail != null) ? verifiedRecipientEmail : "Enter gift recipient email";

        int recipientEmailColor = (verifiedRecipientEmail != null) ? Color.WHITE : Color.YELLOW;

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // The payment button is enabled only after both choices are made, so the payment listener
        // normally sees a non-null amount and email.
        boolean proceedToHostedPaymentPageButtonEnabled = ((verifiedRecipientEmail != null) && (selectedGiftAmount != null));

        // The two-argument getDrawable, which takes a theme, exists only from Lollipop on. Older
        // platforms use the one-argument form.
        Drawable proceedToHostedPaymentPageButtonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled)
                : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (proceedToHostedPaymentPageButtonEnabled) {

            proceedToHostedPaymentPageButtonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                    ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled)
                    : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

        }

        recipientEmail.setText(recipientEmailToDisplay);
        recipientEmail.setTextColor(recipientEmailColor);

        // removeAllViews below drops every button. The scroll offset is saved first so the row
        // does not jump back to the start after a tap.
        int previousHorizontalScrollViewPosition = giftAmountButtonScrollview.getScrollX();

        giftAmountButtonContainer.removeAllViews();

        int giftAmountButtonContainerPadding = AppManager.getInstance().getPixelValueFromDpValue(10);

        int giftAmountButtonContainerMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        //get gift card amounts
        JSONObject giftCardAppContent = AppManager.getInstance().appContent.optJSONObject("giftcard");
        // The value is a comma-separated list where each entry may carry a bonus after "+", such
        // as "10,25.00+5,50+10".
        String giftcardAmounts = giftCardAppContent.optString("giftCardAmounts");

        //collapse repeated commas before splitting
        giftcardAmounts = giftcardAmounts.replace(",,,",",");
        giftcardAmounts = giftcardAmounts.replace(",,",",");

        String [] giftCardAmountsArray = giftcardAmounts.split(",");

        for (String giftCardAmount : giftCardAmountsArray) {

            // The bonus is taken after the last "+" and the amount before the first. "25.00+5"
            // gives amount "25.00" and bonus "5". "25+" gives bonus "" because nothing follows the
            // "+". "10+2+3" gives amount "10" and bonus "3".
            String bonusAmount = ((giftCardAmount.lastIndexOf("+") >= 0) && (giftCardAmount.lastIndexOf("+") + 1 < giftCardAmount.length())) ? giftCardAmount.substring(giftCardAmount.lastIndexOf("+") + 1) : "";
            giftCardAmount = ((giftCardAmount.indexOf("+") >= 0) ? giftCardAmount.substring(0, giftCardAmount.indexOf("+")) : giftCardAmount);

            LinearLayout button = new LinearLayout(context);
            button.setOrientation(LinearLayout.VERTICAL);

            Drawable buttonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                    ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled)
                    : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);

            if (selectedGiftAmount != null) {

                // Buttons are matched to the selection by their amount string. If two entries have
                // the same amount, both show as selected.
                if (giftCardAmount.equals(selectedGiftAmount)) {

                    buttonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                            ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled)
                            : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);

                }

            }

            // Width is 300 raw pixels while margins and padding are converted from dp. On
            // different screen densities, the button widths and the spacing therefore scale
            // differently.
            LinearLayout.LayoutParams buttonLayoutParameters = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            buttonLayoutParameters.setMargins(giftAmountButtonContainerMargin, 0, giftAmountButtonContainerMargin, 0);

            button.setLayoutParams(buttonLayoutParameters);
            button.setBackground(buttonBackground);
            button.setPadding(giftAmountButtonContainerPadding, giftAmountButtonContainerPadding, giftAmountButtonContainerPadding, giftAmountButtonContainerPadding);
            button.setClickable(true);
            button.setGravity(Gravity.CENTER);

            // These final copies are captured by the listener, so each button remembers its own
            // amount and bonus.
            final String giftCardAmountToUse = giftCardAmount;
            final String bonusAmountToUse = bonusAmount;

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Gift Amount [" + giftCardAmountToUse + "], Bonus Amount [" + bonusAmountToUse + "]");

                    // Only the fields change here. refreshView then rebuilds every button, so the
                    // highlight moves to this one.
                    selectedGiftAmount = giftCardAmountToUse;
                    selectedBonusAmount = bonusAmountToUse;

                    refreshView();

                }

            });

            TextView buttonText = new TextView(context);
            // ".00" is removed only for display, so "25.00" shows as "$25" with a "$" symbol. The
            // stored selection keeps the full string.
            buttonText.setText((currencySymbol + giftCardAmount.replace(".00","")));
            buttonText.setPadding(0, 0, 0, 0);
            buttonText.setAllCaps(false);
            buttonText.setGravity(Gravity.CENTER);
            buttonText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            buttonText.setTextSize(18);
            buttonText.setTextColor(Color.WHITE);
            buttonText.setBackgroundColor(Color.TRANSPARENT);
            buttonText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            ));

            button.addView(buttonText);

            // A second, smaller line is added only when the entry had a bonus. For "25+5" it reads
            // "+ $5 FREE".
            if (!bonusAmount.isEmpty()) {

                TextView bonusText = new TextView(context);
                bonusText.setText("+ " + currencySymbol + bonusAmount + " FREE");
                bonusText.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusText.setAllCaps(false);
                bonusText.setGravity(Gravity.CENTER);
                bonusText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusText.setTextSize(11);
                bonusText.setTextColor(Color.WHITE);
                bonusText.setBackgroundColor(Color.TRANSPARENT);
                bonusText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                ));

                button.addView(bonusText);

            }

            giftAmountButtonContainer.addView(button);

        }

        // Puts back the offset saved before the rebuild.
        giftAmountButtonScrollview.setScrollX(previousHorizontalScrollViewPosition);

        int paymentAmountColor = (selectedGiftAmount != null) ? Color.WHITE : Color.YELLOW;

        // Example: amount "25.00", bonus "5" and symbol "$" give "$25 (+ $5 FREE for You!)".
        // Without a bonus it is just "$25". With no amount chosen, a yellow prompt is shown.
        String paymentAmountToDisplay = (selectedGiftAmount != null)
                ? ((selectedBonusAmount.isEmpty()) ? (currencySymbol + selectedGiftAmount.replace(".00","")) : (currencySymbol + selectedGiftAmount.replace(".00","") + " (+ " + currencySymbol + selectedBonusAmount + " FREE for You!)"))
                : "Select gift amount above";

        paymentAmount.setText(paymentAmountToDisplay);
        paymentAmount.setTextColor(paymentAmountColor);

        selectPaymentMethodButton.setEnabled(proceedToHostedPaymentPageButtonEnabled);
        selectPaymentMethodButton.setBackground(proceedToHostedPaymentPageButtonBackground);

    }

    /**
     * Opens an input dialog filled with the current confirmed email. Done validates the trimmed
     * input and then asks for confirmation in a second dialog. Only Yes closes both dialogs,
     * stores the address and redraws. Cancel, No or invalid input leave verifiedRecipientEmail
     * unchanged.
     */
    private void enterRecipientEmailButtonPressed() {

        Log.i("INFO", "Enter Recipient Email Button Pressed");

        // getView() is non-null only while the fragment's view exists. This method is only reached
        // from listeners on that view.
        getView().playSoundEffect(AudioManager.FX_KEY_CLICK);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // A null parent is passed because the AlertDialog hosts the inflated view through setView.
        View view = layoutInflater.inflate(R.layout.dialog_gift_card_recipient, null);
        alertDialog.setView(view);

        final EditText recipientEmailInput = (EditText)view.findViewById(R.id.input_gift_card_recipient_email);

        if(verifiedRecipientEmail != null){
            recipientEmailInput.setText(verifiedRecipientEmail);
        }

        Button cancelButton = (Button)view.findViewById(R.id.button_gift_card_recipient_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                alertDialog.dismiss();

            }

        });

        Button doneButton = (Button)view.findViewById(R.id.button_gift_card_recipient_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Trimming stops leading or trailing spaces from failing validation or being
                // stored.
                final String sRecipientEmail = recipientEmailInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Recipient Email [" + sRecipientEmail + "]");

                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                // Invalid input shows an alert on top of the input dialog, which stays open so the
                // user can correct the text.
                if((sRecipientEmail.isEmpty() || !((BaseActivity)getActivity()).isValidEmail(sRecipientEmail))){

                    displayInvalidRecipientEmailAlert();

                }

                else{

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final AlertDialog confirmationDialog = builder.create();

                    confirmationDialog.setTitle("Is This Email Correct?");
                    confirmationDialog.setMessage("Please confirm that\n\n\"" + sRecipientEmail + "\"\n\nis the correct email address of the recipient for this eGift card, since they will receive their eGift card at this address.");

                    confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // No closes only the confirmation, so the input dialog stays open with
                            // the typed text.
                            dialog.dismiss();

                        }
                    });

                    confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // Both dialogs are dismissed before the field is set and the screen
                            // redrawn, so the new address appears once the dialogs close.
                            dialog.dismiss();

                            alertDialog.dismiss();

                            verifiedRecipientEmail = sRecipientEmail;

                            refreshView();

                        }
                    });

                    confirmationDialog.show();

                }

            }

        });

        alertDialog.show();

    }

    /**
     * Shows a one-button alert that only dismisses itself and changes no state.
     */
    private void displayInvalidRecipientEmailAlert() {

        Log.i("INFO", "Display Invalid Recipient Email Alert");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid email address for the app gift card recipient in order to save it.");

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });

        alertDialog.show();

    }

}
