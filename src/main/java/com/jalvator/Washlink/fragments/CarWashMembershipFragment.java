/*
 * Shows the car wash membership landing screen, or sends the user to another screen when this one
 * does not apply. onViewCreated runs its checks in a fixed order: login flag, stored wash code,
 * purchased flag, then onboarding flag. At the first check that applies it hands off through
 * TabsActivity.displayFragment and returns. Otherwise it fills in the background, logo, welcome
 * text, price and colors from the shared app content JSON. While waiting for a content refresh,
 * the continue button stays disabled; the inner receiver, live between onStart and onStop, answers
 * that refresh through checkPurchasedStatus.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipFragment extends Fragment
{
	/**
	 * Looked up only after the login check passes; disabled while a content refresh is pending and
	 * re-enabled by checkPurchasedStatus.
	 */
	Button continueButton;
	/**
	 * Set by whichever onAttach overload the platform calls and cleared in onDetach; the logo load
	 * and the animations read it.
	 */
	Context context;
 	FrameLayout frameLayout;
	/**
	 * A new receiver is created in every onStart and unregistered in the matching onStop, so
	 * broadcasts are only handled while the fragment is started.
	 */
	BroadcastReceiver broadcastReceiver;
	
	/**
	 * Both onAttach overloads funnel into onAttachToContext, so context is set whichever one the
	 * platform version invokes.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashMembershipFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.i("INFO", "Inside CarWashMembershipFragment onStart...");
		
		// Only one action is registered here; the receiver narrows it further by the source extra.
		IntentFilter filter = new IntentFilter();	
		filter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");
		broadcastReceiver = new CarWashMembershipFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, filter);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.i("INFO", "Inside CarWashMembershipFragment onStop...");
		getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashMembershipFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMembershipFragment onCreateView...");
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return layoutInflater.inflate(R.layout.fragment_car_wash_membership, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMembershipFragment onViewCreated...");

		try
		{
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			boolean userLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

			// Check for Logged-In, go to Account Overview if Not Logged-In
			String fragmentId	= getArguments().getString("FRAGMENT_ID");
			// The fragment must be created with an arguments bundle; without one these calls
			// throw, and only JSONException is caught below.
			String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

			// Check for Logged-In Status
			if (!userLoggedIn) {

				// Pass Pre-Login State and Account Texts to Account Overview
				HashMap<String, String> extras = new HashMap<String, String>();
				// These pre-login values let the account overview bring the user back to this
				// screen after signing in; the boolean is stored as "Y" or "N" because the map
				// holds only strings.
				extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
				extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
				extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton) ? "Y" : "N");
				extras.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");

				extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

				extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
				extras.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");

				extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");

				((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, extras);
				// Returning skips all remaining setup, so none of the views below are populated
				// for a logged-out user.
				return;
			}

			continueButton = (Button) view.findViewById(R.id.button_car_wash_membership_continue);

			// Check for Wash Code, go to Wash Code Page if Wash Code is Present
			String washCode	= sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE", "");
			
			// The empty-string default means no wash code is stored; any non-empty code routes
			// straight to the wash code page.
			if (!washCode.isEmpty())
			{
				((TabsActivity) getActivity()).displayFragment("CarWashMembershipWashCode", "", false, null);
				return;
			}

			// Check for Car Wash Membership is Purchased, go to Check-in Page
			String purchased = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("purchased");
			Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");

			if (purchased.equals("Y"))
			{
				((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
				return;
			}

			// The button stays disabled until the receiver sees a broadcast tagged with this
			// source, which lets it tell its own refresh reply apart from others.
			continueButton.setEnabled(false);
			((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");
			
			// Check for User Completed Onboarding Pages
			boolean userCompletedOnboarding = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false);

			// The refresh request has already been sent at this point, so it still goes out even
			// when onboarding is skipped in favour of the payment page.
			if (userCompletedOnboarding) {
				((TabsActivity) getActivity()).displayFragment("CarWashMembershipPaymentStripe", "", false, null);
				return;
			}

			// Get Background Image URL
			final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

			// Get ImageView for Car Wash Background Image
			final ImageView backgroundImage = new ImageView(view.getContext());

	        // Get FrameLayout for Car Wash Membership Container
	        frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_container);
			
	        // Background Image Picasso Callback
			Callback callback = new Callback() {
				
				@Override
				public void onSuccess()
				{
					Log.i("INFO" , "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

					String backgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					
					// Blur is applied when the flag is empty or "Y"; any other value, such as "N",
					// uses the image unblurred.
					if (backgroundImageBlur.isEmpty() || (!backgroundImageBlur.isEmpty() && backgroundImageBlur.equals("Y")))
					{
						try {
							Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
	
							// Blurring a quarter-size copy keeps the work small: a 1200x800 image
							// becomes 300x200, is blurred, then scaled by 4 back to 1200x800. An
							// odd size such as 1201 truncates to 300 and returns as 1200.
							int width = (int) (originalBitmap.getWidth() * 0.25);
							int height = (int) (originalBitmap.getHeight() * 0.25);
							
							// Shrink Original Bitmap before Blurring
							Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);
							
							// Blur Bitmap Image
							Bitmap blurredBitmap = AppManager.getInstance().blurImage(newBitmap);
							
							// Scale Bitmap Image (*4 because of 25% smaller above)
							width = (int) (blurredBitmap.getWidth() * 4.0);
							height = (int) (blurredBitmap.getHeight() * 4.0);
							// The drawable is replaced only after both scaling steps succeed.
							backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, width, height, false));

							// Set Final Bitmap into FrameLayout Background
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
						catch (OutOfMemoryError oofe)
						{
							// If any allocation fails, the ImageView still holds the unblurred
							// Picasso image, which is used as the background instead.
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oofe.getMessage() + "]");
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
					}
					else
					{
						frameLayout.setBackground(backgroundImage.getDrawable());
					}
				}
				
				@Override
				public void onError()
				{
					// On failure no background is set, and the layout keeps its default.
					Log.i("INFO" , "Failed to Load Background Image with Picasso...");
				}
			}; 
	
			// Load Background Image with Picasso
	        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, callback);
			
			// Get Car Wash Logo URL
			final String carWashLogoUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");

			// Load Screen Icon Image
			final ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
	        // A blank URL leaves whatever image the layout defines.
	        if (!carWashLogoUrl.trim().isEmpty())
	        {
	        	Picasso.with(context).load(carWashLogoUrl).into(logoImageView);
	        }
	        
	        // Welcome Text 1
	        String welcomeText1 = AppManager.getInstance().appContent.getJSONObject("carwashmembership").getString("carWashWelcomeText1");
			// getString throws if "carWashWelcomeText1" is missing, which aborts the remaining
			// setup through the catch.
			final TextView welcomeText1TextView = (TextView) view.findViewById(R.id.text_car_wash_membership_welcome_1);
			welcomeText1TextView.setText(welcomeText1);
			
	        // Pricing
	        String monthlyAmount = "";
	        // The first subscription with primaryPlan "Y" supplies the price; if none matches,
	        // monthlyAmount stays "" and the text shows only the currency symbol.
	        JSONArray subscriptions = AppManager.getInstance().appContent.getJSONArray("subscriptions");
			
	        for (int i = 0; i < subscriptions.length(); i++)
	        {
	        	JSONObject subscription = subscriptions.getJSONObject(i);
	        	
	        	if ("Y".equals(subscription.optString("primaryPlan"))) {
	        		// Get Monthly Amount in US Dollars
	        		monthlyAmount = subscription.optString("monthlyAmountUSD");
	        		break;
	        	}
	        }
	        // Drops whole-dollar cents, so "19.00" becomes "19" while "19.50" is unchanged.
	        monthlyAmount = monthlyAmount.replace(".00", "");
	        final TextView pricingText = (TextView) view.findViewById(R.id.text_car_wash_membership_pricing);
	        pricingText.setText("Just " + AppManager.getInstance().getCurrencySymbol() + monthlyAmount + " Per Month");

	        // Continue Button
			continueButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Log.i("INFO", "Pressed CONTINUE...");

						// Pressing continue moves to the next onboarding page.
						swipeLeft();
					}
				});

			String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
			String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
			
	        // Colors
			if (!carWashMembershipTextColor.isEmpty())
			{
				// Colors are applied only when the style string contains "rgb"; any other format
				// is ignored and the layout color remains.
				if (carWashMembershipTextColor.indexOf("rgb") >= 0)
				{
					welcomeText1TextView.setTextColor(AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor));
				}
			}
							
			if (!carWashMembershipButtonColor.isEmpty())
			{
				if (carWashMembershipButtonColor.indexOf("rgb") >= 0)
				{
					int backgroundColorInt = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
					GradientDrawable gradientDrawable = new GradientDrawable();
					// Rounded corners of 8dp, converted to pixels, with the configured fill color.
					gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
					gradientDrawable.setShape(GradientDrawable.RECTANGLE);
					gradientDrawable.setColor(backgroundColorInt);
					continueButton.setBackground(gradientDrawable);
				}
			}
			
	        // Animations
			Animation animationTopIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			Animation animationLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
			Animation animationBottomIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

			logoImageView.startAnimation(animationTopIn);
			welcomeText1TextView.startAnimation(animationLeftIn);
			// The same Animation instance drives both text views, so they slide in together.
			pricingText.startAnimation(animationLeftIn);
			continueButton.startAnimation(animationBottomIn);
		}
		catch (JSONException je)
		{
			Log.e("ERROR", "Exception [" + je.getClass().getSimpleName() + "] Occurred... Message [" + je.getMessage() + "]");
		}
	}

	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside CarWashMembershipFragment onDetach...");
		super.onDetach();
		// Cleared after detach so the fragment does not keep the activity reachable.
		context = null;
	}
	
	public void swipeLeft()
	{
		Log.i("INFO", "Swipe Left... [" + this.toString() + "]");

		// Plays the standard click sound before switching to onboarding page 2.
		getView().playSoundEffect(SoundEffectConstants.CLICK);
		((TabsActivity) getActivity()).displayFragment("CarWashMembershipOnboarding2", "", false, null);
	}

	private void checkPurchasedStatus()
	{
		// Reads the content updated by the refresh; "Y" moves on to check-in, and anything else
		// makes the screen usable again.
		String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
		Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");

		if (purchased.equals("Y"))
		{
			((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
		}
		else
		{
			continueButton.setEnabled(true);
		}
	}

	/**
	 * Holds an explicit reference to the fragment so that onReceive can call its private
	 * checkPurchasedStatus.
	 */
	public class CarWashMembershipFragmentReceiver extends BroadcastReceiver
	{
		private CarWashMembershipFragment fragment = null;
		
		public CarWashMembershipFragmentReceiver(CarWashMembershipFragment fragment)
		{
			this.fragment = fragment;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("", "CarWashMembershipFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			
			// The action check matches the filter registered in onStart.
			if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED"))
			{
				String source = intent.getStringExtra("com.jalvator.Washlink.SOURCE");
				
				// Only refreshes requested by this fragment are acted on; other sources of the
				// same action are ignored. A missing source extra is ignored as well.
				if ("com.jalvator.Washlink.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH".equals(source))
				{
					// Runs only for this fragment's own refresh request, which was issued after
					// continueButton was assigned.
					this.fragment.checkPurchasedStatus();
				}
			}
		}
		
	}
}
