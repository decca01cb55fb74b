/*
 * Shows the checkout screen: the cart list, the pickup location, the order total with any account
 * balance applied, and a pay button. refreshView rebuilds the list from the shared cart in
 * AppManager and recomputes the charge and balance fields that the pay, payment-hand-off and
 * save-order paths read later. Paying either passes the amounts to the "Payment Details" screen
 * when a card charge is left, or, when the balance covers everything, saves the order over Volley,
 * updates the balance, reports any referral code and clears the cart. Referral codes are checked
 * against a web service and kept only when the response reports no error.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.ShoppingCartItem;
import com.jalvator.Washlink.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the checkout step. Its dialogs are built from the context stored on attach, and its
 * views are looked up once in onViewCreated and reused by refreshView.
 */
public class CheckoutRealexFragment extends Fragment {

    FrameLayout frameLayout;
    Context context;
    ImageView enterReferralCodeButton;
    ListView listView;
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;
    TextView totalAmount, pickupLocationText, informationMessage, referralCode;
    Button payButton;
    /**
     * Amounts in dollars, all written by refreshView: cart total, remaining card charge, balance
     * before the order, and balance after the order is paid. The pay handler,
     * executeCreditCardPayment, saveOrderDetails and processSuccessfulPayment read them as last
     * computed.
     */
    double shoppingCartTotalAmountDollars, creditCardChargeAmountDollars, accountBalanceDollars, accountBalanceDollarsUpdated;
    /**
     * Referral code accepted by the validation service; it stays null until a successful
     * validation response arrives.
     */
    String referralCodeValue = null;

