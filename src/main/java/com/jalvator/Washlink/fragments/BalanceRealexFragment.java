/*
 * Shows the signed-in user's virtual card balance and a row of reload amount buttons built from
 * the "balance" section of the shared app content, and turns a selected amount into a request for
 * the hosted payment page fragment. onViewCreated either sends a logged-out user to the account
 * overview fragment, with enough data to return here, or looks up the views, loads the background
 * and wires the pay button. onStart registers a receiver, clears the selection and asks the
 * activity for fresh content; the receiver and every amount tap call refreshView, which rebuilds
 * the buttons from scratch. onStop unregisters the receiver. The selected reload and bonus strings
 * are the state shared between refreshView, the amount buttons and the pay button.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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

public class BalanceRealexFragment extends Fragment {
    /**
     * Host context set on attach and cleared in onDetach; refreshView uses it to build dialogs and
     * views, so it must only run while attached.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * These view fields are assigned only in the logged-in branch of onViewCreated, and
     * refreshView dereferences each of them, so refreshView depends on that branch having run.
     */
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;
    TextView paymentAmount;
    Button payButton;
    /**
     * A new receiver is created on every onStart and unregistered in the matching onStop.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Null means no amount is chosen: the pay button stays disabled and the yellow prompt is
     * shown. Otherwise it holds the text before the first '+' of a reload entry.
     */
    String selectedReloadAmount = null;
    /**
     * Empty when the chosen entry has no bonus; the pay button sends "0" in that case.
     */
    String selectedBonusAmount = "";

    /**
     * Both attach overrides route to onAttachToContext, so the context is stored whichever
     * callback the platform delivers.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_realex, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing flag reads as false, so a user with no saved session is treated as logged
            // out.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
            // Arguments must be present; a null bundle would throw here, outside the JSONException
            // catch. These three values are handed to the login flow so it can reopen this
            // fragment afterwards.
            final String fragmentId = getArguments().getString("FRAGMENT_ID");
            final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            if (!userLoggedIn) {
                HashMap<String, String> hashMap = new HashMap<>();

                // The map holds only strings, so the back button flag travels as "Y" or "N". The
                // remaining entries are the texts the account screens display.
                hashMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                hashMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                hashMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

                hashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                hashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                hashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                hashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                hashMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, hashMap);
            } else {
                // getJSONObject throws JSONException when the styles are missing. The catch below
                // then skips the rest of the view setup, including the pay button listener.
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl");

                // This ImageView is never added to the layout; it only gives Picasso a target so
                // the loaded drawable can then be set as the container's background.
                final ImageView backgroundImage = new ImageView(view.getContext());

                frameLayout = view.findViewById(R.id.fragment_balance_realex_container);

                // An empty URL setting is passed to Picasso as null rather than as an empty
                // string.
                Picasso.with(view.getContext()).load(backgroundImageUrl.isEmpty() ? null : backgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Styles are read again here because the callback runs after the download
                        // finishes, not during onViewCreated.
                        JSONObject stylesJson = AppManager.getInstance().appContent.optJSONObject("styles");

                        String viewBackgroundImageBlur = stylesJson.optString("viewBackgroundImageBlur");

                        // The image is blurred when the setting is empty or "Y"
                        if (!viewBackgroundImageBlur.isEmpty() && (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y"))) {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } else {
                            try {
                                Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                // Blurs a quarter-size copy and scales the result back up by four.
                                // A 1080x1920 image becomes 270x480, is blurred, then returns to
                                // 1080x1920; the int casts truncate, so a 1001-pixel width comes
                                // back as 1000.
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                                bitmap = AppManager.getInstance().blurImage(bitmap);

                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                                backgroundImage.setImageBitmap(bitmap);

                                frameLayout.setBackground(backgroundImage.getDrawable());
                            } catch (OutOfMemoryError error) {
                                // If the bitmaps do not fit in memory, the unblurred image is used
                                // as the background instead.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // On failure the container keeps whatever background the layout gave it.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // Like the styles lookup, a missing "balance" object throws and skips all setup
                // below, including the pay button listener.
                String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").optString("virtualCardName");

                TextView virtualCardNameText = view.findViewById(R.id.text_virtual_card_name);
                virtualCardNameText.setText(virtualCardName);

                virtualCardBalance = view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = view.findViewById(R.id.reload_buttons_container);

                paymentAmount = view.findViewById(R.id.text_balance_realex_payment_amount);
                payButton = view.findViewById(R.id.button_balance_realex_pay);

                // The listener reads the selection fields when clicked, not when it is set up, so
                // it always sends the latest choice.
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // refreshView keeps the button disabled until an amount is chosen; the "0"
                        // defaults only cover a click with nothing selected.
                        String reloadAmount = selectedReloadAmount != null ? selectedReloadAmount : "0";
                        String bonusAmount = !selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0";

                        HashMap<String, String> dataHashMap = new HashMap<>();

                        dataHashMap.put("com.jalvator.Washlink.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                        dataHashMap.put("com.jalvator.Washlink.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                        ((TabsActivity) getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, dataHashMap);
                    }
                });

                // The same left-in animation object is started on both the call-to-action text and
                // the scroll view.
                Animation animationTopIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation animationLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation animationBottomIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout virtualCardContainer = view.findViewById(R.id.virtual_card_container);
                RelativeLayout bottomContainer = view.findViewById(R.id.balance_realex_bottom_container);

                TextView callToActionText = view.findViewById(R.id.text_virtual_card_call_to_action);

                virtualCardContainer.startAnimation(animationTopIn);
                callToActionText.startAnimation(animationLeftIn);
                reloadButtonScrollview.startAnimation(animationLeftIn);
                bottomContainer.startAnimation(animationBottomIn);
            }
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceRealexFragment onStart...");
        super.onStart();

        // The receiver is registered before getAppContent is called, so the broadcast answering
        // that request can reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");

        broadcastReceiver = new BalanceRealexFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // The selection is cleared on every start, so a user returning from the payment page sees
        // no amount selected.
        selectedReloadAmount = null;
        selectedBonusAmount = "";

        ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // refreshView runs at once only for a logged-in user, because only then did onViewCreated
        // assign the view fields. It shows the cached content now and runs again when the receiver
        // gets the refreshed content.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

        if (isUserLoggedIn) {
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceRealexFragment onStop...");
        super.onStop();

        // Pairs with the registration in onStart; onStart creates a new receiver each time.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Redraws the whole screen from the current app content: the credit alert, the balance text,
     * the reload buttons and the payment summary and pay button. It is called from onStart, from
     * the receiver and from each amount button tap.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        boolean creditAlertDisplayed = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");

        // Shows the download credit alert at most once per install. The flag is written with
        // commit() so it is saved before refreshView runs again. An empty downloadCredit is
        // skipped; Double.valueOf throws on a non-numeric string.
        if (!downloadCredit.isEmpty() && Double.valueOf(downloadCredit) > 0 && !creditAlertDisplayed) {
            String userFirstName = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");

            // Uses the saved first name in the title when one exists, otherwise a localized
            // generic title.
            String alertDialogTitle = userFirstName.isEmpty() ? AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONGRATULATIONS") : "Congratulations, " + userFirstName + "!";
            String alertDialogMessage = "You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(alertDialogTitle);
            alertDialog.setMessage(alertDialogMessage);
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();

            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

            preferencesEditor.putBoolean("com.jalvator.Washlink.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            preferencesEditor.commit();
        }

        // The balance is shown as stored, with only the currency symbol prefixed, for example "$"
        // and "12.50" give "$12.50".
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // The scroll offset is saved before the buttons are removed and restored after they are
        // rebuilt, so tapping an amount does not jump the row back to its start.
        int reloadButtonScrollviewScrollPosition = reloadButtonScrollview.getScrollX();

        reloadButtonContainer.removeAllViews();

        // Padding and margins are converted from dp; the 300 button width below is passed straight
        // through as pixels.
        int buttonPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        int amountMargin = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Runs of two or three commas collapse to one before splitting. "5,,10+2,,,20+5" becomes
        // "5,10+2,20+5" and splits into "5", "10+2" and "20+5". An empty setting still yields one
        // entry, the empty string.
        String[] reloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts").replace(",,,", ",").replace(",,", ",").split(",");

        for (String reloadAmount : reloadAmounts) {
            // The bonus is the text after the last '+' when anything follows it. "20.00+5" gives
            // bonus "5"; "10+" gives an empty bonus.
            String bonusAmount = reloadAmount.lastIndexOf("+") >= 0 && reloadAmount.lastIndexOf("+") + 1 < reloadAmount.length() ? reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1) : "";

            if (reloadAmount.indexOf("+") >= 0) {
                // The amount is the text before the first '+', so "20.00+5" becomes "20.00".
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            // getDrawable with a theme argument exists from Lollipop on; older devices use the
            // single-argument form.
            Drawable backgroundDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);

            // Selection is matched by amount text, so any entries with the same amount are all
            // highlighted.
            if (selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount)) {
                backgroundDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.setMargins(amountMargin, 0, amountMargin, 0);

            linearLayout.setLayoutParams(layoutParams);

            linearLayout.setBackground(backgroundDrawable);

            linearLayout.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            linearLayout.setClickable(true);
            linearLayout.setGravity(Gravity.CENTER);

            // Final copies let the click listener capture this entry's values.
            final String reloadAmountText = reloadAmount;
            final String bonusAmountText = bonusAmount;

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Reload Amount [" + reloadAmountText + "], Bonus Amount [" + bonusAmountText + "]");

                    // Storing the choice and rebuilding draws this button with the enabled
                    // background and updates the summary and pay button.
                    selectedReloadAmount = reloadAmountText;
                    selectedBonusAmount = bonusAmountText;

                    refreshView();
                }
            });

            TextView buttonAmount = new TextView(context);
            // Any ".00" is removed for display, so "20.00" shows as "$20".
            buttonAmount.setText(currencySymbol + reloadAmount.replace(".00", ""));
            buttonAmount.setPadding(0, 0, 0, 0);
            buttonAmount.setAllCaps(false);
            buttonAmount.setGravity(Gravity.CENTER);
            buttonAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            buttonAmount.setTextSize(18);
            buttonAmount.setTextColor(Color.WHITE);
            buttonAmount.setBackgroundColor(Color.TRANSPARENT);
            buttonAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            linearLayout.addView(buttonAmount);

            // A second, smaller line appears only for entries with a bonus, for example "+ $5
            // BONUS".
            if (!bonusAmount.isEmpty()) {
                TextView buttonBonusAmount = new TextView(context);
                buttonBonusAmount.setText("+ " + currencySymbol + bonusAmount + " BONUS");
                buttonBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                buttonBonusAmount.setAllCaps(false);
                buttonBonusAmount.setGravity(Gravity.CENTER);
                buttonBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                buttonBonusAmount.setTextSize(11);
                buttonBonusAmount.setTextColor(Color.WHITE);
                buttonBonusAmount.setBackgroundColor(Color.TRANSPARENT);
                buttonBonusAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                linearLayout.addView(buttonBonusAmount);
            }

            reloadButtonContainer.addView(linearLayout);
        }

        reloadButtonScrollview.setScrollX(reloadButtonScrollviewScrollPosition);

        boolean payButtonEnabled = false;

        int paymentAmountTextColor = Color.YELLOW;

        // Pay is enabled and the summary turns white only once an amount is selected; otherwise
        // the prompt stays yellow.
        if (selectedReloadAmount != null) {
            payButtonEnabled = true;

            paymentAmountTextColor = Color.WHITE;
        }

        String paymentAmountText = "Select reload amount above";

        if (selectedReloadAmount != null) {
            if (selectedBonusAmount.isEmpty()) {
                paymentAmountText = currencySymbol + selectedReloadAmount.replace(".00", "");
            } else {
                // With a selection of "20.00" and bonus "5" this reads "$20 (+ $5 BONUS)".
                paymentAmountText = currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " BONUS)";
            }
        }

        paymentAmount.setText(paymentAmountText);
        paymentAmount.setTextColor(paymentAmountTextColor);

        Drawable paymentButtonBackgroundDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        if (payButtonEnabled) {
            // An enabled pay button uses the membership action drawable; a disabled one keeps the
            // disabled payment drawable.
            paymentButtonBackgroundDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null);
        }

        payButton.setEnabled(payButtonEnabled);

        payButton.setBackground(paymentButtonBackgroundDrawable);
    }

    /**
     * Inner receiver that holds the fragment it refreshes; onStart creates a new one each time.
     */
    public class BalanceRealexFragmentReceiver extends BroadcastReceiver {
        private BalanceRealexFragment fragment = null;

        public BalanceRealexFragmentReceiver(BalanceRealexFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Only content requested with the balance-refresh source triggers a redraw; other
                // content broadcasts are ignored. Comparing from the constant side also handles an
                // intent with no source extra.
                if ("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH".equals(intent.getStringExtra("com.jalvator.Washlink.SOURCE"))) {
                    fragment.refreshView();
                }
            }
        }
    }

}
