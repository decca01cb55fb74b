/*
 * Shows the signed-in user's shopping cart from the app-wide list
 * AppManager.getInstance().shoppingCartItems, with its total, how much of the account balance it
 * uses, and routes to pickup location, pickup time or checkout through
 * TabsActivity.displayFragment. onViewCreated either sends a signed-out user to the
 * AccountOverview screen, or loads an optionally blurred background, wires the buttons and calls
 * refreshView. refreshView rebuilds the list adapter over the shared list, keeps the scroll
 * position, recomputes the money fields and enables Continue only for a non-empty cart. Each row's
 * plus button appends a copy of that row's item to the shared list and its minus button removes
 * it, and both then call refreshView. The string map passed in the arguments is handed on, and
 * sometimes extended, on every navigation.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;
import com.jalvator.Washlink.utilities.ShoppingCartItem;
import com.jalvator.Washlink.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The view fields are found once in onViewCreated and then rewritten by each refreshView call, and
 * the four double fields are recomputed there from the cart and the balance.
 */
public class ShoppingCartFragment extends Fragment {

    /**
     * Set by onAttachToContext and cleared in onDetach; refreshView passes it to the adapter,
     * which uses it to inflate rows and to start Picasso loads.
     */
    Context context;
    FrameLayout frameLayout;
    TextView toolbarTitle;
    TextView pickupLocationText;
    TextView informationMessage;
    ListView listView;
    TextView totalAmount;
    Button continueButton;
    ShoppingCartItemArrayAdapter shoppingCartItemArrayAdapter;
    double accountBalanceDollars;
    /**
     * The balance left after paying for the cart; refreshView compares it with
     * accountBalanceDollars to decide whether the total line mentions balance use.
     */
    double accountBalanceDollarsUpdated;
    double shoppingCartTotalAmountDollars;
    /**
     * The part of the cart total that is not covered by the balance, never below the processor
     * minimum unless it is zero.
     */
    double creditCardChargeAmountDollars;


    /**
     * Android recreates fragments through a public no-argument constructor, so this one must
     * remain.
     */
    public ShoppingCartFragment() {}


