/*
 * Shows the signed-in user's referral code and lets them copy it or share a prefilled invite by
 * email, Facebook, Twitter, WhatsApp or SMS. Everything shown comes from the shared app-content
 * JSON held by AppManager. Signed-out users are sent to the account overview screen along with the
 * details needed to come back here. onViewCreated wires the views and then calls refreshView,
 * which fills in the code and builds the invite texts. If the code is still the "....."
 * placeholder, refreshView asks the activity for fresh content, and the receiver registered
 * between onStart and onStop calls refreshView again once that content arrives.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCodeFragment extends Fragment {

	FrameLayout frameLayout;

	/**
	 * A new receiver is made in every onStart, and the same instance must be handed to
	 * unregisterReceiver in onStop.
	 */
	BroadcastReceiver broadcastReceiver;

	TextView referralCode;

	/**
	 * These invite texts are rebuilt by every refreshView call. The click handlers read them when
	 * tapped, not when wired, so a share sent after a background refresh carries the updated code.
	 */
	String emailInviteMessage;
	String smsInviteMessage;
	String facebookInviteMessage;
	String twitterInviteMessage;
	String whatsAppInviteMessage;
	/**
	 * Set in onViewCreated before refreshView runs, because both the invite texts and the
	 * clipboard label join it in.
	 */
	String sAppName;

	/**
	 * Held from attach until onDetach clears it. Picasso, the copy toast and the AppManager
	 * styling calls use it.
	 */
	Context context;

	/**
	 * Both onAttach overloads feed the same helper, so context is set whichever overload the
	 * platform calls.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}


	@Override
	public void onStart() 
	{
		super.onStart();
		Log.i("INFO", "Inside ReferralCodeFragment onStart...");
		// Registering in onStart and unregistering in onStop means content broadcasts only refresh
		// this screen while it is started.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new ReferralCodeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		Log.i("INFO", "Inside ReferralCodeFragment onStop...");
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");
		View view = inflater.inflate(R.layout.fragment_referral_code, container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");

		try
		{
			// Get Boolean Logged In Value via Shared Preferences
			AppManager appManager = AppManager.getInstance();
			// A missing login flag defaults to false, so a user with no saved state is treated as
			// signed out.
			SharedPreferences settings = appManager.getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			boolean userLoggedIn = settings.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

			// Get Fragment ID and Menu Item Title were we came from
			final String sFragmentId = getArguments().getString("FRAGMENT_ID");
			final String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			final boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

			// If User is not logged in, display Account Overview Fragment in Pre-Login Mode
			if (!userLoggedIn)
			{
				HashMap<String, String> accountOverviewMap = new HashMap<>();
				accountOverviewMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", sFragmentId);
				accountOverviewMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sMenuItemTitle);
				accountOverviewMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (bIncludeBackButton) ? "Y" : "N");
				accountOverviewMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_YOUR_BONUS_AWAITS"));
				accountOverviewMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));
				accountOverviewMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MEMBER_SIGN_UP"));
				accountOverviewMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));
				accountOverviewMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));

				// Display Account Overview with the fragment to return to once the user logs in
				TabsActivity tabsActivity = (TabsActivity)getActivity();
				tabsActivity.displayFragment("AccountOverview", "Welcome", bIncludeBackButton, accountOverviewMap);
				return;
			}

			FrameLayout referralCodeContainer = view.findViewById(R.id.fragment_referral_code_container);
			referralCodeContainer.setBackgroundColor(Constants.COLOR_WHITE);

			TextView topToolbarTitle = view.findViewById(R.id.top_toolbar_referral_code_title);
			topToolbarTitle.setText(sMenuItemTitle);

			ImageView backButton = view.findViewById(R.id.img_referral_code_back_button);
			backButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed BACK");
					v.playSoundEffect(SoundEffectConstants.CLICK);

					// Display More Fragment
					TabsActivity tabsActivity = (TabsActivity)getActivity();
					tabsActivity.displayFragment("More", "More", false, null);
				}
			});
			// Reads the same argument as bIncludeBackButton, so the back arrow only shows when the
			// caller asked for it.
			backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON")) ? View.VISIBLE : View.GONE);
			AppManager.getInstance().configureBackButtonImage(context, backButton);

			RelativeLayout topToolbar = view.findViewById(R.id.top_toolbar_referral_code);
			AppManager.getInstance().configureNavigationBarAppearance(context, topToolbar, topToolbarTitle, backButton);

			ImageView imageView = view.findViewById(R.id.img_referral_code_gift_box);

			// Load our Referral Bonus Image from URL
			String referralBonusImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralBonusImageUrl");
			if (referralBonusImageUrl.isEmpty() == false && referralBonusImageUrl.indexOf("http") >= 0)
			{
				Picasso.with(context).load(referralBonusImageUrl).placeholder(R.drawable.referral_bonus_loading).into(imageView);
			}

			// getJSONObject and getString throw JSONException when a key is absent. That jumps to
			// the catch and skips all the wiring below, including refreshView.
			String referralIncentiveDescription = AppManager.getInstance().appContent.getJSONObject("referralcode").getString("referralIncentiveDescription");
			TextView incentiveDescription = view.findViewById(R.id.text_referral_incentive_description);
			incentiveDescription.setText(referralIncentiveDescription);

			TextView referralHistory = view.findViewById(R.id.text_referral_history);
			referralHistory.setOnClickListener(new View.OnClickListener()
		   	{
			   	public void onClick(View v)
			   	{
					Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
					v.playSoundEffect(SoundEffectConstants.CLICK);

					TabsActivity tabsActivity = (TabsActivity)getActivity();
					tabsActivity.displayFragment("ReferralHistory", "Completed Referrals", false, null);
				}
		   	});

			sAppName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
			referralCode = view.findViewById(R.id.text_referral_code);
			referralCode.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Touched Referral Code...");
					// The code is read from the app content at tap time rather than from the
					// TextView. While it is still the "....." placeholder, nothing is copied and
					// no toast is shown.
					String code = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");
					if (code.equals(".....") == false)
					{
						ClipboardManager clipboard = (ClipboardManager)AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(sAppName + " Referral Code", code);
						clipboard.setPrimaryClip(clip);
						Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			});

			ImageButton emailInviteButton = view.findViewById(R.id.button_referral_email_invite);
			emailInviteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed EMAIL INVITE");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// The email body is HTML, with <strong> and <br /> in refreshView's text, so
					// Html.fromHtml turns it into styled text. The subject is the localized
					// prefix, then the app name, then "!".
					emailIntent.setType("text/email");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
					startActivity(Intent.createChooser(emailIntent, "Send Email"));
				}
			});

			ImageButton facebookInviteButton = view.findViewById(R.id.button_referral_facebook_invite);
			facebookInviteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed FACEBOOK INVITE");
					v.playSoundEffect(SoundEffectConstants.CLICK);

					// Default to FaceBook Share URL
					String sShareURL = "https://www.facebook.com";

					// The saved location id defaults to "". The loop stops at the first location
					// whose locationId matches it. With no match, locationUrl stays null and the
					// plain Facebook address is opened. A match with no locationWebAddress gives
					// "" rather than null, so the sharer URL is built with an empty u parameter.
					String sLocationId = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

					JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
					String locationUrl = null;
					JSONObject locationJSON;
					String locId;

					int i;
					for (i = 0; i < locations.length(); i++)
					{
						locationJSON = locations.optJSONObject(i);
						locId = locationJSON.optString("locationId");
						if (sLocationId.equals(locId))
						{
							locationUrl = locationJSON.optString("locationWebAddress");
							break;
						}

					}

					if (null != locationUrl)
					{
						try
						{
							String encodedURL = URLEncoder.encode(locationUrl, "UTF-8");
							sShareURL = "https://www.facebook.com/sharer/sharer.php?u="+encodedURL;
						}
						catch (Exception ex)
						{
							Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
						}
					}

					Log.i("INFO", "Facebook URL for Sharing [" + sShareURL + "]");

					Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
					facebookIntent.setData(Uri.parse(sShareURL));
					startActivity(facebookIntent);
				}
			});

			ImageButton twitterInviteButton = view.findViewById(R.id.button_referral_twitter_invite);
			twitterInviteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed TWITTER INVITE");
					v.playSoundEffect(SoundEffectConstants.CLICK);

					// Default to Twitter Home
					String sShareURL = "https://www.twitter.com";

					// If encoding throws, sShareURL keeps the Twitter home address, so a browser
					// view still opens.
					try
					{
						// URLEncoder turns spaces into "+" and escapes the embedded store links,
						// so the whole message arrives as one text parameter.
						String encodedURL = URLEncoder.encode(twitterInviteMessage, "UTF-8");
						sShareURL = "https://twitter.com/intent/tweet?text="+encodedURL;
					}
					catch (Exception ex)
					{
						Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
					}

					Log.i("INFO", "Twitter URL for Sharing [" + sShareURL + "]");

					Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
					twitterIntent.setData(Uri.parse(sShareURL));
					startActivity(twitterIntent);
				}
			});

			ImageButton whatsAppInviteButton = view.findViewById(R.id.button_referral_whatsapp_invite);
			whatsAppInviteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.i("INFO", "Pressed WHATSAPP INVITE");
					v.playSoundEffect(SoundEffectConstants.CLICK);

					// Default to WhatsApp Home
					String sShareURL = "https://www.whatsapp.com/";

					try
					{
						// Same scheme as the Twitter button: the encoded message becomes the
						// prefilled text, and on failure the WhatsApp home page opens instead.
						String encodedURL = URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
						sShareURL = "https://wa.me/?text="+encodedURL;
					}
					catch (Exception ex)
					{
						Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
					}

					Log.i("INFO", "WhatsApp URL for Sharing [" + sShareURL + "]");

					Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
					whatsAppIntent.setData(Uri.parse(sShareURL));
					startActivity(whatsAppIntent);
				}
			});

			TextView referralCodeTitle = view.findViewById(R.id.text_referral_code_title);
			TextView referralHistoryTitle = view.findViewById(R.id.text_referral_history);
			TextView shareTitle = view.findViewById(R.id.text_referral_share_title);

			// Fall back to the localized title if not set in App Content
			String value = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");
			referralCodeTitle.setText((value.isEmpty()) ? AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REFERRAL_CODE_FRAGMENT_TITLE") : value);
			referralHistoryTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
			shareTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));

			// Runs last, because refreshView needs both referralCode and sAppName to be assigned
			// above.
			refreshView();
		}
		catch(JSONException ex)
		{
			Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
		}
	}

	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
		super.onDetach();
		// Cleared so the fragment does not keep the detached activity reachable; any later use of
		// context before the next attach sees null.
		context = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.i("INFO", "Got Request Permission Result");

		// Only request code 40000 is handled, and any other code is ignored. Granting it opens the
		// SMS composer straight away with the current SMS invite text.
		switch (requestCode) {
			case 40000: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					Log.i("INFO", "Permission for SEND SMS Granted");
					sendSmsButtonPressed();
				} else {

					Log.i("INFO", "Permission for SEND SMS Denied");
				}
				return;
			}
		}
	}

	/**
	 * Puts the current code on screen and rebuilds all invite texts from the app content. The
	 * "....." placeholder triggers a fetch tagged with the referral-refresh source, and the
	 * receiver reacts only to that tag by calling this method again. So each refresh that still
	 * sees the placeholder asks for content once more.
	 */
	private void refreshView()
	{
		Log.i("INFO", "Refresh View");

		// Refresh the Referral Code
		String code = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");
		referralCode.setText(code);

		if (code.equals(".....") == true)
		{
			// Fetch the latest App Content from our Web Service
			BaseActivity baseActivity = (BaseActivity)getActivity();
			baseActivity.getAppContent("com.jalvator.Washlink.SOURCE_REFERRAL_CODE_REFRESH");
		}

		// Refresh the Invite Message(s)
		String referralBonusUsd = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");
		String appStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
		String googlePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
		String userFirstName = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
		String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
		String currencySymbol = AppManager.getInstance().getCurrencySymbol();

		emailInviteMessage = ((userFirstName.isEmpty()) ? "Just" : (userFirstName + " just")) + " gave you a FREE " + currencySymbol + referralBonusUsd + " credit on "+ sAppName + "! To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + code + "'</strong> on the payment screen inside the app.<br /><br />iOS Download: " + appStoreUrl + "<br />Android Download: " + googlePlayStoreUrl;
		smsInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUsd + " credit on "+ sAppName + "! Just enter my referral code '" + code + "' on the payment screen inside the app to claim your award. The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;
		facebookInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUsd + " credit on "+ sAppName + "! Just enter my referral code '" + code + "' on the payment screen inside the app to claim your award. The iOS download link is: " + appStoreUrl + " and the Android download link is: " + googlePlayStoreUrl;
		twitterInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUsd + " credit on "+ sAppName + "! Just enter '" + code + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;
		whatsAppInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUsd + " credit on "+ sAppName + "! Just enter '" + code + "' as your referral code in iOS " + appStoreUrl + " or Android " + googlePlayStoreUrl;

		// Italian invite messages
		if ("it".equals(languageCode) == true)
		{
			emailInviteMessage = ((userFirstName.isEmpty()) ? "Ti ha appena" : (userFirstName + " ti ha appena")) + " donato €" + referralBonusUsd + " di credito GRATUITO da usare con l'APP "+ sAppName + "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati di inserire il codice passaparola <strong>'" + code + "'</strong> in fase di pagamento all'interno dell'APP.<br /><br />iOS APP: " + appStoreUrl + "<br />Android APP: " + googlePlayStoreUrl;
			whatsAppInviteMessage = "Hai appena ricevuto €" + referralBonusUsd + " di credito GRATUITO da usare con l'APP "+ sAppName + "! Per riscattare il credito gratuito, scarica l'APP e assicurati di inserire il codice passaparola '" + code + "' in fase di pagamento all'interno dell'APP iOS " + appStoreUrl + " o Android " + googlePlayStoreUrl;
		}
	}

	/**
	 * Sends refreshView to the fragment it was built with, but only for app-content broadcasts
	 * whose source extra is the referral-refresh tag. Fetches started for other reasons are
	 * ignored.
	 */
	public class ReferralCodeFragmentReceiver extends BroadcastReceiver
	{
		private ReferralCodeFragment fragment = null;

		public ReferralCodeFragmentReceiver(final ReferralCodeFragment inFragment)
		{
			fragment = inFragment;
		}

		public void onReceive(Context context, Intent intent)
		{
			Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED"))
			{
				String source = intent.getStringExtra("com.jalvator.Washlink.SOURCE");
				// The constant is written first, so a broadcast with no source extra compares
				// against null without throwing.
				if ("com.jalvator.Washlink.SOURCE_REFERRAL_CODE_REFRESH".equals(source))
				{
					// Refresh View if we received App Content
					fragment.refreshView();
				}
			}
		}
	}

	/**
	 * The "smsto:" address carries no number, so the user picks the recipients in the messaging
	 * app. The invite goes in the "sms_body" extra.
	 */
	private void sendSmsButtonPressed()
	{
		Log.i("INFO", "Send SMS Button Pressed");

		// Open up SMS Application so the user can decide who to send the SMS to (and when)
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		smsIntent.setType("text/plain");
		smsIntent.putExtra("sms_body", smsInviteMessage);

		// resolveActivity returns null when no installed app can take this intent. In that case
		// nothing is started and the tap does nothing, instead of startActivity throwing.
		if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null)
		{
			startActivity(smsIntent);
		}
	}
}