    /**
     * Newer platform versions call this overload. The framework's onAttach(Context), reached
     * through super, also calls the Activity overload below, so both may run; each only stores the
     * same host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CheckoutRealexFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this overload, so the context is stored here as well.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CheckoutRealexFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * Single place that records the host context used by every AlertDialog.Builder in this class.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CheckoutRealexFragment onCreate...");
    }

    /**
     * The layout is inflated with attachToRoot false because the framework adds the returned view
     * to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutRealexFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_checkout_realex, container, false);
    }

    /**
     * Wires every control, starts the background image load and fills the screen with refreshView.
     * A JSONException from the missing "styles" object is caught at the end and skips all later
     * wiring, including refreshView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutRealexFragment onViewCreated...");

        try {
            // Set background image
            JSONObject contentStyles = AppManager.getInstance().appContent.getJSONObject("styles");
            // optString with a null fallback yields null when the key is absent, and that value is
            // handed straight to Picasso.
            final String backgroundImageUrl = contentStyles.optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it only serves as Picasso's target so
            // the loaded drawable can be copied onto the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_checkout_realex_container);

            // The callback runs after Picasso has placed the image in backgroundImage, so
            // getDrawable() below returns the downloaded image.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // optString without a fallback returns an empty string when the key is
                    // missing, so the value here is never null.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur the background image unless blur is set to something other than "Y"
                    if (!viewBackgroundImageBlur.isEmpty() && (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y"))) {
                        // Reached only when the blur flag is non-empty and not "Y"; an empty flag
                        // or "Y" takes the blur branch, so blurring is the default.
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } else {
                        try {
                            // The cast holds for the bitmap drawable Picasso sets on an ImageView;
                            // the OutOfMemoryError handler below catches only memory failures, not
                            // a ClassCastException.
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            int bitmapWidth = bitmap.getWidth();
                            final double SMALL_IMAGE_MULTIPLIER = 0.25;
                            final double LARGE_IMAGE_MULTIPLIER = 1 / SMALL_IMAGE_MULTIPLIER;
                            // Example: a 1200 x 800 bitmap shrinks to 300 x 200 for the blur and
                            // is scaled back by 4 to 1200 x 800. Truncation can lose a few pixels,
                            // so 1201 wide becomes 300 and then 1200.
                            int smallWidth = (int) (bitmapWidth * SMALL_IMAGE_MULTIPLIER);

                            int bitmapHeight = bitmap.getHeight();
                            int smallHeight = (int) (bitmapHeight * SMALL_IMAGE_MULTIPLIER);

                            Bitmap smallImage = Bitmap.createScaledBitmap(bitmap, smallWidth, smallHeight, false); // let's shrink the bitmap a bit (for faster blurring computation)
                            Bitmap blurredSmallImage = AppManager.getInstance().blurImage(smallImage); // now blur the shrunk image

                            // Now scale blurred image up to fill screen
                            int largeWidth = (int) (blurredSmallImage.getWidth() * LARGE_IMAGE_MULTIPLIER);
                            int largeHeight = (int) (blurredSmallImage.getHeight() * LARGE_IMAGE_MULTIPLIER);
                            // The final scale uses the blurred bitmap's own size times 4, so it
                            // follows whatever size blurImage returns.
                            final Bitmap largeBlurredImage = Bitmap.createScaledBitmap(blurredSmallImage, largeWidth, largeHeight, false); // now let's resize the blurry image to fill screen

                            // Finally, set image content
                            backgroundImage.setImageBitmap(largeBlurredImage);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError exception) {
                            // On running out of memory the container still gets a background:
                            // whatever drawable the ImageView holds at that point, normally the
                            // unblurred download.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    // On a failed load the container keeps its layout-defined background; nothing
                    // else is changed.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            TextView topToolbarTitle;
            topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_checkout_title);
            // getArguments() must be non-null here and below; the caller supplies MENU_ITEM_TITLE,
            // INCLUDE_BACK_BUTTON and BUNDLE_PARAMETERS_MAP.
            topToolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Back button
            @SuppressWarnings("unchecked") final HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // The bundle map read just above is passed back unchanged, so the previous screen gets
            // the same parameters it handed forward.
            ImageView backButton = (ImageView) view.findViewById(R.id.img_checkout_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // If pickup time selection has been disabled, go back to Shopping Cart view instead of Pickup Time
                    String disablePickupTimeSelection = AppManager.getInstance().appContent.optJSONObject("styles").optString("pickupTimeDisabled");
                    // Only the exact string "Y" disables pickup time; any other value, including
                    // empty, returns to the pickup time screen.
                    boolean pickupTimeSelectionDisabled = disablePickupTimeSelection != null && "Y".equals(disablePickupTimeSelection);
                    if (pickupTimeSelectionDisabled) {
                        ((TabsActivity) getActivity()).displayFragment("ShoppingCart", "My Basket", true, bundleParametersMap);
                    } else {
                        ((TabsActivity) getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                    }
                }
            });
            // The arrow is hidden rather than removed, so its click listener stays registered but
            // cannot be reached.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // Pickup Location button:
            RelativeLayout pickupLocationButton = (RelativeLayout) view.findViewById(R.id.button_pickup_location);
            pickupLocationText = (TextView) view.findViewById(R.id.text_pickup_location);

            // Both values are copied into finals so the click listener can put them in the map for
            // the location screen.
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            pickupLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Save current fragment ID and details so it can be returned to when user presses Back button in ConfirmLocationFragment
                    HashMap<String, Object> bundleParametersMap = new HashMap<>();
                    // These three keys tell the location screen which fragment, title and
                    // back-button setting to restore; the flag is stored as "Y" or "N", not as a
                    // boolean.
                    bundleParametersMap.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "CheckoutRealex");
                    bundleParametersMap.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    bundleParametersMap.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

                    ((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, bundleParametersMap);
                }
            });

            // Information message
            informationMessage = (TextView) view.findViewById(R.id.text_checkout_information_message);

            // Referral code
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            // Tapping the code text and tapping the edit icon both open the same entry dialog.
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            // Enter referral code button
            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            // Tints the icon white regardless of the drawable's own colors.
            enterReferralCodeButton.setColorFilter(Color.WHITE); // make button icon white
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            // List view
            listView = (ListView) view.findViewById(R.id.listview_shopping_cart_items);

            // Total amount label
            totalAmount = (TextView) view.findViewById(R.id.text_checkout_total_amount);

            // Pay button
            payButton = (Button) view.findViewById(R.id.button_pay);
            // Chooses between the card payment path and the balance-only path from the amounts
            // refreshView last stored, so the pay action always reflects the most recent refresh.
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed PAY");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Fetched once and reused in both message branches below.
                    final String currencySymbol = AppManager.getInstance().getCurrencySymbol();

                    // If credit card charge amount is > 0, then proceed to payment portal page; otherwise, skip step
                    if (creditCardChargeAmountDollars > 0) {
                        // But first, if current account balance is different than amount available for application balance, then display alert to user and don't proceed yet
                        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
                            // Example: balance 10.00, updated balance 0.50, charge 2.00 gives
                            // amountUsed 9.50 and the message "apply 9.50 ... remaining payment
                            // amount is 2.00 ... new account balance is 0.50".
                            double amountUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                            String message = "We were able to apply "
                                    + currencySymbol
                                    + String.format(Locale.US, "%.2f", amountUsed)
                                    + " from your account balance to this order. The remaining payment amount is "
                                    + currencySymbol
                                    + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars)
                                    + " and your new account balance is "
                                    + currencySymbol
                                    + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated)
                                    + ".";

                            // The hand-off to the payment screen waits for OK, so the user sees
                            // how much of the balance was applied before entering card details.
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONGRATULATIONS"));
                            alertDialog.setMessage(message);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Called after dismiss so the dialog is closed before the
                                    // fragment is replaced.
                                    executeCreditCardPayment();
                                }
                            });
                            alertDialog.show();
                        } else {
                            // When no balance was applied (updated equals original, for example a
                            // zero balance), there is nothing to explain and payment starts at
                            // once.
                            executeCreditCardPayment();
                        }
                    } else {
                        // Reached when the charge is 0, meaning refreshView found the balance at
                        // least as large as the cart total. The pay button is disabled for an
                        // empty cart, so the cart holds items here.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONGRATULATIONS"));
                        String message = "Your account balance of "
                                + currencySymbol
                                + String.format(Locale.US, "%.2f", accountBalanceDollars)
                                + " was enough to fully cover this "
                                + currencySymbol
                                + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars)
                                + " order, so no additional payment is needed. Your new account balance is "
                                + currencySymbol
                                + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated)
                                + ".";
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Saving, balance update and cart clearing happen only after OK,
                                // not when the button is pressed.
                                processSuccessfulPayment();
                            }
                        });
                        alertDialog.show();
                    }
                }
            });

            // Runs last so every view field it touches has already been looked up above.
            refreshView();
        } catch (JSONException e) {
            // Logged only; the screen is left partly wired, without list contents or totals.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CheckoutRealexFragment onStart...");

        super.onStart();
    }

    public void onStop() {
        Log.i("INFO", "Inside CheckoutRealexFragment onStop...");

        super.onStop();
    }

    /**
     * Drops the stored host after detaching. Every dialog in this class is built from context, so
     * dialogs need the fragment attached.
     */
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutRealexFragment onDetach...");