    /**
     * Both onAttach overloads lead to onAttachToContext, so the context field is set whichever one
     * the platform calls.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Context)...");
        onAttachToContext(context);

    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside ShoppingCartFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }


    private void onAttachToContext(Context context) {

        this.context = context;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ShoppingCartFragment onCreate...");

    }


    /**
     * Inflates without attaching to the container, because the fragment framework adds the
     * returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ShoppingCartFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_shopping_cart, container, false);

    }


    /**
     * Needs non-null arguments carrying BUNDLE_PARAMETERS_MAP, FRAGMENT_ID, MENU_ITEM_TITLE and
     * INCLUDE_BACK_BUTTON; the map is read in both branches and in the click listeners, so a
     * missing map fails on first use.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside ShoppingCartFragment onViewCreated...");

        // The map is final so the anonymous listeners below can capture it, and it is mutable: the
        // pickup location listener writes into it before passing it on.
        final HashMap<String,String> bundleParametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        AppManager appManager = AppManager.getInstance();
        SharedPreferences preferences = appManager.getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing preference defaults to false, so a first run is treated as signed out.
        boolean userLoggedIn = preferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
        final String currentFragmentId = getArguments().getString("FRAGMENT_ID");
        final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // A signed-out user never sees the cart; the current screen is recorded under the
        // PRE_LOGIN keys so the account flow can come back here after signing in.
        if (!userLoggedIn) {

            // The user is not currently logged in...
            HashMap<String,String> bundleParametersLoginMap = new HashMap<>();

            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            // The map holds only strings, so booleans travel as "Y" or "N", the same form the back
            // listener later checks with "Y".equals.
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");
            // The caller's own previous-screen keys are carried forward so back navigation still
            // works once the user returns from signing in.
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID", bundleParametersMap.get("com.jalvator.Washlink.KEY_MENU_CATEGORY_ID"));
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID", bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID"));
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_PREVIOUS_MENU_ITEM_TITLE", bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_MENU_ITEM_TITLE"));
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));
            // Texts shown by the account overview, sign-up and sign-in screens for this checkout
            // entry.
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Secure Checkout");
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "View your shopping cart and\npurchase items with one tap\nthrough your secure account.");
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Create Account");
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\nsecurely purchase your items.");
            bundleParametersLoginMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto securely purchase your items.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, bundleParametersLoginMap);

        } else {

            // Apply any available background image...
            String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // A detached ImageView used only as Picasso's target; once loaded, its drawable
            // becomes the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Assigned before the load starts because the Picasso callback below reads frameLayout
            // when it runs.
            frameLayout = view.findViewById(R.id.fragment_shopping_cart_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blurs when the style value is missing (empty) or exactly "Y"; any other
                    // value shows the image as loaded.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                        try {

                            // Make a scaled-down blurred copy of the image to reduce the cost (in terms of time) to perform blur operation...
                            Bitmap image = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy and scaling it back up by four makes
                            // the blur cheaper, e.g. 1080x1920 becomes 270x480, then returns to
                            // 1080x1920; the int casts truncate, so a 1081-wide image comes back
                            // 1080 wide.
                            Bitmap scaledImage = Bitmap.createScaledBitmap(image, (int) (((double) image.getWidth()) * 0.25), (int) (((double) image.getHeight()) * 0.25), false);

                            Bitmap blurredImage = AppManager.getInstance().blurImage(scaledImage);
                            Bitmap scaledBlurredImage = Bitmap.createScaledBitmap(blurredImage, (int) (((double) blurredImage.getWidth()) * 4), (int) (((double) blurredImage.getHeight()) * 4), false);

                            backgroundImage.setImageBitmap(scaledBlurredImage);

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError oome) {

                            // Every bitmap step that can throw runs before setImageBitmap, so the
                            // fallback below shows the original unblurred image.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    } else {

                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }

                }

                @Override
                public void onError() {

                    // On failure the container keeps the background from its layout.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }

            });

            toolbarTitle = view.findViewById(R.id.top_toolbar_shopping_cart_title);
            ImageView backButtonImage = view.findViewById(R.id.img_shopping_cart_back_button);

            // Goes back to the screen named under the PREVIOUS keys and passes the same map along,
            // so the rest of the navigation chain is kept.
            backButtonImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed BACK");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String previousFragmentId = bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID");
                    String previousMenuItemTitle = bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_MENU_ITEM_TITLE");
                    // "Y".equals works when the key is missing, in which case the previous screen
                    // is shown without a back button.
                    boolean previousIncludeBackButton = "Y".equals(bundleParametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_INCLUDE_BACK_BUTTON"));

                    ((TabsActivity) getActivity()).displayFragment(previousFragmentId, previousMenuItemTitle, previousIncludeBackButton, bundleParametersMap);

                }

            });

            // The back arrow shows only when the arguments ask for a back button.
            backButtonImage.setVisibility(!getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.GONE : View.VISIBLE);

            RelativeLayout pickupLocationLayout = view.findViewById(R.id.button_pickup_location);
            pickupLocationText = view.findViewById(R.id.text_pickup_location);

            pickupLocationLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed PICKUP LOCATION");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Records this cart as the screen ConfirmLocation returns to, writing into the
                    // shared argument map that is then handed to that fragment.
                    bundleParametersMap.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "ShoppingCart");
                    bundleParametersMap.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
                    bundleParametersMap.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

                    ((TabsActivity) getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, bundleParametersMap);

                }

            });

            informationMessage = view.findViewById(R.id.text_shopping_cart_information_message);
            listView = view.findViewById(R.id.listview_shopping_cart_items);
            totalAmount = view.findViewById(R.id.text_shopping_cart_total_amount);
            continueButton = view.findViewById(R.id.button_continue);

            continueButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed CONTINUE");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String pickupTimeDisabledString = AppManager.getInstance().appContent.optJSONObject("styles").optString("pickupTimeDisabled");
                    // Only the exact value "Y" skips the pickup time step; a missing style value
                    // gives an empty string and keeps the step.
                    boolean pickupTimeDisabled = pickupTimeDisabledString != null && "Y".equals(pickupTimeDisabledString);

                    if (pickupTimeDisabled) {

                        // REALEX picks CheckoutRealex and MONERIS picks CheckoutMoneris; any other
                        // processor falls through to CheckoutStripe.
                        String checkoutFragmentId = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX ? "CheckoutRealex" : "CheckoutStripe";
                        checkoutFragmentId = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS ? "CheckoutMoneris" : checkoutFragmentId;

                        ((TabsActivity) getActivity()).displayFragment(checkoutFragmentId, "Confirm Order", true, bundleParametersMap);

                    } else {

                        ((TabsActivity) getActivity()).displayFragment("PickupTime", "Set Pickup Time", true, bundleParametersMap);
                    }

                }
            });

            // Runs last because it writes to toolbarTitle, pickupLocationText, informationMessage,
            // listView, totalAmount and continueButton, all assigned above.
            refreshView();

        }

    }


    @Override
    public void onStart() {

        Log.i("INFO", "Inside ShoppingCartFragment onStart...");

        super.onStart();

    }


    @Override
    public void onStop() {

        Log.i("INFO", "Inside ShoppingCartFragment onStop...");

        super.onStop();

    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside ShoppingCartFragment onDetach...");

        super.onDetach();

        // Drops the host reference once detached so the fragment stops holding on to it.
        context = null;

    }


    /**
     * Called from onViewCreated and after every plus or minus tap; it redraws everything from the
     * shared cart list, so no cart state is kept in the fragment between calls.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        // The count is the number of list entries, e.g. a title of "Cart" with three entries shows
        // "Cart (3)".
        toolbarTitle.setText(currentMenuItemTitle + " (" + AppManager.getInstance().shoppingCartItems.size() + ")");
        String favoriteLocationName = AppManager.getInstance().getFavoriteLocationName();
        // An empty favorite location name shows the "[...]" placeholder instead.
        pickupLocationText.setText(favoriteLocationName.equals("") ? "[...]" : favoriteLocationName);

        // The information message appears only for an empty cart.
        informationMessage.setVisibility(AppManager.getInstance().shoppingCartItems.isEmpty() ? View.VISIBLE : View.GONE);

        // Get current scroll position of ListView...
        int currentFirstVisPos = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        // The pixel offset of the first visible row from the padded top edge, or 0 when no row
        // exists yet; together with the first visible position it lets setSelectionFromTop restore
        // the scroll after setAdapter resets it.
        int top = (view == null ? 0 : view.getTop() - listView.getPaddingTop());

        // A new adapter is built on each refresh over the same shared list, so rows reflect every
        // add or remove made since the last call.
        shoppingCartItemArrayAdapter = new ShoppingCartItemArrayAdapter(this.context, R.layout.list_row_shopping_cart_item, AppManager.getInstance().shoppingCartItems);
        listView.setAdapter(shoppingCartItemArrayAdapter);
        shoppingCartItemArrayAdapter.notifyDataSetChanged();

        // Set scroll position of ListView after refresh has been done...
        listView.setSelectionFromTop(currentFirstVisPos, top);

        String accountBalanceString = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // A missing or empty balanceAmount counts as 0.00; a non-numeric value makes
        // Double.valueOf throw NumberFormatException.
        accountBalanceDollars = accountBalanceString.isEmpty() ? 0.00 : Double.valueOf(accountBalanceString);

        // The total is summed in whole cents so rounding happens once per item rather than once
        // per addition: a "4.99" item with a "0.50" option and quantity 2 gives 5.49 x 2 = 10.98,
        // which is 1098 cents.
        int shoppingCartTotalAmountCents = 0;

        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {

            double priceDollars = Double.parseDouble(shoppingCartItem.getPrice());

            List<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = shoppingCartItem.getOptionValues();

            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItemOptionValues) {

                priceDollars += Double.parseDouble(shoppingCartItemOptionValue.getPrice());

            }

            int priceCentsTotal = (int) Math.round((priceDollars * shoppingCartItem.getItemQuantity()) * 100);
            shoppingCartTotalAmountCents += priceCentsTotal;

        }

        shoppingCartTotalAmountDollars = (((double) shoppingCartTotalAmountCents) / 100.00);

        // The smallest amount a card may be charged: 0.50 by default, 0.10 when the processor is
        // REALEX.
        double minimumCreditCardChargeDollars = 0.50;

        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {

            minimumCreditCardChargeDollars = 0.10;

        }

        // Example with the 0.50 minimum: total 20.00 and balance 5.00 gives a charge of 15.00 and
        // a remaining balance of 0.00; total 5.30 and balance 5.00 leaves 0.30, so the charge is
        // raised to 0.50 and the balance keeps 5.00 - 4.80 = 0.20; total 4.00 and balance 5.00
        // charges 0.00 and leaves 1.00.
        creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;

        if (creditCardChargeAmountDollars >= minimumCreditCardChargeDollars) {

            // The amount to charge to the user's credit card is greater than or equal to the required minimum...
            creditCardChargeAmountDollars = shoppingCartTotalAmountDollars - accountBalanceDollars;
            accountBalanceDollarsUpdated = 0.00;

        } else if (creditCardChargeAmountDollars < minimumCreditCardChargeDollars && creditCardChargeAmountDollars > 0) {

            // The amount to charge to the user's credit card is less than the required minimum...
            creditCardChargeAmountDollars = minimumCreditCardChargeDollars;
            // Raising the charge to the minimum means the balance pays only the total minus that
            // minimum, so some balance is left over.
            accountBalanceDollarsUpdated = accountBalanceDollars - (shoppingCartTotalAmountDollars - minimumCreditCardChargeDollars);

        } else {

            // The amount to charge to the user's credit card is zero...
            creditCardChargeAmountDollars = 0.00;
            // Reached also for an empty cart, where the total is 0 and the balance is left
            // unchanged.
            accountBalanceDollarsUpdated = accountBalanceDollars - shoppingCartTotalAmountDollars;

        }

        // With a zero balance or an empty cart the two values stay equal and the plain total is
        // shown; in the 5.30 and 5.00 case the text reads "$5.30 (Use $4.80 Balance)" when the
        // symbol is "$".
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {

            // The shopping cart total will be reduced by a portion of the user's account balance...
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars) + " (Use " + currencySymbol + String.format(Locale.US, "%.2f", (accountBalanceDollars - accountBalanceDollarsUpdated)) + " Balance)");

        } else {

            // The shopping cart total will not use any of the user's account balance...
            totalAmount.setText(currencySymbol + String.format(Locale.US, "%.2f", shoppingCartTotalAmountDollars));

        }

        Log.i("INFO", "Account Balance [" + accountBalanceDollars + "], Account Balance Updated [" + accountBalanceDollarsUpdated + "], Order Total [" + shoppingCartTotalAmountDollars + "], Credit Card Charge Amount [" + creditCardChargeAmountDollars + "]");

        // Continue is enabled only when the cart holds at least one entry, and its background
        // switches to match.
        boolean continueButtonEnabled = AppManager.getInstance().shoppingCartItems.size() > 0;

        // Before Lollipop only the one-argument getDrawable exists; later versions use the
        // overload that takes a theme, here null.
        Drawable processPaymentDisabledDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        Drawable processPaymentDrawable = continueButtonEnabled ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null)) : processPaymentDisabledDrawable;

        continueButton.setEnabled(continueButtonEnabled);
        continueButton.setBackground(processPaymentDrawable);

    }


    /**
     * A non-static inner class, so the row listeners can call the fragment's refreshView after
     * changing the cart.
     */
    public class ShoppingCartItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {

