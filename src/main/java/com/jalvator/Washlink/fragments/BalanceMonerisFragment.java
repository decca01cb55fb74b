/*
 * Shows the balance of a stored-value card and lets a logged-in user pick a reload amount, then
 * moves on to a payment screen. On view creation it either sends a logged-out user to an account
 * screen, or it binds the views, loads a blurred background, wires the payment button and starts
 * entry animations. Each onStart clears the selection, registers a receiver, asks the hosting
 * activity for fresh app content and redraws. The receiver redraws again when content tagged with
 * the balance-refresh source arrives. refreshView rebuilds the reload-button row from the
 * "balance" section of the shared app content and sets the highlight, summary text and button
 * state from the two selection fields, which button taps update.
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

public class BalanceMonerisFragment extends Fragment {
    /**
     * Bound in onViewCreated; refreshView treats a null value here as the sign that no views were
     * bound.
     */
    Button selectPaymentMethodButton;
    /**
     * Set by either onAttach overload and cleared in onDetach; it is the context for the
     * animations, the download-credit dialog and the views built in refreshView.
     */
    Context context;
    /**
     * A new receiver is created on each onStart and unregistered in onStop, so each registration
     * is paired with one removal.
     */
    BroadcastReceiver broadcastReceiver;
    LinearLayout reloadButtonContainer;
    HorizontalScrollView reloadButtonScrollview;
    TextView virtualCardBalance;
    TextView paymentAmount;
    FrameLayout frameLayout;
    /**
     * Amount text of the tapped reload button, without its bonus part; null means nothing is
     * selected, which keeps the payment button disabled and the yellow prompt shown.
     */
    String selectedReloadAmount = null;
    /**
     * Bonus part of the tapped entry, or empty when that entry has none; the payment click handler
     * sends "0" in that case.
     */
    String selectedBonusAmount = "";

    /*
    ***********************************************************************************
    * Section 1 : Fragment Lifecycle
    ***********************************************************************************
    */

      // In Android M (API 23) onAttach(Context) was introduced and onAttach(Activity) was deprecated.
      // Both variants are overridden and store the context the same way...
      @SuppressWarnings("deprecation")
      @Override
      public void onAttach(Context context) {
          super.onAttach(context);
          Log.i("INFO","Inside BalanceMonerisFragment onAttach(Context)...");
          onAttachToContext(context);
      }

      @SuppressWarnings("deprecation")
      @Override
      public void onAttach(Activity activity) {
          super.onAttach(activity);
          Log.i("INFO","Inside BalanceMonerisFragment onAttach(Activity)...");
          onAttachToContext(activity);
      }

      /**
       * Both attach overloads funnel here, so the field is set whichever one the platform calls.
       */
      private void onAttachToContext(Context context) {
          this.context = context;
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          Log.i("INFO","Inside BalanceMonerisFragment onCreate...");
      }

      /**
       * Only inflates the layout; binding, the login check and the reading of arguments all happen
       * in onViewCreated.
       */
      @Override
      public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

          Log.i("INFO","Inside BalanceMonerisFragment onCreateView...");

          // Inflate the layout for this fragment
          return layoutInflater.inflate(R.layout.fragment_balance_moneris, container, false);

      }
      
      @Override
      public void onViewCreated(View view, Bundle savedInstanceState) {
          Log.i("INFO","Inside BalanceMonerisFragment onViewCreated...");
          try {

              // The logged-in flag is read from the app's private preferences with false as the
              // default, so a missing flag counts as logged out.
              boolean isLoggedIn = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
              // These three arguments are read before the login check because the logged-out path
              // forwards them to the account screens.
              String fragmentId = getArguments().getString("FRAGMENT_ID");
              String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
              boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

              if (!isLoggedIn) {

                  HashMap<String, String> extras = new HashMap<>();

                  // Values identifying this menu item, so it can be displayed once the user has logged in:
                  extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                  extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                  // The boolean travels as "Y" or "N" because the extras map holds only strings.
                  extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));

                  // Texts shown on the account screens:
                  extras.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                  extras.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                  extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                  extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                  extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                  ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, extras);
                  // Returning here skips the background, the views and the listeners. refreshView
                  // returns early while those fields are unset, so a broadcast on this path draws
                  // nothing.
                  return;

              }

              // Set background
              String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
              // This ImageView is never added to the layout; it only serves as Picasso's target,
              // and its drawable is later set as the container's background.
              final ImageView backgroundImage = new ImageView(view.getContext());
              frameLayout = view.findViewById(R.id.fragment_balance_moneris_container);

              // Picasso loads asynchronously, so these callbacks run after onViewCreated has
              // returned; frameLayout is already assigned by then.
              Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
                  @Override
                  public void onSuccess() {
                      Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");
                      // optString without a default yields an empty string when the key is
                      // missing, and that empty value also takes the blur branch.
                      String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                      // Blur when the setting is empty or Y
                      if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                          try {
                              // Blur the image, set it to the view, then lastly set the Drawable from the image view to the FrameLayout to be blurred...
                              Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                              // Blurring runs on a quarter-size copy, which is then scaled back up
                              // 4x. For example, 1080x1920 becomes 270x480 and then 1080x1920
                              // again. Odd sizes lose pixels to int truncation: 1081 wide becomes
                              // 270, then 1080.
                              int width = (int) ((0.25) * originalBitmap.getWidth());
                              int height = (int) ((0.25) * originalBitmap.getHeight());
                              // Passing false turns off bilinear filtering for the downscale; the
                              // blur that follows smooths the result.
                              Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);
                              Bitmap blurredBitmap = AppManager.getInstance().blurImage(resizedBitmap);
                              // The upscale uses the blurred bitmap's own dimensions, so the final
                              // size is four times the reduced size, not the original size.
                              width = (int) ((4.0) * blurredBitmap.getWidth());
                              height = (int) ((4.0) * blurredBitmap.getHeight());
                              Bitmap resizedBitmapBack = Bitmap.createScaledBitmap(blurredBitmap, width, height, false);
                              backgroundImage.setImageBitmap(resizedBitmapBack);
                              // The ImageView's drawable now wraps the blurred bitmap, and that
                              // drawable becomes the container background.
                              frameLayout.setBackground(backgroundImage.getDrawable());
                          } catch(java.lang.OutOfMemoryError oome) {
                              Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                              // If memory runs out while scaling or blurring, setImageBitmap has
                              // not run yet, so the unblurred image becomes the background
                              // instead.
                              frameLayout.setBackground(backgroundImage.getDrawable());
                          }
                      } else {
                          // Any setting other than empty or "Y" shows the image unblurred.
                          frameLayout.setBackground(backgroundImage.getDrawable());
                      }
                  }
                  @Override
                  public void onError() {
                      // On failure the container keeps whatever background the layout gives it.
                      Log.i("INFO","Failed to Load Background Image with Picasso...");
                  }
              });

              // getJSONObject and getString throw JSONException when the "balance" object or its
              // card name is missing. That jumps to the catch below and leaves every view after
              // this point unbound.
              String virtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");

              TextView virtualCardNameText = view.findViewById(R.id.text_virtual_card_name);
              virtualCardNameText.setText(virtualCardName);

              // refreshView fills this with the currency symbol followed by the balance.
              virtualCardBalance = view.findViewById(R.id.text_virtual_card_balance);

              reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
              // refreshView rebuilds the buttons in this container; the scroll view around it
              // supplies the scroll position that is kept across those rebuilds.
              reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

              paymentAmount = view.findViewById(R.id.text_balance_moneris_payment_amount);

              selectPaymentMethodButton = (Button) view.findViewById(R.id.button_balance_moneris_select_payment_method);

              // The handler reads the selection fields at click time, so it sends whatever
              // refreshView last displayed.
              selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                      view.playSoundEffect(SoundEffectConstants.CLICK);

                      // Set required parameters for Payment Screen
                      // - Reload Amount
                      // - Bonus Amount
                      String reloadAmount = (selectedReloadAmount != null ? selectedReloadAmount : "0");
                      // The "0" defaults apply when no amount or no bonus was chosen; refreshView
                      // keeps the button disabled while no amount is selected.
                      String bonusAmount =  (!selectedBonusAmount.isEmpty() ? selectedBonusAmount : "0");
                      // The payment screen receives both values as strings and is shown with a
                      // back button.
                      HashMap<String, String> paymentDetailsExtras = new HashMap<>();
                      paymentDetailsExtras.put("com.jalvator.Washlink.KEY_BALANCE_RELOAD_AMOUNT", reloadAmount);
                      paymentDetailsExtras.put("com.jalvator.Washlink.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmount);

                      // Display Payment Screen
                      ((TabsActivity) getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, paymentDetailsExtras);

                  }
              });

              // The three animations slide the card in from the top, the call-to-action and the
              // reload row from the left, and the bottom block from below.
              Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
              Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
              Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

              RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
              RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_moneris_bottom_container);
              TextView callToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

              virtualCardContainer.startAnimation(slideInTop);
              callToAction.startAnimation(slideInLeft);
              reloadButtonScrollview.startAnimation(slideInLeft);
              bottomContainer.startAnimation(slideInBottom);

          } catch (JSONException jse) {
              // A JSON error is only logged: views bound before the failing call stay bound and
              // the rest stay null.
              Log.e("ERROR","Exception Occurred... Message [" + jse.getMessage() + "]");
          }

      }

      @Override
      public void onStart() {

          Log.i("INFO","Inside BalanceMonerisFragment onStart...");

          // Always call the superclass
          super.onStart();

          // The filter matches every app-content broadcast; the receiver then narrows the match by
          // the source extra.
          final IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");

          broadcastReceiver = new BalanceMonerisFragmentReceiver(BalanceMonerisFragment.this);
          // The receiver is registered before getAppContent is requested below, so a reply to that
          // request finds it in place.
          getActivity().registerReceiver(broadcastReceiver, intentFilter);

          // Resetting here means that returning from the payment screen, or any restart, shows no
          // amount selected.
          selectedReloadAmount = null;
          selectedBonusAmount = "";

          boolean isLoggedIn = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

          // Customer data is fetched only when none is cached and the user is logged in.
          if (AppManager.getInstance().monerisCustomer == null && isLoggedIn) {
              ((BaseActivity) getActivity()).monerisGetCustomer();
          }

          ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

          // If user is logged in, then refresh the view
          if (isLoggedIn) {
              // Draws at once from the cached app content; the broadcast that getAppContent
              // triggers redraws again with the fresh content.
              refreshView();
          }

      }

      @Override
      public void onStop() {
          Log.i("INFO","Inside BalanceMonerisFragment onStop...");
          super.onStop();
          // Removes the receiver registered in onStart, so the broadcast can no longer call
          // refreshView on a stopped fragment.
          getActivity().unregisterReceiver(broadcastReceiver);
      }

      @Override
      public void onDetach() {
          Log.i("INFO","Inside BalanceMonerisFragment onDetach...");
          super.onDetach();
          // From here on, anything that reads the context field gets null.
          context = null;
      }

    /*
    ***********************************************************************************
    * End Of Section : Fragment Lifecycle
    ***********************************************************************************
    */

    /*
    ***********************************************************************************
    * Section 2 : Use-Case Specific Methods
    ***********************************************************************************
    */

    private void refreshView() {

        // Rebuilds the whole lower part of the screen from appContent and the two selection
        // fields. It runs from onStart, from the receiver and from each reload-button tap.
        Log.i("INFO","Refresh View...");

        // The views stay unset when onViewCreated returned early or failed, so there is nothing to draw.
        if (selectPaymentMethodButton == null) {
            return;
        }

        // The button is enabled exactly when an amount is selected, and its background switches
        // from the disabled drawable to the enabled one on the same condition.
        boolean enableSelectPaymentMethodButton = (selectedReloadAmount != null ? true : false);
        Drawable selectPaymentMethodButtonOriginalBackground;
        // Before Lollipop (API 21) getDrawable takes no theme argument, so each drawable lookup in
        // this method branches on the SDK level.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            selectPaymentMethodButtonOriginalBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            selectPaymentMethodButtonOriginalBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        if (enableSelectPaymentMethodButton) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                selectPaymentMethodButtonOriginalBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                selectPaymentMethodButtonOriginalBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // Get $ to append to prices
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Initialize Shared Preferences
        SharedPreferences sp = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Check if Download Credit Alert was displayed
        boolean downloadCreditAlertDisplayed = sp.getBoolean("com.jalvator.Washlink.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        // Check download credit and alert if necessary
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // optString yields an empty string when "downloadCredit" is absent, and that case is
        // skipped. Double.valueOf throws NumberFormatException on a non-numeric value, and nothing
        // in this method catches that exception.
        if (!downloadCredit.isEmpty() && Double.valueOf(downloadCredit) > 0 && !downloadCreditAlertDisplayed) {
            String alertTitle;
            String alertMessage;
            // An empty stored first name falls back to the localized generic title.
            String firstName = sp.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
            if (firstName.isEmpty()) {
                alertTitle = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONGRATULATIONS");
            } else {
                alertTitle = ("Congratulations, " + firstName + "!");
            }
            // With symbol "$" and credit "5", the message reads "You just earned a FREE $5 credit
            // on your" followed by the card name and the rest of the text.
            alertMessage = ("You just earned a FREE " + currencySymbol + downloadCredit + " credit on your " + AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName") + " for signing up and being a valued customer!");
            // The dialog is built on the fragment's context field, which is set only while the
            // fragment is attached.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // show() does not block, so the flag below is written as soon as the dialog appears,
            // not when OK is tapped.
            alertDialog.show();
            // Get an editor and set the flag to true so the Download Credit Alert
            // won't be displayed again...
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("com.jalvator.Washlink.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so a refresh right after this one sees the flag set and
            // skips the alert.
            spe.commit();
        }

        // Set the balance amount...
        String balanceAmount = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance string is shown as received, prefixed by the currency symbol; a missing
        // value shows the symbol alone.
        virtualCardBalance.setText(currencySymbol + balanceAmount);

        // Save current position of Horizontal ScrollView
        int currentScrollPosition = reloadButtonScrollview.getScrollX();

        // Clear the reloadButtonContainer
        reloadButtonContainer.removeAllViews();

        // Add a button for each reload amount
        int amountLayoutPadding = AppManager.getInstance().getPixelValueFromDpValue(10);
        // Padding of 10dp and margins of 5dp are converted to pixels for the buttons built below.
        int amountLayoutMargin = AppManager.getInstance().getPixelValueFromDpValue(5);
        // Entries are comma-separated, and runs of commas collapse so empty slots drop out. For
        // example, "10+2,,25" becomes "10+2,25" and splits into "10+2" and "25". An empty or
        // missing list still yields one entry, the empty string.
        String[] reloadAmountEntries = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts").replace(",,,", ",").replace(",,", ",").split(",");
        for(String reloadAmountEntry: reloadAmountEntries)  {
            String reloadAmount = reloadAmountEntry;
            String bonusAmount;
            // An entry looks like "amount+bonus"; the bonus part is optional
            if (reloadAmount.lastIndexOf("+") >= 0 && reloadAmount.lastIndexOf("+") + 1 < reloadAmount.length()) {
                // The bonus is the text after the last "+" when something follows it. For example,
                // "10+2" gives "2" and "10+" gives "".
                bonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            } else {
                bonusAmount = "";
            }
            // The amount is the text before the first "+", so "5+1+2" yields amount "5" and bonus
            // "2".
            if (reloadAmount.indexOf("+") >= 0) {
                reloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }
            // A final copy is needed because the click listener below captures it.
            final String clickedReloadAmount = reloadAmount;
            LinearLayout amountLayout = new LinearLayout(context);
            amountLayout.setOrientation(LinearLayout.VERTICAL);
            Drawable amountLayoutBackground;
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                amountLayoutBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            } else {
                amountLayoutBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }
            // Matching compares the amount text only, so two entries with the same amount and
            // different bonuses both show as selected.
            if (selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount)) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    //noinspection deprecation
                    amountLayoutBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    amountLayoutBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }
            // The width is 300 raw pixels, not dp, with weight 1 and the full height of the row.
            LinearLayout.LayoutParams listRowLayoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            listRowLayoutParams.setMargins(amountLayoutMargin, 0, amountLayoutMargin, 0);
            amountLayout.setLayoutParams(listRowLayoutParams);
            amountLayout.setBackground(amountLayoutBackground);
            amountLayout.setPadding(amountLayoutPadding, amountLayoutPadding, amountLayoutPadding, amountLayoutPadding);
            amountLayout.setClickable(true);
            amountLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            // A tap stores this entry's amount and bonus and then redraws the whole row, which is
            // how the highlight moves to the tapped button.
            amountLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    Log.i("INFO","Selected Reload Amount ["+clickedReloadAmount+"], Bonus Amount [" + bonusAmount + "]");
                    selectedReloadAmount = clickedReloadAmount;
                    selectedBonusAmount = bonusAmount;
                    refreshView();
                }
            });
            TextView amountText = new TextView(context);
            // ".00" is stripped for display only: "20.00" shows as "20" while "20.50" stays as is,
            // and the stored selection keeps the original text.
            amountText.setText(currencySymbol + reloadAmount.replace(".00", ""));
            amountText.setPadding(0, 0, 0, 0);
            amountText.setAllCaps(false);
            amountText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            amountText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            amountText.setTextSize(18);
            amountText.setTextColor(Color.WHITE);
            amountText.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams amountTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            amountText.setLayoutParams(amountTextLayoutParams);
            amountLayout.addView(amountText);
            // The second line appears only for entries with a bonus, e.g. "+ $2 FREE" when the
            // symbol is "$".
            if (!bonusAmount.isEmpty()) {
                TextView bonusText = new TextView(context);
                bonusText.setText("+ " + currencySymbol + bonusAmount + " FREE");
                bonusText.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                bonusText.setAllCaps(false);
                bonusText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                bonusText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                bonusText.setTextSize(11);
                bonusText.setTextColor(Color.WHITE);
                bonusText.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams bonusTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                bonusText.setLayoutParams(bonusTextLayoutParams);
                amountLayout.addView(bonusText);
            }
            // Buttons are appended in list order, which is also their left-to-right order in the
            // scroll row.
            reloadButtonContainer.addView(amountLayout);

        }

        // Restore scroll position
        reloadButtonScrollview.setScrollX(currentScrollPosition);

        // Yellow marks the prompt while nothing is selected; white shows a chosen amount.
        int paymentAmountTextColor = (selectedReloadAmount != null ? Color.WHITE : Color.YELLOW);
        // For amount "20.00", bonus "5" and symbol "$", this reads "$20 (+ $5 FREE)"; with no
        // bonus it is just "$20".
        String paymentAmountTextString = ((selectedReloadAmount != null) ?
                (selectedBonusAmount.isEmpty() ? currencySymbol + selectedReloadAmount.replace(".00", "") : currencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + currencySymbol + selectedBonusAmount + " FREE)") :
                "Select reload amount above");

        paymentAmount.setText(paymentAmountTextString);
        paymentAmount.setTextColor(paymentAmountTextColor);

        // The enabled state and background are applied last, from the values computed at the top
        // of the method.
        selectPaymentMethodButton.setEnabled(enableSelectPaymentMethodButton);
        selectPaymentMethodButton.setBackground(selectPaymentMethodButtonOriginalBackground);

    }

    /*
    ***********************************************************************************
    * End Of Section : Use-Case Specific Methods
    ***********************************************************************************
    */

    /*
    ***********************************************************************************
    * Section : Broadcast Receivers
    ***********************************************************************************
    */
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {

        /**
         * onReceive reaches the fragment through this field to trigger its redraw.
         */
        private BalanceMonerisFragment fragment=null;

        /**
         * Constructed in each onStart with the fragment itself.
         */
        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast that passes the filter is logged with its action before the source
            // check.
            Log.i("","BalanceMonerisFragmentReceiver Got Intent Action ["+intent.getAction()+"]");

            // Only the balance-refresh source triggers a redraw. Other sources of the same action
            // are ignored, and so is a broadcast without a source extra.
            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED") && intent.getStringExtra("com.jalvator.Washlink.SOURCE") != null) {
                switch (intent.getStringExtra("com.jalvator.Washlink.SOURCE")) {
                    case "com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH":
                        fragment.refreshView();
                        break;
                }
            }

        }

    }
    /*
    ***********************************************************************************
    * End Of Section : Broadcast Receivers
    ***********************************************************************************
    */

}
