/*
 * Hosts the app's tabbed screen: a bottom bar of Home, up to three feature tabs and More, with a
 * fragment container above it that shows one fragment at a time. refreshView builds the bar from
 * AppManager's shared appContent and menuItems JSON, and displayFragment builds fragments from
 * their class names. onCreate restores that JSON from the saved state before the first
 * refreshView, and a receiver registered in onStart and removed in onStop rebuilds the bar when
 * menu items arrive. Back presses, swipes, activity results and payment-page callbacks are passed
 * by reflection to whatever fragment is current.
 */
package com.jalvator.Washlink.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManagerListener;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;
import com.jalvator.Washlink.utilities.RealexConsumerResponse;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class TabsActivity extends BaseActivity implements HPPManagerListener<RealexConsumerResponse> {
	BroadcastReceiver broadcastReceiver;
	/**
	 * touchDownX is recorded on ACTION_DOWN and compared with touchUpX on ACTION_UP to detect a
	 * horizontal swipe.
	 */
	private float touchDownX, touchUpX;
	/**
	 * Button index of the highlighted tab: 0 is Home, 1 to 3 are feature tabs, and More follows
	 * the last feature index.
	 */
	Integer selectedTabIndex = 0;
	LinearLayout bottomButtonBar;
	View separatorLine;
	/**
	 * Tint for the selected tab's icon and label (dark red); notSelectedColor (dark grey) is used
	 * for every other tab.
	 */
	int selectedColor = Color.rgb(150, 0, 0);
	int notSelectedColor = Color.rgb(80, 80, 80);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		Log.i("", "Inside TabsActivity onCreate... savedInstanceState is null ["
				+ (savedInstanceState == null) + "]");

		// The JSON is restored only when the singleton fields are empty, so data still held in
		// memory is never replaced by the saved copy. This must run before refreshView, which
		// starts LoadingActivity when either value is missing.
		try {
			if (savedInstanceState != null) {
				Log.i("INFO", "AppManager.appContent null ["
						+ (AppManager.getInstance().appContent == null)
						+ "], JSON_APP_CONTENT null ["
						+ (savedInstanceState.getString("JSON_APP_CONTENT") == null)
						+ "]");
				Log.i("INFO", "AppManager.menuItems null ["
						+ (AppManager.getInstance().menuItems == null)
						+ "], JSON_MENU_ITEMS null ["
						+ (savedInstanceState.getString("JSON_MENU_ITEMS") == null)
						+ "]");
				if (AppManager.getInstance().appContent == null
						&& savedInstanceState
								.getString("JSON_APP_CONTENT") != null) {
					AppManager.getInstance().appContent = new JSONObject(
							savedInstanceState
									.getString("JSON_APP_CONTENT"));
				}
				if (AppManager.getInstance().menuItems == null
						&& savedInstanceState
								.getString("JSON_MENU_ITEMS") != null) {
					AppManager.getInstance().menuItems = new JSONArray(
							savedInstanceState
									.getString("JSON_MENU_ITEMS"));
				}
			}
		} catch (JSONException je) {
			Log.e("ERROR",
					"Exception Occurred... Message [" + je.getMessage() + "]");
		}

		bottomButtonBar = (LinearLayout) findViewById(R.id.bottom_tabs_container);
		separatorLine = (View) findViewById(R.id.separator_line_bottom_tabs);
		
		// Needs bottomButtonBar and separatorLine, so the views must be looked up first.
		refreshView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("", "Inside TabsActivity onStart...");
		// A new receiver is made on every start and paired with unregisterReceiver in onStop;
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalvator.Washlink.WEB_SERVICE_MENU_ITEMS_RECEIVED");
		this.broadcastReceiver = new TabsActivityReceiver(this);
		registerReceiver(this.broadcastReceiver, filter);
		SharedPreferences settings = AppManager.getInstance()
				.getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String appIdString = settings.getString("com.jalvator.Washlink.KEY_APP_ID", "");
		String locationIdString = settings.getString("com.jalvator.Washlink.KEY_LOCATION_ID",
				"");
		Log.i("", "Network App... Current App ID [" + appIdString
				+ "], Current Location ID [" + locationIdString + "]");
		checkAppVersion();
	}

	@Override
	protected void onStop() {
		Log.i("", "Inside TabsActivity onStop...");
		unregisterReceiver(this.broadcastReceiver);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("INFO", "Inside TabsActivity onPause...");
		// Clearing the flag here means the Messages redirect in onResume happens once per opened
		// notification, not on every later resume.
		AppManager.getInstance().openedPushNotification = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("INFO", "Inside TabsActivity onRestart...");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("INFO", "Inside TabsActivity onResume...");
		if (AppManager.getInstance().openedPushNotification) {
			Log.i("INFO",
					"Navigate to Messages View Since Push Notification Was Opened");
			// Shows Messages with a back button and marks More as the selected tab.
			displayFragment(
					"Messages",
					AppManager
							.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_MESSAGES"),
					true, null);
			highlightSelectedTab("more");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Uses public getMethod, so the fragment's onActivityResult must be public, declared or
		// inherited, with the exact (int, int, Intent) signature; any failure is only logged.
		Fragment currentFragment = this.getFragmentManager().findFragmentById(
				R.id.fragment_container);
		Log.i("INFO",
				"Inside TabsActivity onActivityResult... Request Code ["
						+ requestCode + "], Result Code [" + resultCode
						+ "], Current Fragment [" + currentFragment.toString() + "]");
		try {
			// Route this onActivityResult() to the current fragment.
			Method method = currentFragment.getClass().getMethod(
					"onActivityResult", int.class, int.class, Intent.class);
			Log.i("INFO",
					"Found Method [" + method.toString() + "]... Invoking It...");
			method.invoke(currentFragment, requestCode, resultCode, data);
		} catch (Exception e) {
			Log.e("ERROR", "Unable to Find Method [onActivityResult]");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.i("INFO", "Inside TabsActivity onSaveInstanceState...]");
		if (AppManager.getInstance().appContent != null) {
			savedInstanceState.putString("JSON_APP_CONTENT",
					AppManager.getInstance().appContent.toString());
		}
		if (AppManager.getInstance().menuItems != null) {
			savedInstanceState.putString("JSON_MENU_ITEMS",
					AppManager.getInstance().menuItems.toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("INFO", "Inside TabsActivity onRestoreInstanceState...");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent touchevent) {
		// Listen for Swipe to Left
		switch (touchevent.getAction()) {
		// when user first touches the screen we get the x coordinate
		case MotionEvent.ACTION_DOWN: {
			// Only the x coordinate matters; vertical movement is ignored.
			touchDownX = touchevent.getX();
			break;
		}
		case MotionEvent.ACTION_UP: {
			touchUpX = touchevent.getX();
			// Positive deltaX means the finger moved left. Example: down at 500 and up at 250 give
			// 250, which is over the 200-pixel threshold, so swipeLeft is called. Down at 250 and
			// up at 500 give -250 and do nothing.
			float deltaX = this.touchDownX - this.touchUpX;

			if (Math.abs(deltaX) > 200) {
				// Right to Left Swipe
				if (deltaX > 0) {
					// Call method on current fragment called swipeLeft()
					Fragment currentFragment = this.getFragmentManager()
							.findFragmentById(R.id.fragment_container);
					if (currentFragment != null) {
						Log.i("INFO",
								"Swipe Left Detected... Current Fragment ["
										+ currentFragment.toString()
										+ "], Delta X [" + deltaX + "]");
						try {
							Method method = currentFragment.getClass()
									.getMethod("swipeLeft");
							method.invoke(currentFragment);
						} catch (Exception e) {
							Log.e("ERROR",
									"Unable to Find Method [swipeLeft]");
						}

					}
				}
			}
			break;
		}
		}

		// The event always goes on to the normal dispatch, so a swipe does not stop taps or
		// scrolling in the fragment.
		return super.dispatchTouchEvent(touchevent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Logs the orientation of the screen
		Log.i("INFO",
				"Inside TabsActivity onConfigurationChanged... Orientation ["
						+ newConfig.orientation
						+ "] (ORIENTATION_LANDSCAPE = "
						+ Configuration.ORIENTATION_LANDSCAPE
						+ ", ORIENTATION_PORTRAIT = "
						+ Configuration.ORIENTATION_PORTRAIT + ")");
	}

	@Override
	public void onBackPressed() {
		Log.i("INFO", "Inside TabsActivity onBackPressed...");
		boolean backButtonPressedForFragment = false;
		Fragment currentFragment = this.getFragmentManager().findFragmentById(
				R.id.fragment_container);

		if (currentFragment != null) {
			Log.i("INFO",
					"Current Fragment [" + currentFragment.getClass().getSimpleName() + "]");
			// If the fragment has a public onBackPressed that returns normally, the activity stays
			// open. A missing method or an exception thrown inside it leaves the flag false, so
			// the default handling finishes the activity.
			try {
				// Call method on current fragment called onBackPressed()
				Method method = currentFragment.getClass().getMethod(
						"onBackPressed");
				method.invoke(currentFragment);
				backButtonPressedForFragment = true;
			} catch (Exception e) {
				Log.e("ERROR", "Unable to Find Method [onBackPressed]");
			}

		}

		// "The default implementation simply finishes the current activity"...
		// so only invoke super.onBackPressed() when the fragment did not
		// handle the back button press
		if (!backButtonPressedForFragment) {
			super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("INFO", "Inside TabsActivity onDestroy...");
	}

	@Override
	public void hppManagerCompletedWithResult(
			RealexConsumerResponse consumerResponse) {
		Log.i("INFO", "[TabsActivity] Realex HPP Operation Succeeded! Response ["
				+ consumerResponse.toString() + "]");

		// Payment results go to the fragment shown now, so the fragment that opened the payment
		// page must still be current and must offer a public
		// hppManagerCompletedWithResult(RealexConsumerResponse).
		Fragment currentFragment = this.getFragmentManager().findFragmentById(
				R.id.fragment_container);
		Log.i("INFO", "Current Fragment [" + currentFragment.toString() + "]");
		try {
			// Call method on current fragment called hppManagerCompletedWithResult()
			Method method = currentFragment.getClass().getMethod(
					"hppManagerCompletedWithResult", RealexConsumerResponse.class);
			method.invoke(currentFragment, consumerResponse);
		} catch (Exception e) {
			Log.e("ERROR", "Unable to Find Method [hppManagerCompletedWithResult]");
		}
	}

	@Override
	public void hppManagerFailedWithError(HPPError error) {
		Log.i("INFO",
				"[TabsActivity] Realex HPP Operation Failed with Error... Error ["
						+ error.getMessage() + "], Stack Trace ["
						+ Log.getStackTraceString(error.getCause()) + "]");
		
		// Same routing as the success case; the fragment needs a public
		// hppManagerFailedWithError(HPPError).
		Fragment currentFragment = this.getFragmentManager().findFragmentById(
				R.id.fragment_container);
		Log.i("INFO", "Current Fragment [" + currentFragment.toString() + "]");
		try {
			// Call method on current fragment called hppManagerFailedWithError()
			Method method = currentFragment.getClass().getMethod(
					"hppManagerFailedWithError", HPPError.class);
			method.invoke(currentFragment, error);
		} catch (Exception e) {
			Log.e("ERROR", "Unable to Find Method [hppManagerFailedWithError]");
		}
	}

	@Override
	public void hppManagerCancelled() {
		Log.i("INFO", "[TabsActivity] Realex HPP Operation Was Cancelled");

		// Same routing again, with a public no-argument hppManagerCancelled on the fragment.
		Fragment currentFragment = this.getFragmentManager().findFragmentById(
				R.id.fragment_container);
		Log.i("INFO", "Current Fragment [" + currentFragment.toString() + "]");
		try {
			// Call method on current fragment called hppManagerCancelled()
			Method method = currentFragment.getClass().getMethod(
					"hppManagerCancelled");
			method.invoke(currentFragment);
		} catch (Exception e) {
			Log.e("ERROR", "Unable to Find Method [hppManagerCancelled]");
		}
	}
	
	/**
	 * Gives fragments access to the tab bar built by refreshView.
	 */
	public LinearLayout getBottomButtonBar() {
		return bottomButtonBar;
	}

	/**
	 * Compares the running version "1.2" with appContent.app.androidVersion and shows an update
	 * dialog at most once per hour. Nothing happens when appContent is not loaded yet.
	 */
	private void checkAppVersion() {
		Log.i("", "Check App Version");

		Context context = this.getApplicationContext();
	    SharedPreferences settings = context.getSharedPreferences(
	    	"com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		
		boolean appVersionOutdated = false;
		boolean appContentAvailable = AppManager.getInstance().appContent != null;
		if (appContentAvailable) {
			String latestAppVersion = AppManager.getInstance().appContent
				.optJSONObject("app")
				.optString("androidVersion");
			String currentAppVersion = "1.2";
			// Remove any periods from versions so they can be converted to int for comparison...
			currentAppVersion = currentAppVersion.replace(".", "");
			latestAppVersion = latestAppVersion.replace(".", "");
			// ...then cut the longer version down to the length of the shorter one
			if (currentAppVersion.length() > latestAppVersion.length()) {
				currentAppVersion = currentAppVersion.substring(0, latestAppVersion.length());
			}
			if (latestAppVersion.length() > currentAppVersion.length()) {
				latestAppVersion = latestAppVersion.substring(0, currentAppVersion.length());
			}
			// Integer.valueOf throws NumberFormatException on an empty or non-numeric string, for
			// example when androidVersion is missing. It is caught here and the version is then
			// treated as current.
			try {
				Integer currentAppVersionInt = Integer.valueOf(currentAppVersion);
				Integer latestAppVersionInt = Integer.valueOf(latestAppVersion);
				appVersionOutdated = currentAppVersionInt < latestAppVersionInt;
			} catch (NumberFormatException nfe) {
				Log.e("ERROR", "Unable to Compare App Versions [" + nfe.getMessage() + "]");
			}
			
			String appName = AppManager.getInstance().appContent
					.optJSONObject("app")
					.optString("appName");

			// Check timestamp to see if the app should prompt the user to update
			// if the prompt was made less than an hour ago, don't prompt again
			Long appUpdatePromptLastDisplayed = settings.getLong(
					"com.jalvator.Washlink.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT", 0l);
			Date currentTime = new Date();
			long timeSinceLastAppUpdatePrompt = 
					currentTime.getTime() - appUpdatePromptLastDisplayed;
			Log.i("", "Current App Version [" + currentAppVersion
				+ "], Latest App Version [" + latestAppVersion + "]"
				+ ", Milliseconds Since Last Prompt ["
				+ timeSinceLastAppUpdatePrompt + "]"
				+ ", Version Outdated [" + appVersionOutdated + "]");
			if (appVersionOutdated
					&& currentTime.getTime()
							- appUpdatePromptLastDisplayed > 3600 * 1000) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle("\"" + appName + "\" Is Out of Date");
				// Add paragraph return between messages
				alertDialog
						.setMessage("You are currently running version"
								+ " "
								+ "1.2"
								+ " and the latest version is "
								+ AppManager.getInstance().appContent
										.optJSONObject("app")
										.optString("androidVersion")
								+ ", so your app may not function as expected."
								+ "\n\n"
								+ "Please go to the Google Play Store and click the Update button.");
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
							// Dismisses the dialog, then opens the store page.
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								displayGooglePlayStoreAppPage();
							}
						});
				alertDialog.show();

				// Persist timestamp
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("com.jalvator.Washlink.KEY_TIMESTAMP_OF_LAST_UPDATE_PROMPT",
						currentTime.getTime());
				editor.commit();
			}
		}
	}

	private void displayGooglePlayStoreAppPage() {
		// The URL comes from appContent.app.googlePlayStoreUrl and is opened with ACTION_VIEW, so
		// whichever app handles that URL shows it.
		String urlString = AppManager.getInstance().appContent
				.optJSONObject("app").optString("googlePlayStoreUrl");
		
		Log.i("", "Display Google Play Store App Page... URL [" + urlString
				+ "]");

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlString));
		startActivity(intent);
	}
	
	// Called after AppContent and/or Menu Items Refreshed
	private void refreshView() {
		// Both JSON sources must be loaded before the bar can be built; otherwise control goes to
		// LoadingActivity.
		boolean appContentAvailable = AppManager.getInstance().appContent != null;
		boolean menuItemsAvailable = AppManager.getInstance().menuItems != null;
		Log.i("", "Tab Activity Refresh View... App Content Loaded ["
				+ appContentAvailable + "], Menu Items Loaded ["
				+ menuItemsAvailable + "]");

		if (appContentAvailable && menuItemsAvailable) {
			// Add Click Event for Menu Items
			View.OnClickListener clickedMenuItem = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each button's MenuItem tag gives its index, name and fragment; the stored
					// fragmentId already has any payment suffix from the build loop.
					TabsActivity.this.selectedTabIndex = ((MenuItem) v.getTag()).getButtonIndex();
					String menuItemName = ((MenuItem) v.getTag()).getMenuItemName();
					String fragmentId = ((MenuItem) v.getTag()).getFragmentId();
					Log.i("INFO", "Clicked Menu Item [" + TabsActivity.this.selectedTabIndex
							+ "], ID [" + ((MenuItem) v.getTag()).getMenuItemId()
							+ "], Fragment ID [" + fragmentId + "]");

					// Click sound feedback for button press. Generic for all buttons.
					v.playSoundEffect(SoundEffectConstants.CLICK);

					// Highlight selected menu item tab and unselect previous one
					LinearLayout buttonBar = (LinearLayout) TabsActivity.this
							.findViewById(R.id.bottom_tabs_container);
					// Colours are set by comparing the selected index with each tab's stored index.
					for (int i = 0; i < buttonBar.getChildCount(); i++) {
						// Every child of the bar is assumed to have a MenuItem tag, an ImageView
						// at child 0 and a TextView at child 1, as built by getMenuButton.
						LinearLayout button = (LinearLayout) buttonBar.getChildAt(i);
						int color = (TabsActivity.this.selectedTabIndex == ((MenuItem) button.getTag()).getButtonIndex())
								? TabsActivity.this.selectedColor 
								: TabsActivity.this.notSelectedColor;
						((ImageView) button.getChildAt(0)).setColorFilter(color);
						((TextView) button.getChildAt(1)).setTextColor(color);
					}

					// Navigate to fragment selected (based on menu item id)
					TabsActivity.this.displayFragment(fragmentId, menuItemName, false, null);
				}
			};
			
			// Remove all added views
			bottomButtonBar.removeAllViews();
			// Get the feature to display initially and the fragment for the Home button
			String defaultFeatureId = AppManager.getInstance().appContent
					.optJSONObject("styles").optString("defaultFeatureId");
			String homeFragmentName = AppManager.getInstance().appContent
					.optJSONObject("styles").optString("homeFragmentId");
			// An empty homeFragmentId falls back to HomeDashboard.
			if (homeFragmentName == null || homeFragmentName.isEmpty()) {
				// set default
				homeFragmentName = "HomeDashboard";
			}

			// Find the initial fragment and selected tab from the default feature
			String initialFragmentId = homeFragmentName;
			// Uses the same limit of three items as the build loop, so a default feature can only
			// be one of the buttons shown. When nothing matches, selectedTabIndex keeps its
			// current value, which is 0 (Home) in a new activity.
			for (int i = 0; i < AppManager.getInstance().menuItems.length()
					&& i < 3; i++) {
				JSONObject menuItem = AppManager.getInstance().menuItems
						.optJSONObject(i);
				// A "Contact" feature is shown with the Locations fragment.
				String fragmentName = menuItem.optString("fragmentId").equals(
						"Contact") ? "Locations" : menuItem
						.optString("fragmentId");
				if (defaultFeatureId != null && !defaultFeatureId.isEmpty()
						&& defaultFeatureId.equals(menuItem.optString("id"))) {
					// i + 1 matches the index given to that item's button below, because index 0
					// belongs to Home.
					selectedTabIndex = i + 1;
					initialFragmentId = fragmentName;
				}
			}

			String titleAllCapsSetting = AppManager.getInstance().appContent
					.optJSONObject("styles").optString("menuItemTitleAllCaps");
			// Only the exact value "Y" turns on upper-case titles; Home and More are changed,
			// while feature names keep their own case.
			boolean allCaps = titleAllCapsSetting != null
					&& "Y".equals(titleAllCapsSetting);

			// Home button
			MenuItem homeItem = new MenuItem(0, "home", allCaps ? "HOME" : "Home",
					homeFragmentName, null);
			// getMenuButton reads selectedTabIndex, so the default-feature loop must run first for
			// the right tab to be tinted when built.
			LinearLayout homeButton = getMenuButton(homeItem);
			homeButton.setTag(homeItem);
			homeButton.setOnClickListener(clickedMenuItem);
			bottomButtonBar.addView(homeButton);

			// Loop through menu items
			int i;
			// i is declared outside the loop because the More button's index is worked out from
			// its final value.
			for (i = 0; i < AppManager.getInstance().menuItems.length()
					&& i < 3; i++) {
				JSONObject menuItem = AppManager.getInstance().menuItems
						.optJSONObject(i);
				Log.i("", "Menu Item... ID [" + menuItem.optString("id")
						+ "], NAME [" + menuItem.optString("featureName")
						+ "], FRAGMENT ID [" + menuItem.optString("fragmentId")
						+ "], IMAGE URL [" + menuItem.optString("imageUrl") + "]");
				String fragmentName = menuItem.optString("fragmentId").equals(
						"Contact") ? "Locations" : menuItem
						.optString("fragmentId");
				
				// Payment features map to the fragment for the configured processor. Example:
				// Balance with STRIPE becomes BalanceStripe and so BalanceStripeFragment.
				if (fragmentName.equals("Balance")
						|| fragmentName.equals("GiftCard")
						|| fragmentName.equals("NayaxMachines")) {
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
					    // Append string to refer to Stripe implementation fragment
					    fragmentName += "Stripe";
					}
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
					    // Append string to refer to Realex implementation fragment
					    fragmentName += "Realex";
					}
					if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
					    // Append string to refer to Moneris implementation fragment
					    fragmentName += "Moneris";
					}
				}
	
				// Check if fragment class actually exists in project
				String fragmentClassName = this.getPackageName()
						+ ".fragments." + fragmentName + "Fragment";
				// Items whose fragment class cannot be loaded get no button. The index still
				// advances, so the remaining indices can have gaps, for example 1 and 3.
				try {
					Class.forName(fragmentClassName);
				} catch (Exception e) {
					// No fragment found
					Log.e("ERROR", "-----------------------\n" + "Missing Fragment Class ["
							+ fragmentClassName + "]" + "\n-----------------------");
					continue;
				}
	
				// The button index is i + 1, which lines up with selectedTabIndex as set in the
				// default-feature loop.
				MenuItem featureItem = new MenuItem(i + 1, menuItem.optString("id"),
						menuItem.optString("featureName"), fragmentName,
						menuItem.optString("imageUrl"));
	
				LinearLayout button = getMenuButton(featureItem);
				button.setTag(featureItem);
				button.setOnClickListener(clickedMenuItem);
				bottomButtonBar.addView(button);
			}
	
			// After the loop i equals the smaller of the item count and 3, so More gets the index
			// one past the last feature. Example: three items give features 1 to 3 and More 4; no
			// items give More 2.
			i++;
	
			String moreMenuItemTitle = AppManager
					.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_MORE");
			if (allCaps) {
				moreMenuItemTitle = moreMenuItemTitle.toUpperCase();
			}
			MenuItem moreItem = new MenuItem(i, "more", moreMenuItemTitle, "More",
					null);
			LinearLayout button = getMenuButton(moreItem);
			button.setTag(moreItem);
			button.setOnClickListener(clickedMenuItem);
			bottomButtonBar.addView(button);
	
			// Initialize View
			this.displayFragment(initialFragmentId, "", false, null);
		} else {
			// Starts LoadingActivity without finishing this activity.
			startActivity(new Intent(this, LoadingActivity.class));
		}
	}
	
	/**
	 * selectedMenuItemId must not be null, because equals is called on it.
	 */
	public void highlightSelectedTab(String selectedMenuItemId) {
		Log.i("INFO", "Highlight Selected Tab... Menu Item ID ["
				+ selectedMenuItemId + "]");
		// Records whether a tab has been highlighted yet in this pass.
		boolean tabHighlighted = false;
		for (int i = 0; i < bottomButtonBar.getChildCount(); i++) {
			LinearLayout button = (LinearLayout) bottomButtonBar.getChildAt(i);
			String menuItemId = ((MenuItem) button.getTag()).getMenuItemId();
			int color = this.notSelectedColor;
			if (selectedMenuItemId.equals(menuItemId)
					|| (!tabHighlighted && menuItemId.equals("more"))) {
				// Also updates selectedTabIndex so it stays in step with the tint shown.
				this.selectedTabIndex = ((MenuItem) button.getTag()).getButtonIndex();
				color = this.selectedColor;
				tabHighlighted = true;
			}
			((ImageView) button.getChildAt(0)).setColorFilter(color);
			((TextView) button.getChildAt(1)).setTextColor(color);
		}
	}

	public void displayFragment(String fragmentId, String title,
			boolean includeBackButton, HashMap parametersMap) {
		Log.i("INFO", "Display Fragment [" + fragmentId + "], Title [" + title
				+ "], Include Back Button [" + includeBackButton + "]");
		
		// Fragment ids ending in "FullScreen" hide the tab bar and its separator; any other id
		// shows them again.
		int newVisibility = fragmentId.endsWith("FullScreen") ? View.GONE
				: View.VISIBLE;
		separatorLine.setVisibility(newVisibility);
		bottomButtonBar.setVisibility(newVisibility);

		// Only the bare names get a suffix. Ids already suffixed by refreshView, such as
		// "BalanceStripe", no longer match, so they are not suffixed twice.
		if (fragmentId.equals("Balance")
				|| fragmentId.equals("GiftCard")
				|| fragmentId.equals("NayaxMachines")) {
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) {
				// Append string to refer to Stripe implementation fragment
				fragmentId += "Stripe";
			}
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
				// Append string to refer to Realex implementation fragment
				fragmentId += "Realex";
			}
			if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
				// Append string to refer to Moneris implementation fragment
				fragmentId += "Moneris";
			}
		}

		// Example: "Messages" resolves to <package>.fragments.MessagesFragment.
		String fragmentClassName = TabsActivity.this.getPackageName()
				+ ".fragments." + fragmentId + "Fragment";
		try {
			// Create the fragment by class name and pass its arguments
			Bundle arguments = new Bundle();
			arguments.putString("FRAGMENT_ID", fragmentId);
			arguments.putString("MENU_ITEM_TITLE", title);
			arguments.putBoolean("INCLUDE_BACK_BUTTON",
					includeBackButton);
			arguments.putSerializable("BUNDLE_PARAMETERS_MAP",
					parametersMap);
			// newInstance needs a public no-argument constructor. On any failure the error is
			// logged and the current fragment stays in place.
			Fragment fragment = (Fragment) (Class.forName(fragmentClassName))
					.newInstance();
			fragment.setArguments(arguments);
			FragmentTransaction ft = this.getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.fragment_container, fragment);
			// commit is asynchronous, so findFragmentById returns the new fragment only after the
			// transaction has run.
			ft.commit();
		} catch (Exception e) {
			Log.e("ERROR", "Error Creating Class Instance for [" + title
					+ "], Error [" + e.getLocalizedMessage() + "]" + ", Class Name ["
					+ fragmentClassName + "]");
		}
	}

	/**
	 * Builds one tab as a vertical layout holding an icon (child 0) and a one-line label (child
	 * 1), tinted by comparing its index with selectedTabIndex.
	 */
	public LinearLayout getMenuButton(MenuItem item) {

		// MenuItem passed by clicked event
		int menuIndex = item.getButtonIndex();
		int color = (menuIndex == this.selectedTabIndex)
				? this.selectedColor 
				: this.notSelectedColor;
		int topPadding = AppManager.getInstance().getPixelValueFromDpValue(3);
		int innerPadding = AppManager.getInstance().getPixelValueFromDpValue(4);
		int imageSize = AppManager.getInstance().getPixelValueFromDpValue(30);
		LinearLayout button = new LinearLayout(this);
		button.setOrientation(LinearLayout.VERTICAL);
		// Width 0 with weight 1 makes all tabs share the bar's width equally.
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// Alpha 204 of 255 gives about 80% opaque light grey.
		button.setBackgroundColor(Color.argb(204, 230, 230, 230));
		// Sides get 3 dp, the top 8 dp and the bottom 4 dp.
		button.setPadding(topPadding, innerPadding * 2, topPadding, innerPadding);
		button.setClickable(true);
		button.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView image = new ImageView(this);
		// Any image URL that contains "http" is downloaded by Picasso; otherwise a drawable named
		// after the menu item id is used, for example "home" or "more".
		if (item.getImageUrl() != null && item.getImageUrl().indexOf("http") >= 0) {
			// Download image from the web
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Picasso.with(this)
			  .load(item.getImageUrl())
			  .into(image);
		} else {	
			// Use local drawables
			int resourceId = getResources().getIdentifier(item.getMenuItemId(), "drawable", this.getPackageName());
			// getIdentifier returns 0 when no such drawable exists, and the icon is then left
			// empty.
			if (resourceId != 0) {
				image.setImageResource(resourceId);
			}
		}
		// The colour filter tints the downloaded or local image the same way, so icons should be
		// single-colour shapes.
		image.setColorFilter(color);
		image.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize, 3));

		TextView label = new TextView(this);
		label.setText(item.getMenuItemName());
		label.setPadding(0, innerPadding, 0, 0);
		label.setAllCaps(false);
		label.setGravity(Gravity.CENTER);
		label.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		label.setTextSize(11);
		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setTextColor(color);
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		button.addView(image);
		button.addView(label);

		return button;
	}

	/**
	 * Values attached as each tab button's tag, read by the click listener and by
	 * highlightSelectedTab. It is an inner class, so each instance keeps a reference to its
	 * TabsActivity.
	 */
	public class MenuItem {
		/**
		 * Index used for selection: 0 is Home, features use their position plus one, and More
		 * comes after the last feature.
		 */
		private int buttonIndex;
		private String menuItemId, menuItemName, fragmentId, imageUrl;

		public MenuItem(int buttonIndex, String menuItemId,
				String menuItemName, String fragmentId, String imageUrl) {
			super();
			this.buttonIndex = buttonIndex;
			this.menuItemId = menuItemId;
			this.menuItemName = menuItemName;
			this.fragmentId = fragmentId;
			this.imageUrl = imageUrl;
		}

		public int getButtonIndex() {
			return buttonIndex;
		}

		public String getMenuItemId() {
			return menuItemId;
		}

		public String getMenuItemName() {
			return menuItemName;
		}

		public String getFragmentId() {
			return fragmentId;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}

	}

	public class TabsActivityReceiver extends BroadcastReceiver {

		/**
		 * Holds the activity whose bar is rebuilt; it is set once in the constructor.
		 */
		private TabsActivity activity = null;

		public TabsActivityReceiver(TabsActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "TabsActivityReceiver Got Intent Action ["
					+ intent.getAction() + "], Source ["
					+ intent.getStringExtra("com.jalvator.Washlink.SOURCE") + "]");

			// The Web Service Has Been Executed and Menu Items Received
			if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {
				// Rebuilds the bar only when the source extra says the location was refreshed;
				// other sources of the same action are ignored.
				if ("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_REFRESH"
						.equals(intent.getStringExtra("com.jalvator.Washlink.SOURCE"))) {
					// Refresh Content
					activity.refreshView();
				}
			}

		}
	}

}