        super.onDetach();

        context = null;
    }

    /**
     * Recomputes everything shown on the screen from AppManager state: the empty-cart message,
     * location text, list, totals and pay button. It also rewrites the four amount fields that the
     * pay paths read. It is called after setup, after a cart change from a row button, after
     * referral validation and after a balance-only purchase.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Display information message if cart is empty
        boolean showMessage = AppManager.getInstance().shoppingCartItems.isEmpty();
        informationMessage.setVisibility(showMessage ? View.VISIBLE : View.GONE);

        // Pickup Location button:
        String favoriteLocationName = AppManager.getInstance().getFavoriteLocationName();
        // An empty favorite location name is shown as a "[...]" placeholder so the button never
        // shows blank text.
        if (favoriteLocationName.equals("")) {
            favoriteLocationName = "[...]";
        }
        pickupLocationText.setText(favoriteLocationName);

        // List view
        int firstVisiblePosition = listView.getFirstVisiblePosition(); // save current list view scroll location
        // Pixel offset of the first visible row from the list's top padding; 0 when the list has
        // no children yet.
        int topPosition;
        // getChildAt(0) is the first visible row, not the first data item, matching
        // firstVisiblePosition.
        View view = listView.getChildAt(0);
        topPosition = (view == null) ? 0 : (view.getTop() - listView.getPaddingTop());
        // A fresh adapter is built over AppManager's live cart list, so rows read and change that
        // same list.
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);
        shoppingCartItemArrayAdapter.notifyDataSetChanged();
        // Setting a new adapter resets scrolling, so the saved row and offset are restored here to
        // keep the user's place after a quantity change.
        listView.setSelectionFromTop(firstVisiblePosition, topPosition); // restore list view scroll location after adding more list items to cart

        // Total amount, in dollars
        JSONObject balanceJsonObject = AppManager.getInstance().appContent.optJSONObject("balance");
        // optJSONObject returns null when "balance" is absent, and the next line calls a method on
        // the result. A missing balanceAmount yields an empty string, which the following line
        // treats as zero.
        String accountBalanceAmount = balanceJsonObject.optString("balanceAmount");
        accountBalanceDollars = accountBalanceAmount.isEmpty() ? 0 : Double.valueOf(accountBalanceAmount);
        // The total is summed in whole cents so per-item floating error does not pile up across
        // items.
        int shoppingCartTotalAmountCents = 0;
        for (ShoppingCartItem item : AppManager.getInstance().shoppingCartItems) {
            // Each line is the base price plus every option price, times quantity; prices are
            // parsed from strings, so a non-numeric price throws NumberFormatException.
            double itemTotalAmountDollars = Double.parseDouble(item.getPrice());
            for (ShoppingCartItemOptionValue optionValue : item.getOptionValues()) {
                itemTotalAmountDollars += Double.parseDouble(optionValue.getPrice());
            }
            itemTotalAmountDollars *= item.getItemQuantity();
            // Example: base 4.50 plus option 1.25 with quantity 2 is 11.50, rounded to 1150 cents;
            // Math.round absorbs values like 11.4999999.
            int itemTotalAmountCents = (int) Math.round(itemTotalAmountDollars * 100);
            shoppingCartTotalAmountCents += itemTotalAmountCents;
        }
        // Dividing by 100.0 keeps the fraction; 1150 cents becomes 11.50.
        shoppingCartTotalAmountDollars = shoppingCartTotalAmountCents / 100.0;
        double minimumChargeAmountDollars = AppManager.getInstance().getMinimumChargeAmount();
        // Gross charge before the minimum rule. Example: total 11.50 and balance 5.00 give 6.50;
        // balance 10.00 gives 1.50; balance 20.00 gives -8.50.
        creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
        // With a minimum of 2.00, a charge of 6.50 is at or above it, so the card pays 6.50 and
        // the whole balance is spent (updated balance 0).
        if (creditCardChargeAmountDollars >= minimumChargeAmountDollars) {
            creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars; // order amount is above minimum charge amount, so no issue
            accountBalanceDollarsUpdated = 0;
        } else if (creditCardChargeAmountDollars < minimumChargeAmountDollars && creditCardChargeAmountDollars > 0) {
            // Example with minimum 2.00: a gross 1.50 is raised to 2.00 and the balance covers
            // only 11.50 - 2.00 = 9.50, leaving 10.00 - 9.50 = 0.50.
            creditCardChargeAmountDollars = minimumChargeAmountDollars;
            accountBalanceDollarsUpdated = accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumChargeAmountDollars);
        } else {
            // Zero or negative gross charge: no card payment, and the balance pays the full total.
            // Example: 20.00 - 11.50 leaves 8.50. An empty cart lands here when the balance is
            // positive.
            creditCardChargeAmountDollars = 0;
            accountBalanceDollarsUpdated = accountBalanceDollars - shoppingCartTotalAmountDollars;
        }
        // The label mentions the balance only when some of it is used. Example: 11.50 total with
        // 9.50 taken shows "11.50 (Use 9.50 Balance)" after the currency symbol.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            double amountUsedFromBalance = accountBalanceDollars - accountBalanceDollarsUpdated;
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", amountUsedFromBalance) + " Balance)");
        } else {
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        }
        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        // Pay button
        String payButtonText = !AppManager.getInstance().shoppingCartItems.isEmpty() && creditCardChargeAmountDollars == 0 ? AppManager.getLocalizedString("com.jalvator.Washlink.STRING_BUY_USING_BALANCE") : "Select Payment Method";
        // The button is enabled exactly when the cart has items; its label switches to the
        // buy-with-balance text only when items exist and no card charge remains.
        boolean payButtonEnabled = !AppManager.getInstance().shoppingCartItems.isEmpty();
        // Before Lollipop only the theme-less getDrawable exists; from Lollipop on the overload
        // taking a theme (null here) is used. The disabled background is the default and is
        // swapped below when enabled.
        Drawable payButtonBg = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        if (payButtonEnabled) {
            payButtonBg = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
        }
        payButton.setText(payButtonText);
        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(payButtonBg);
    }

    /**
     * Opens the referral code dialog. Done with blank input shows the missing-code alert;
     * otherwise the trimmed code goes to validateReferralCode, and the dialog closes before either
     * result.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with a null root because AlertDialog.setView supplies the parent; layout params
        // from the XML root are therefore not applied.
        final View dialogView = layoutInflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });
        Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) dialogView.findViewById(R.id.input_referral_code);
                // Surrounding spaces are trimmed, so input made only of spaces counts as empty.
                final String referralCode = editText.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();

                if (referralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {
                    validateReferralCode(referralCode);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Hands the current amounts to the "Payment Details" screen. Each amount goes in as a
     * two-decimal US-format string, and the referral code goes in as an empty string when none was
     * validated, so the next screen never sees null under that key.
     */
    private void executeCreditCardPayment() {
        Log.i("INFO", "Execute Credit Card Payment");

        // Adds keys into the map object returned from the arguments bundle, then passes that same
        // map on to the next screen.
        @SuppressWarnings("unchecked") HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        bundleParametersMap.put("com.jalvator.Washlink.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        bundleParametersMap.put("com.jalvator.Washlink.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        bundleParametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_BALANCE_DOLLARS", String.format(Locale.US, "%.2f", accountBalanceDollars));
        bundleParametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED", String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        bundleParametersMap.put("com.jalvator.Washlink.KEY_REFERRAL_CODE_VALUE", referralCodeValue == null ? "" : referralCodeValue);

        ((TabsActivity) getActivity()).displayFragment("CheckoutRealexHostedPaymentPage", "Payment Details", true, bundleParametersMap);
    }

    /**
     * Completes a purchase paid fully from the balance. It builds a reference ID and description,
     * starts the save request, updates the balance, reports the referral code, refreshes app
     * content, then clears the cart and refreshes the screen. Only the request's callbacks show
     * the outcome dialog.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        AppManager.getInstance().getCurrencySymbol();

        // Generate order reference ID from a random UUID
        final int ORDER_REFERENCE_ID_LENGTH = 10;
        // Takes the first 10 hex digits of a random UUID with dashes removed and uppercases them,
        // giving a 10-character reference made of 0-9 and A-F.
        final String orderReferenceId = UUID.randomUUID().toString().replace("-", "").substring(0, ORDER_REFERENCE_ID_LENGTH).toUpperCase();

        // Generate description of order before shopping cart gets cleared
        ArrayList<String> orderDescriptionParts = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            String productName = shoppingCartItem.getTitle();
            ArrayList<String> itemOptionsStringList = new ArrayList<>();
            for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                itemOptionsStringList.add(optionValue.getTitle());
            }
            String itemOptionsString = itemOptionsStringList.isEmpty() ? "" : " (" + TextUtils.join(", ", itemOptionsStringList) + ")";
            String itemNameAndOptions = productName + itemOptionsString;
            orderDescriptionParts.add(shoppingCartItem.getItemQuantity() + " x " + itemNameAndOptions);
        }
        // Example: "2 x Shirt (Starch, Folded), 1 x Towel". Each "&" in the joined text becomes
        // "and".
        final String orderDescription = TextUtils.join(", ", orderDescriptionParts).replace("&", "and");

        // Save order details to backend
        final int itemCount = AppManager.getInstance().shoppingCartItems.size();
        // saveOrderDetails reads the cart synchronously while building its request, before the
        // cart is cleared at the end of this method. The item count is the number of cart entries,
        // not the sum of quantities.
        saveOrderDetails(orderReferenceId, itemCount, orderDescription);

        // Update account balance if necessary
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            ((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        // Process referral code purchase if needed
        if (referralCodeValue != null) {
            // Sent only when a code was validated on this screen; its outcome is only logged and
            // does not affect the purchase.
            processReferralCodePurchase(referralCodeValue);
        }

        // Refresh app content (loyalty points balance)
        ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Clear shopping cart
        AppManager.getInstance().shoppingCartItems.clear();

        // Refresh view
        refreshView();
    }

    /**
     * Shown on a successful save response; OK opens the "Menu" screen with no bundle and no back
     * button.
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        String alertMessage = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".";
        alertDialog.setMessage(alertMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                ((TabsActivity) getActivity()).displayFragment("Menu", "Menu", false, null);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the given message with a single OK button and leaves the screen as it is; the cart was
     * already cleared before the save response arrived.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Same single-OK layout as the charge error dialog; referralCodeValue is left unchanged, so an
     * earlier accepted code stays.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when Done is pressed with no code entered; nothing is sent.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Posts the order to the backend as a JSON body and reports the outcome with a dialog. The
     * body holds the app ID, the stored email and location, the amounts as two-decimal strings,
     * the item count, the description, the optional pickup time, and the items as a JSON array
     * string. Coupon and light show IDs are always sent empty.
     */
    private void saveOrderDetails(final String orderReferenceId, int itemCount, final String orderDescription) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        // Email and location fall back to empty strings when not stored, so both keys are always
        // present in the request.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("orderid", orderReferenceId);
        params.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        params.put("orderamount", String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));
        params.put("itemcount", String.valueOf(itemCount));
        params.put("description", orderDescription);
        params.put("locationid", locationId);
        params.put("couponcode", "");
        params.put("lightshowid", "");

        // Requested pickup time, if any
        @SuppressWarnings("unchecked") HashMap<String, Object> bundleParametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The pickup time is sent as an empty string when the previous screen did not put one in
        // the bundle map.
        String requestedPickupTimeUtc = "";
        if (bundleParametersMap.get("com.jalvator.Washlink.KEY_REQUESTED_PICKUP_TIME_UTC") != null) {
            requestedPickupTimeUtc = (String) bundleParametersMap.get("com.jalvator.Washlink.KEY_REQUESTED_PICKUP_TIME_UTC");
        }
        params.put("pickuptimeutc", requestedPickupTimeUtc);

        // Built from the cart as it is now, which is why the caller must call this before clearing
        // the cart.
        JSONArray orderItemsJsonArray = new JSONArray();
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            Map<String, String> orderItemMap = new HashMap<>();
            orderItemMap.put("itemimageurl", shoppingCartItem.getImageUrl());
            orderItemMap.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));
            orderItemMap.put("itemtitle", shoppingCartItem.getTitle());
            orderItemMap.put("itemcomments", shoppingCartItem.getComments());

            ArrayList<String> itemOptionsStringList = new ArrayList<>();
            for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                itemOptionsStringList.add(optionValue.getTitle());
            }
            orderItemMap.put("itemoptions", TextUtils.join(", ", itemOptionsStringList));
            // Each item's options are sent as one comma-joined string of titles, without prices.
            JSONObject jsonObject = new JSONObject(orderItemMap);
            orderItemsJsonArray.put(jsonObject);
        }
        // The array is serialized to a string, so the server receives orderitems as a JSON string
        // value, not a nested array.
        params.put("orderitems", orderItemsJsonArray.toString());

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");

                try {
                    // getBoolean throws when "error" is absent or not boolean, which sends control
                    // to the catch block and its generic message.
                    boolean noErrorOccurred = !response.getBoolean("error");

                    if (noErrorOccurred) {
                        displayOrderCompleteAlert(orderReferenceId);
                    } else {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                    }
                } catch (JSONException e) {
                    // The generic message includes the reference ID so the order can be traced.
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@service.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                    displayChargeProcessingError(errorMessage);
                }
            }
        };
        // Network or HTTP failures also show the generic message with the reference ID; no retry
        // is made.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when processing your payment. Please contact us at support@service.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                displayChargeProcessingError(errorMessage);
            }
        };
        final String url = "https://www.service.example/ws/mobile/saveorderdetails.php";
        JSONObject jsonObjectParams = new JSONObject(params);
        // With a non-null JSON body this Volley constructor sends a POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, jsonObjectParams, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false); // disable caching for POST web service requests
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Sends the code and the stored email to the validation service as a GET. Only a response
     * whose "error" is false stores the code and refreshes the screen; any other result shows an
     * error alert and keeps the previous code.
     */
    private void validateReferralCode(final String referralCode) {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {
                    // A missing or non-boolean "error" field is treated like a parse failure and
                    // shows the generic message.
                    boolean noErrorOccurred = !response.getBoolean("error");

                    if (noErrorOccurred) {
                        // Set only in this callback, so a code rejected by the server or lost to a
                        // network failure never reaches the payment hand-off or the purchase
                        // report.
                        referralCodeValue = referralCode;
                        refreshView();
                    } else {
                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayReferralCodeErrorAlert(errorMessage);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");

                String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayReferralCodeErrorAlert(errorMessage);
            }
        };
        // The email and code are URL-encoded with Uri.encode so characters such as "@" or spaces
        // do not break the query.
        final String url = "https://www.service.example/ws/mobile/validatereferralcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false); // disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Reports that a referral code was used for a purchase. The call is fire-and-forget: success
     * and failure are only logged, and nothing on screen changes.
     */
    private void processReferralCodePurchase(String referralCode) {
        Log.i("INFO", "Process Referral Code Purchase [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }
        };
        // Email and code are URL-encoded; the location ID from preferences is appended as stored.
        final String url = "https://www.service.example/ws/mobile/processreferralcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&referralcode=" + Uri.encode(referralCode);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false); // disable caching
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Renders each cart entry as a row and lets the row's plus and minus buttons change the shared
     * cart list directly, then calls the outer refreshView to rebuild the list and totals.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

        private final Context context;
        private final int resourceId;
        /**
         * The same list instance as AppManager's cart, so index lookups in getView see every
         * change made by the buttons.
         */
        private final List<ShoppingCartItem> values;

        public ShoppingCartItemArrayAdapter(Context context, int resourceId, List<ShoppingCartItem> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Builds one row. It sets the title, a rounded thumbnail, the price, options, comments and
         * the quantity buttons, and schedules a one-time resize of the thumbnail once the row's
         * width is known.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call; convertView is not reused.
            final View rowView = inflater.inflate(resourceId, parent, false);
            final ShoppingCartItem shoppingCartItem = values.get(position);
            TextView titleTextView = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_title);
            titleTextView.setText(shoppingCartItem.getTitle());

            // Thumbnail image
            final ImageView shoppingCartItemImage = (ImageView) rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Corners are rounded with a 5 dp radius, and oval(false) keeps the shape a rounded
            // rectangle rather than a circle.
            final Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();
            Picasso.with(context).load(shoppingCartItem.getImageUrl()).transform(transformation).into(shoppingCartItemImage);

            // Price
            TextView priceTextView = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_price);
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // The row total uses the base price only; option prices are listed separately below
            // and are not included here.
            double itemTotalAmountDollars = shoppingCartItem.getItemQuantity() * Double.valueOf(shoppingCartItem.getPrice());
            String priceTextViewString = currencySymbol + String.format(Locale.US, "%.2f", itemTotalAmountDollars);
            // Example: quantity 2 at "4.50" shows "9.00 (2 x 4.50)" after the currency symbol;
            // quantity 1 shows the raw price string as stored, without two-decimal formatting.
            boolean showItemCalculation = shoppingCartItem.getItemQuantity() > 1;
            if (showItemCalculation) {
                priceTextViewString += (" (" + shoppingCartItem.getItemQuantity() + " x " + currencySymbol + shoppingCartItem.getPrice() + ")");
            } else {
                priceTextViewString = currencySymbol + shoppingCartItem.getPrice();
            }
            priceTextView.setText(priceTextViewString);
            // Items priced at zero or less hide the price label entirely.
            boolean showPrice = Double.valueOf(shoppingCartItem.getPrice()) > 0;
            priceTextView.setVisibility(showPrice ? View.VISIBLE: View.GONE);

            // Options
            TextView optionsTextView = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_options);
            ArrayList<String> itemOptionsStringList = new ArrayList<>();
            for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                Log.i("INFO", "Option Value Title [" + optionValue.getTitle() + "]");
                // Each option becomes a bullet line such as "• Starch - 1.25" with the currency
                // symbol before the price; lines are joined with newlines below.
                String formattedOptionValueTitle = "\u2022 " + optionValue.getTitle() + " - " + currencySymbol + optionValue.getPrice();
                itemOptionsStringList.add(formattedOptionValueTitle);
            }
            if (itemOptionsStringList.isEmpty()) {
                optionsTextView.setVisibility(View.GONE);
            } else {
                String optionsTextViewString = TextUtils.join("\n", itemOptionsStringList);
                optionsTextView.setVisibility(View.VISIBLE);
                optionsTextView.setText(optionsTextViewString);
            }

            // Comments
            TextView commentsTextView = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_comments);
            commentsTextView.setText(shoppingCartItem.getComments());
            // getComments must not return null, since isEmpty is called on it.
            commentsTextView.setVisibility(shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE);

            // Add quantity button
            RelativeLayout incrementButton = (RelativeLayout) rowView.findViewById(R.id.button_increment_quantity);
            ImageView incrementImage = (ImageView) rowView.findViewById(R.id.img_increment_quantity);
            incrementImage.setColorFilter(Color.WHITE);
            // Adds one more unit by appending a new cart entry built from this row's fields; it
            // does not change this entry's quantity.
            incrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed ADD Quantity!");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    ArrayList<ShoppingCartItemOptionValue> optionValues = new ArrayList<>();
                    for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                        optionValues.add(new ShoppingCartItemOptionValue(new String(optionValue.getTitle()), new String(optionValue.getPrice())));
                    }
                    // Each field is copied into a new String, and the option list is rebuilt entry
                    // by entry, so the new entry shares no option list with the original.
                    ShoppingCartItem item = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), optionValues);
                    AppManager.getInstance().shoppingCartItems.add(item);

                    refreshView();
                }
            });

            // Remove quantity button
            RelativeLayout decrementButton = (RelativeLayout) rowView.findViewById(R.id.button_decrement_quantity);
            ImageView decrementImage = (ImageView) rowView.findViewById(R.id.img_decrement_quantity);
            decrementImage.setColorFilter(Color.WHITE);
            // Removes this entry with List.remove(Object), which drops the first entry the list
            // considers equal to it, then rebuilds the screen.
            decrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed REMOVE Quantity!");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);

                    refreshView();
                }
            });

            // Wait for layout so the row width is known
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Runs on the first layout pass, when the row has a width, and then unregisters
                // itself.
                @Override
                public void onGlobalLayout() {
                    // Only size the image when it is visible
                    if (shoppingCartItemImage.getVisibility() == View.VISIBLE) {
                        // Resize thumbnail image so that when downloaded image isn't a square, it doesn't distort
                        double imageSize = rowView.getWidth() * 0.25;
                        // Example: a 1080 px row gives a 270 x 270 px square, so a non-square
                        // download is cropped by CENTER_CROP instead of stretched.
                        int imageDimensions = (int) imageSize;
                        Log.i("INFO", "Setting Image Dimensions... Width [" + imageDimensions + "], Height [" + imageDimensions + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        // The layout params are changed in place during a layout callback; the new
                        // size takes effect on the next layout pass.
                        shoppingCartItemImage.getLayoutParams().width = imageDimensions;
                        shoppingCartItemImage.getLayoutParams().height = imageDimensions;
                    }

                    // Removal also happens when the image is hidden, so the listener runs exactly
                    // once either way.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }
}