        private final Context context;
        private final int resourceId;
        private final List<ShoppingCartItem> values;


        public ShoppingCartItemArrayAdapter(Context context, int resourceId, List<ShoppingCartItem> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;

        }


        /**
         * Inflates a new row on every call instead of reusing convertView, then binds the title,
         * image, prices, options, comments and both quantity buttons for the item at this
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(this.resourceId, parent, false);

            // values is the shared cart list itself, so the item here is the same object the plus
            // and minus listeners copy or remove.
            ShoppingCartItem shoppingCartItem = values.get(position);

            TextView textViewTitle = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_title);
            textViewTitle.setText(shoppingCartItem.getTitle());

            // Apply rounded-corner image to ImageView...
            final ImageView shoppingCartItemImage = (ImageView) rowView.findViewById(R.id.img_shopping_cart_item_icon);
            shoppingCartItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Rounds the image corners by 5dp without making it oval.
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();

            Picasso.with(this.context).load(shoppingCartItem.getImageUrl()).transform(transformation).into(shoppingCartItemImage);

            TextView textViewPrice = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_price);
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            // Only the base price is multiplied by quantity here, options excluded: quantity 3 at
            // "2.50" shows "$7.50 (3 x $2.50)", while quantity 1 shows the raw price string
            // unformatted.
            String formattedPrice = String.format(Locale.US, "%.2f", (shoppingCartItem.getItemQuantity() * Double.valueOf(shoppingCartItem.getPrice())));

            textViewPrice.setText(shoppingCartItem.getItemQuantity() > 1 ? (currencySymbol + formattedPrice + " (" + shoppingCartItem.getItemQuantity() + " x " + currencySymbol + shoppingCartItem.getPrice() + ")") : (currencySymbol + shoppingCartItem.getPrice()));
            // The price line is hidden when the base price is zero or less.
            textViewPrice.setVisibility(Double.valueOf(shoppingCartItem.getPrice()) > 0 ? View.VISIBLE : View.GONE);

            TextView optionValuesTextView = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_options);

            ArrayList<String> stringList = new ArrayList<String>();

            List<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = shoppingCartItem.getOptionValues();

            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItemOptionValues) {

                Log.i("INFO", "Option Value Title [" + shoppingCartItemOptionValue.getTitle() + "]");

                // Each option becomes a bullet line such as "• Title - $price", using the option's
                // price string as stored.
                stringList.add("\u2022 " + shoppingCartItemOptionValue.getTitle() + " - " + currencySymbol + shoppingCartItemOptionValue.getPrice());

            }

            if (stringList.isEmpty()) {

                optionValuesTextView.setVisibility(View.GONE);

            } else {

                optionValuesTextView.setVisibility(View.VISIBLE);
                optionValuesTextView.setText(TextUtils.join("\n", stringList));

            }

            TextView textViewSpecialInstructions = (TextView) rowView.findViewById(R.id.text_shopping_cart_item_comments);
            textViewSpecialInstructions.setText(shoppingCartItem.getComments());
            // getComments must not be null; an empty comment hides the line.
            textViewSpecialInstructions.setVisibility(shoppingCartItem.getComments().isEmpty() ? View.GONE : View.VISIBLE);

            RelativeLayout quantityPlusButton = (RelativeLayout) rowView.findViewById(R.id.button_increment_quantity);
            ImageView quantityPlusImage = (ImageView) rowView.findViewById(R.id.img_increment_quantity);
            quantityPlusImage.setColorFilter(Color.WHITE);

            quantityPlusButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed ADD Quantity!");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Copy option values before adding new shopping cart item to list...
                    ArrayList<ShoppingCartItemOptionValue> copiedShoppingCartItemOptionValues = new ArrayList<ShoppingCartItemOptionValue>();

                    // New option value objects are built so the added entry does not share its
                    // option list with the original.
                    List<ShoppingCartItemOptionValue> shoppingCartItemOptionValues = shoppingCartItem.getOptionValues();

                    for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItemOptionValues) {

                        copiedShoppingCartItemOptionValues.add(new ShoppingCartItemOptionValue(new String(shoppingCartItemOptionValue.getTitle()), new String(shoppingCartItemOptionValue.getPrice())));

                    }

                    // Copy shopping cart item and add to list...
                    ShoppingCartItem copiedShoppingCartItem = new ShoppingCartItem(new String(shoppingCartItem.getImageUrl()), new String(shoppingCartItem.getTitle()), new String(shoppingCartItem.getDescription()), new String(shoppingCartItem.getPrice()), new String(shoppingCartItem.getComments()), copiedShoppingCartItemOptionValues);

                    // The copy is appended at the end of the shared list; the constructor takes no
                    // quantity argument, so the copy starts with whatever quantity
                    // ShoppingCartItem gives by default.
                    AppManager.getInstance().shoppingCartItems.add(copiedShoppingCartItem);

                    refreshView();

                }

            });

            RelativeLayout quantityMinusButton = (RelativeLayout) rowView.findViewById(R.id.button_decrement_quantity);
            ImageView quantityMinusImage = (ImageView) rowView.findViewById(R.id.img_decrement_quantity);
            quantityMinusImage.setColorFilter(Color.WHITE);

            quantityMinusButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed REMOVE Quantity!");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // List.remove(Object) drops the first entry that equals() this row's item, and
                    // refreshView then rebuilds the rows from the shortened list.
                    AppManager.getInstance().shoppingCartItems.remove(shoppingCartItem);

                    refreshView();

                }

            });

            // The image is sized only after layout, because the row's width is not known until
            // then.
            ViewTreeObserver viewTreeObserver = rowView.getViewTreeObserver();

            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (shoppingCartItemImage.getVisibility() == View.VISIBLE) {

                        // Both sides use a quarter of the row width, so the image is square: a
                        // 1080-pixel row gives a 270x270 image.
                        int width = (int) (((double) rowView.getWidth()) * 0.25);
                        int height = (int) (((double) rowView.getWidth()) * 0.25); // Intentionally set as Width!

                        Log.i("INFO", "Setting Image Dimensions... Width [" + width + "], Height [" + height + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        shoppingCartItemImage.getLayoutParams().width = width;
                        shoppingCartItemImage.getLayoutParams().height = height;

                    }

                    // The observer is fetched again rather than reusing the one captured above,
                    // since a held ViewTreeObserver may no longer be alive; removing the listener
                    // makes the sizing run once instead of on every layout pass.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }

            });

            // The row is returned with its listeners attached, while the Picasso load and the
            // sizing listener may still finish after this return.
            return rowView;

        }

    }

}
