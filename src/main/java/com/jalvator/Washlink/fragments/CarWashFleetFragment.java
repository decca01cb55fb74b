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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

import org.json.JSONException;

public class CarWashFleetFragment extends Fragment {

	Context context;
	FrameLayout frameLayout;
	Button contactUsButton;
	BroadcastReceiver broadcastReceiver;

	// Called on API level 23 and above
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);

		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Context)...");

		// Attach to context for all API Levels
		onAttachToContext(context);

	}

	// DEPRECATED as of API level 23, still called on all API levels
	@Override @SuppressWarnings("deprecation")
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		Log.i("INFO", "Inside CarWashFleetFragment onAttach(Activity)...");

		this.onAttachToContext(activity);

	}

	/**
	 * Both onAttach overloads route here, so context is set however the platform attaches the
	 * fragment. It is cleared in onDetach.
	 */
	private void onAttachToContext(Context context) {
		// Set context reference
		this.context = context;
	}

	@Override
	public void onStart() {

		super.onStart();

		Log.i("INFO", "Inside CarWashFleetFragment onStart...");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");

		// Create Broadcast Receiver instance
        broadcastReceiver = new CarWashFleetFragmentReceiver(this);
		// The receiver is registered in onStart and removed in onStop, so it exists only while the
		// fragment is visible. A refresh broadcast sent while the fragment is stopped is not
		// handled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(broadcastReceiver, intentFilter);
		}

	}

	@Override
	public void onStop() {

		super.onStop();

		Log.i("INFO", "Inside CarWashFleetFragment onStop...");

		// Unregister Broadcast Receiver
        getActivity().unregisterReceiver(broadcastReceiver);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashFleetFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashFleetFragment onCreateView...");

		// Return view for the Car Wash Fleet Fragment
		return inflator.inflate(R.layout.fragment_car_wash_fleet, container, false);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashFleetFragment onViewCreated...");

		try {

			// Get Shared Preferences
			SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

			// Log In State
			boolean userLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

			final String fragmentIdToBeDisplayed = getArguments().getString("FRAGMENT_ID");
			final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
			final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

			if (!userLoggedIn) {

				// Store Fragment ID so user can be returned to this fragment after successful sign in
				HashMap<String, String> extras = new HashMap();
				// These keys let the sign-in flow return the user to this fragment with the same
				// title and back-button setting. The back-button flag is stored as "Y" or "N"
				// because the map holds only strings.
				extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentIdToBeDisplayed);
				extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
				extras.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

				String signInDescriptionString = "com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET";
				extras.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString(signInDescriptionString));

				// Execute Sign In Fragment
				((TabsActivity) getActivity()).displayFragment("AccountSignIn", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SIGN_IN"), false, extras);

				// Return to end onViewCreated()
				return;

			} else {

				// Get WashCodeFleet... if it's set, we don't have to perform the process below
				String washCodeFleet = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE_FLEET","");

				// A stored fleet wash code skips the membership check and sends the user straight
				// to the wash code screen.
				if (!washCodeFleet.isEmpty()) {

					// If set, just go straight to the CarWashFleetWashCode
					((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, null);

					// Return to end onViewCreated()
					return;

				} else {

					// User is logged in... Check to see if they are an Active Fleet Member
					String fleetMember = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("activeMember");

					Log.i("INFO", "Car Wash Active Fleet Member [" + fleetMember + "]");

					if (fleetMember.equals("Y")) {

						// User is an ACTIVE FLEET MEMBER
						String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
						// Any activation method other than "attendant" or "lpr", including an
						// empty one, leads to the check-in screen.
						if (memberActivationMethod.equals("attendant")) {
							// Display CarWashScanQrCode Fragment
							((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
						} else if (memberActivationMethod.equals("lpr")) {
							// Display CarWashLprInstructions Fragment
							((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
						} else {
							//defaults in to check in screen
							((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
						}

						// Return to end onViewCreated()
						return;

					} else {

						// NOT an ACTIVE FLEET MEMBER - Request app content refresh
						((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_CAR_WASH_FLEET_REFRESH");

						// *** CURRENT VIEW CONTENT FOR USER WE CANNOT DETERMINE IF ACTIVE FLEET MEMBER YET, OR ARE NOT AN ACTIVE FLEET MEMBER ***

					}

				}

			}

			// Reached only when the user is logged in, has no saved fleet wash code and is not an
			// active fleet member. The invitation screen is built while the content refresh
			// requested above is pending.
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
			final ImageView backgroundImage = new ImageView(view.getContext());

			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_container);

			Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

				@Override
				public void onSuccess() {

					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

					String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

					// An empty or missing "viewBackgroundImageBlur" counts as "Y", so blurring is
					// on unless the style says otherwise.
					if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

						try {

							// The cast assumes Picasso placed a BitmapDrawable in the view, which
							// holds once onSuccess runs for a network or file image. An
							// OutOfMemoryError from the scaling or blur falls back to the
							// unblurred drawable.
							Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
							bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
							bitmap = AppManager.getInstance().blurImage(bitmap);
							// Blurring at quarter size cuts the pixel count to one sixteenth, so
							// the blur is cheaper and wider. Scaling back by 4.0 restores roughly
							// the original size. A 1080x1920 image becomes 270x480, then returns
							// to 1080x1920, less any pixels lost when the int cast truncates odd
							// sizes.
							bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
							backgroundImage.setImageBitmap(bitmap);

							// Set Background Image
							frameLayout.setBackground(backgroundImage.getDrawable());

						} catch (OutOfMemoryError outOfMemoryError) {

							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");

							// DO NOT Blur and Set Background Image
							frameLayout.setBackground(backgroundImage.getDrawable());

						}

					} else {

						// DO NOT Blur and Set Background Image
						frameLayout.setBackground(backgroundImage.getDrawable());

					}

				}

				// Image failed to load
				@Override
				public void onError() {
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}

			});

			String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("carWashLogoImageUrl");

			// Attach App Logo to View
			ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);
			if (!carWashLogoImageUrl.trim().isEmpty()) {
				Picasso.with(context).load(carWashLogoImageUrl).into(appLogoImage);
			}

			String carWashFleetInvitationText = AppManager.getInstance().appContent.getJSONObject("carwashfleet").getString("carWashFleetInvitationText");

			TextView tvInvitationText = (TextView) view.findViewById(R.id.text_car_wash_fleet_invitation);
			// Set invitation text
			tvInvitationText.setText(carWashFleetInvitationText);

			// Get Contact Us Button
			contactUsButton = (Button) view.findViewById(R.id.button_car_wash_fleet_contact_us);

			// Add a click listener to the Contact Us Button
			contactUsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("INFO", "Pressed CONTACT US...");

					contactSupport();
				}
			});

			// Get text color
			String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
			TextView tvCarWashMembership = (TextView) view.findViewById(R.id.text_car_wash_fleet_title);
			// Only values containing "rgb" go to getColorWithRGB. Anything else leaves the
			// layout's default colors.
			if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
				int membershipTitleTextColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
				tvCarWashMembership.setTextColor(membershipTitleTextColor);
				// Set text color
				tvInvitationText.setTextColor(membershipTitleTextColor);
			}

			String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
			String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

			// Check the button color setting
			String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

			Boolean validTopLeftButtonColor = false;
			Boolean validBottomRightButtonColor = false;

			// If topLeft and bottomRight button colors are not null
			if (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) {
				validTopLeftButtonColor = true;
			}
			if (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) {
				validBottomRightButtonColor = true;
			}

			// Set Contact Us Button Gradient
			if (validTopLeftButtonColor && validBottomRightButtonColor) {
				// Get Button Background Color Top Left
				int buttonBackgroundColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
				// Get Button Background Color Bottom Right
				int buttonBackgroundColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

				// Create a Drawable based on the Button Background Default Color
				int colors[] = {buttonBackgroundColorTopLeft, buttonBackgroundColorBottomRight};

				// Top to Bottom
				GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						colors);
				shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				shape.setShape(GradientDrawable.RECTANGLE);
				contactUsButton.setBackground(shape);
			} else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
				// Get Button Background Color
				int buttonBackgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
				// Create a Drawable based on the Button Background Default Color
				GradientDrawable shape = new GradientDrawable();
				shape.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				shape.setShape(GradientDrawable.RECTANGLE);
				shape.setColor(buttonBackgroundColor);
				contactUsButton.setBackground(shape);
			}

			// Animation
			Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
			Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
			appLogoImage.startAnimation(slideInTopAnimation);
			tvCarWashMembership.startAnimation(slideInLeftAnimation);
			// The title and the invitation text share one Animation instance, so they run
			// together.
			tvInvitationText.startAnimation(slideInLeftAnimation);
			contactUsButton.startAnimation(slideInBottomAnimation);

			// Title
			tvCarWashMembership.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE"));

			// Contact Us Button Text
			contactUsButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US"));

			// Button Font
			AppManager.getInstance().configureActionButtonFont(context, contactUsButton);

		} catch (JSONException jsonException) {

			Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");

		}

	}

	@Override
	public void onDetach() {

		Log.i("INFO", "Inside CarWashFleetFragment onDetach...");

		// Clearing context after detach avoids holding the activity once the fragment leaves it.
		super.onDetach();

		// Remove context reference
		context = null;

	}

	private void contactSupport() {

		String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

		Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

		// Any method other than "email", including an empty one, falls back to dialing the contact
		// phone number.
		if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {

			String emailAddress;
			// Get contact email address
			emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

			// Get fleet account contact email
			String fleetEmailAddress = AppManager.getInstance().appContent.optJSONObject("styles").optString("fleetAccountContactEmail");

			// Override if fleetEmailAddress is valid
			if (!fleetEmailAddress.isEmpty() && ((TabsActivity) getActivity()).isValidEmail(fleetEmailAddress)) {
				emailAddress = fleetEmailAddress;
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/email");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
			// The blank lines leave room for the user's message above the device details line.
			intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + "" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
			startActivity(Intent.createChooser(intent, "Send Email"));

		} else {

			String phoneNumber;
			// Get contact phone number
			phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");

			// Open Calling the Phone
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(intent);

		}

	}

	/**
	 * Repeats the active-member branch of onViewCreated after refreshed content arrives. It uses
	 * optJSONObject here, so a missing "carwashfleet" gives a NullPointerException rather than a
	 * JSONException. When the user is still not a member, the invitation screen simply stays.
	 */
	private void checkActiveFleetMemberStatus() {

		// User is logged in... Check to see if they are an Active Fleet Member
		String fleetMember = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("activeMember");

		Log.i("INFO", "Car Wash Active Fleet Member [" + fleetMember + "]");

		if (fleetMember.equals("Y")) {

			// User is an ACTIVE FLEET MEMBER
			String memberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");
			if (memberActivationMethod.equals("attendant")) {
				// Display CarWashScanQrCode Fragment
				((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
			} else if (memberActivationMethod.equals("lpr")) {
				// Display CarWashLprInstructions Fragment
				((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
			} else {
				//defaults in to check in screen
				((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
			}

		}

	}

	/**
	 * Holds a direct fragment reference so onReceive can call the private member-status check.
	 */
	public class CarWashFleetFragmentReceiver extends BroadcastReceiver {
		private CarWashFleetFragment fragment = null;
		public CarWashFleetFragmentReceiver(CarWashFleetFragment fragment){
			this.fragment = fragment;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "CarWashFleetFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

			// Only content broadcasts tagged with the fleet refresh source trigger the member
			// check. Refreshes started elsewhere are ignored here.
			if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

				// App Content was retrieved from Web Service
				String source = intent.getStringExtra("com.jalvator.Washlink.SOURCE");

				// Compare the source to SOURCE_CAR_WASH_FLEET_REFRESH
				if ("com.jalvator.Washlink.SOURCE_CAR_WASH_FLEET_REFRESH".equals(source)) {
					fragment.checkActiveFleetMemberStatus();
				}

			}

		}
	}

}
