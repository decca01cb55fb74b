/*
 * Lets the user pick a pickup time for today on a slider. The slider runs from the store's opening
 * to its closing hours, in the store's configured time zone, and Continue leads to a checkout
 * screen. onViewCreated wires the views, loads an optionally blurred background and installs the
 * listeners, then calls refreshView. refreshView reads today's entry from the "hours" array and
 * sets requestedPickupTimeStartUTC and requestedPickupTimeEndUTC. It then shows either the slider
 * or an information message. The slider listener maps progress into that window. Continue writes
 * the chosen time into the shared argument map and navigates through TabsActivity.displayFragment.
 */
package com.jalvator.Washlink.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickupTimeFragment extends Fragment {

	FrameLayout 
		frameLayout;

	TextView 
		pickupLocationText,
		textPickupDateLocal,
		textPickupTimeLocal,
		textInformationMessage,
		textPickupTimeLocalStart,
		textPickupTimeLocalEnd;

	SeekBar 
    	seekBarPickupTime;

	Button 
		continueButton;

	/**
	 * Stays false until the slider first changes. refreshView reads it to choose the button's
	 * enabled state and drawable.
	 */
	boolean 
		continueButtonEnabled = false;

    /**
     * Set by either onAttach overload and cleared in onDetach. refreshView reads resources through
     * it, so it must only run while the fragment is attached.
     */
    Context
        context;

	/**
	 * Every date formatter in this class uses this zone, so "today", the store hours and the
	 * displayed times all follow the store's calendar rather than the device's.
	 */
	String
		sTimeZoneId;
		
	/**
	 * Epoch milliseconds. The requested time stays 0 until the slider moves, and Continue stays
	 * disabled until then, so 0 is not sent on.
	 */
	long
		requestedPickupTimeUTC = 0l,
		requestedPickupTimeStartUTC,
		requestedPickupTimeEndUTC;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside PickupTimeFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	/**
	 * Older platforms call only this overload. It stores the host the same way onAttach(Context)
	 * does.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside PickupTimeFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside PickupTimeFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside PickupTimeFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_pickup_time, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside PickupTimeFragment onViewCreated...");
		// Arguments must carry a serialized HashMap under this key. The same map is passed back by
		// Back and is mutated and forwarded by Continue.
		final HashMap<String,String> bundleParametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// The null default applies when the styles object has no background URL.
		final String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl", null);
		// This ImageView is never added to the layout. It only serves as Picasso's target, so the
		// loaded drawable can be read back and set as the frame's background.
		final ImageView backgroundImage = new ImageView(view.getContext());
		this.frameLayout = (FrameLayout)view.findViewById(R.id.fragment_pickup_time_container);
        Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

			@Override
			public void onSuccess() {
				Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
				String AppLevelBlurImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
				// The condition holds when the flag is empty or exactly "Y". optString without a
				// default yields an empty string for a missing key, so blurring is on unless the
				// flag is some other value such as "N".
				if (AppLevelBlurImage.isEmpty() || (!AppLevelBlurImage.isEmpty() && AppLevelBlurImage.equals("Y"))) {
					// App-Level Background Image Blur Enabled...
					try {
						Bitmap src = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
						// 25% of the original image size...
						int intermediateImageWidth = (int)(src.getWidth() * 0.25);
						int intermediateImageHeight = (int)(src.getHeight() * 0.25);
						// The image is shrunk to a quarter before blurring and scaled back up by
						// four, so the blur runs on far fewer pixels. For example, 1080x1920
						// becomes 270x480 and then 1080x1920 again. Truncation can lose a few
						// pixels: a width of 1081 becomes 270 and then 1080.
						src = Bitmap.createScaledBitmap(src, intermediateImageWidth, intermediateImageHeight, false);
						src = AppManager.getInstance().blurImage(src);
						// Back to 100% of the original image size...
						int blurredImageWidth = (int)(src.getWidth() * 4.0);
						int blurredImageHeight = (int)(src.getHeight() * 4.0);
						src = Bitmap.createScaledBitmap(src, blurredImageWidth, blurredImageHeight, false);
						backgroundImage.setImageBitmap(src);
						frameLayout.setBackground(backgroundImage.getDrawable());
					} catch (OutOfMemoryError oome) {
						Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
						frameLayout.setBackground(backgroundImage.getDrawable());
					}
				} else
					// App-Level Background Image Blur Explicitly Disabled...
					frameLayout.setBackground(backgroundImage.getDrawable());
			}

			@Override
			public void onError() {
				// No background is set here, so the frame keeps whatever the layout defines.
				Log.i("INFO", "Failed to Load Background Image with Picasso...");
			}

        });

        this.sTimeZoneId = AppManager.getInstance().appContent.optJSONObject("contact").optString("timeZoneId");

        // Toolbar
        TextView textviewTopToolbarViewTitle = (TextView)view.findViewById(R.id.top_toolbar_pickup_time_title);
        textviewTopToolbarViewTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

        final ImageView imageBackButton = (ImageView)view.findViewById(R.id.img_pickup_time_back_button);
        imageBackButton.setOnClickListener(new View.OnClickListener() {

        	@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed BACK");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)getActivity()).displayFragment("ShoppingCart", "My Basket", true, bundleParametersMap);
			}

		});
        // The back arrow is shown only when the INCLUDE_BACK_BUTTON argument is true. A missing
        // key reads as false.
        imageBackButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON")?View.VISIBLE:View.GONE);

        final RelativeLayout
			buttonConfirmLocation = (RelativeLayout)view.findViewById(R.id.button_pickup_location);

        this.pickupLocationText = (TextView)view.findViewById(R.id.text_pickup_location);

		// Captured so the location screen can reopen this fragment with the same title and
		// back-button setting.
		final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

		buttonConfirmLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed PICKUP LOCATION");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				// Used by ConfirmLocationFragment...
				HashMap<String,String> params = new HashMap<>();
				// The map holds only strings, so the back-button flag is encoded as "Y" or "N"
				// below.
				params.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "PickupTime");
				params.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle);
				params.put("com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");
				((TabsActivity)getActivity()).displayFragment("ConfirmLocation", "Confirm Location", true, params);
			}

		});

		this.textPickupDateLocal = (TextView)view.findViewById(R.id.text_pickup_date_local);
		this.textPickupTimeLocal = (TextView)view.findViewById(R.id.text_pickup_time_local);

		this.textInformationMessage = (TextView)view.findViewById(R.id.text_pickup_time_information_message);

        this.seekBarPickupTime = (SeekBar)view.findViewById(R.id.seekbar_pickup_time);
        // Progress is reset before the listener is attached, so this call cannot enable Continue.
        this.seekBarPickupTime.setProgress(0);
        this.seekBarPickupTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.i("INFO", "Current Progress [" + progress + "]");
				// Only the first change enables Continue and refreshes the view. Later changes
				// only update the time label.
				if (!continueButtonEnabled) {
					continueButtonEnabled = true;
					refreshView();
				}
				// Linear interpolation over a 0 to 100 progress scale. For example, with a start
				// of 9:10 and an end of 16:50 the span is 460 minutes, so progress 50 adds 230
				// minutes and gives 13:00.
				requestedPickupTimeUTC = (long)((double)progress / 100 * (double)(requestedPickupTimeEndUTC - requestedPickupTimeStartUTC)) + requestedPickupTimeStartUTC;
				@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("h:mm a");
		    	simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
		    	// Formats in the store's zone. The device's default locale decides the AM/PM
		    	// marker text.
		    	String selectedPickupTime = simpleDateFormatTime.format(new Date(requestedPickupTimeUTC));
		    	textPickupTimeLocal.setText(selectedPickupTime);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

		});

        this.textPickupTimeLocalStart = (TextView)view.findViewById(R.id.text_pickup_time_local_start);
        this.textPickupTimeLocalEnd = (TextView)view.findViewById(R.id.text_pickup_time_local_end);

        this.continueButton = (Button)view.findViewById(R.id.button_continue);
        this.continueButton.setOnClickListener(new View.OnClickListener() {

        	@Override
			public void onClick(View view) {
				Log.i("INFO", "Pressed CONTINUE");
				view.playSoundEffect(SoundEffectConstants.CLICK);
        		// Stored as the decimal string of epoch milliseconds, since the map holds only
        		// strings.
        		bundleParametersMap.put("com.jalvator.Washlink.KEY_REQUESTED_PICKUP_TIME_UTC", String.valueOf(requestedPickupTimeUTC));
				// REALEX selects CheckoutRealex and MONERIS selects CheckoutMoneris. Any other
				// processor falls through to CheckoutStripe.
				String checkoutFragment = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX ? "CheckoutRealex" : "CheckoutStripe";
				if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
					checkoutFragment = "CheckoutMoneris";
				((TabsActivity)getActivity()).displayFragment(checkoutFragment, "Confirm Order", true, bundleParametersMap);
			}

		});

		refreshView();
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside PickupTimeFragment onStart...");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside PickupTimeFragment onStop...");
		super.onStop();
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside PickupTimeFragment onDetach...");
		super.onDetach();
		// After this point refreshView would have no context to load drawables from.
		this.context = null;
	}

    /**
     * Recomputes the location label, the Continue state and today's pickup window. It runs at the
     * end of onViewCreated and again on the first slider change.
     */
    private void refreshView() {
    	Log.i("INFO", "Refresh View");
    	String currentPickupLocation = AppManager.getInstance().getFavoriteLocationName();
    	// An empty favorite name is shown as a placeholder instead of a blank label.
    	if (currentPickupLocation.equals(""))
    		currentPickupLocation = "[...]";
		this.pickupLocationText.setText(currentPickupLocation);
		// Below Lollipop the single-argument getDrawable is used, because the overload with a
		// theme argument is not available there.
		Drawable continueButtonIcon = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? this.context.getResources().getDrawable(R.drawable.button_process_payment_disabled) : this.context.getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		if (continueButtonEnabled) {
			continueButtonIcon = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? this.context.getResources().getDrawable(R.drawable.button_process_payment_enabled) : this.context.getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
		}
		this.continueButton.setEnabled(continueButtonEnabled);
		this.continueButton.setBackground(continueButtonIcon);
		@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("yyyy.MM.dd");
		// Locale.US makes the AM/PM marker parse regardless of the device language. Opening and
		// closing strings must fit this pattern after the date, as in "09:00 AM".
		@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormatDateTime = new SimpleDateFormat("yyyy.MM.dd hh:mm a", Locale.US);
		// The weekday is formatted in English so it can match dayId values such as "Monday".
		@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormatDay = new SimpleDateFormat("EEEE", Locale.US);
		@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormatDateLong = new SimpleDateFormat("EEEE, MMMM d, yyyy");
		@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("h:mm a");
    	simpleDateFormatDate.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
    	simpleDateFormatDateTime.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
    	simpleDateFormatDay.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
    	simpleDateFormatDateLong.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
    	simpleDateFormatTime.setTimeZone(TimeZone.getTimeZone(sTimeZoneId));
		Date todayLocal = new Date();
    	this.textPickupDateLocal.setText(simpleDateFormatDateLong.format(todayLocal));
    	String dayId = simpleDateFormatDay.format(todayLocal);
    	// Expects the app content to contain an "hours" array with one object per weekday.
    	JSONArray hours = AppManager.getInstance().appContent.optJSONArray("hours");
    	String currentDayOpeningTime = "", currentDayClosingTime = "";
    	// Matches entries by the full weekday name, formatted in English and the
    	// store's time zone. The first match wins. With no match both times stay empty.
    	for (int i = 0; i < hours.length(); i++) {
    		JSONObject dayHours = hours.optJSONObject(i);
    		if (dayHours.optString("dayId").equals(dayId)) {
    			currentDayOpeningTime = dayHours.optString("openingTime");
    			currentDayClosingTime = dayHours.optString("closingTime");
    			break;
    		}
    	}
    	// The date part comes from the store's calendar day. If no weekday matched, the string
    	// ends in a bare space, parsing fails, and the error branch below runs.
    	String openingDateTime = simpleDateFormatDate.format(todayLocal) + " " + currentDayOpeningTime;
    	String closingDateTime = simpleDateFormatDate.format(todayLocal) + " " + currentDayClosingTime;
		Date openingDateTimeExactLocal = null;
		Date closingDateTimeExactLocal = null;
		Log.i("INFO", "Time Zone ID [" + this.sTimeZoneId + "], Opening Date/Time [" + openingDateTime + "], Closing Date/Time [" + closingDateTime + "]");
    	try {
    		openingDateTimeExactLocal = simpleDateFormatDateTime.parse(openingDateTime);
    		closingDateTimeExactLocal = simpleDateFormatDateTime.parse(closingDateTime);
    	} catch (ParseException pe) {
			Log.e("ERROR", "Exception [" + pe.getClass().getSimpleName() + "] Occurred... Message [" + pe.getMessage() + "]");
    	}
    	// Both times parsed, so the window can be computed. Otherwise the error message is shown
    	// instead.
    	if (openingDateTimeExactLocal != null && closingDateTimeExactLocal != null) {
			String openingDateTimeLocalUTC = String.valueOf(openingDateTimeExactLocal.getTime());
			String closingDateTimeLocalUTC = String.valueOf(closingDateTimeExactLocal.getTime());
			// Today Plus 10 Minutes...
			Calendar todayPlusTenMinutesCal = Calendar.getInstance();
			todayPlusTenMinutesCal.setTime(todayLocal);
			// Pickup cannot be booked sooner than ten minutes from now.
			todayPlusTenMinutesCal.add(Calendar.MINUTE, 10);
			long todayPlusTenMinutesExactLocalUTC = todayPlusTenMinutesCal.getTimeInMillis();
			// Opening Time Plus 10 Minutes...
			this.requestedPickupTimeStartUTC = Long.valueOf(openingDateTimeLocalUTC) + (10 * 60 * 1000);
			// The start is the later of opening plus ten minutes and now plus ten minutes. For
			// example, opening at 9:00 and now at 11:32 gives max(9:10, 11:42) = 11:42.
			this.requestedPickupTimeStartUTC = Math.max(requestedPickupTimeStartUTC, todayPlusTenMinutesExactLocalUTC);
			// Closing Time Minus 10 Minutes...
			this.requestedPickupTimeEndUTC = Long.valueOf(closingDateTimeLocalUTC) - (10 * 60 * 1000);
			// The window is empty when the start passes the end. For example, now at 16:45 with
			// closing at 17:00 gives a start of 16:55 and an end of 16:50. The slider then hides,
			// and the information message keeps its layout text. An equal start and end still
			// shows the slider, with every position giving the same time.
			if (this.requestedPickupTimeStartUTC > this.requestedPickupTimeEndUTC) {
				this.textInformationMessage.setVisibility(View.VISIBLE);
				this.seekBarPickupTime.setVisibility(View.GONE);
				this.textPickupTimeLocalStart.setVisibility(View.GONE);
				this.textPickupTimeLocalEnd.setVisibility(View.GONE);
			} else {
				this.textInformationMessage.setVisibility(View.GONE);
				this.seekBarPickupTime.setVisibility(View.VISIBLE);
				this.textPickupTimeLocalStart.setVisibility(View.VISIBLE);
				this.textPickupTimeLocalEnd.setVisibility(View.VISIBLE);
				// The start and end labels under the slider use the same zone and pattern as the
				// selected-time label.
				String pickupTimeStart = simpleDateFormatTime.format(new Date(this.requestedPickupTimeStartUTC));
				String pickupTimeEnd = simpleDateFormatTime.format(new Date(this.requestedPickupTimeEndUTC));
				this.textPickupTimeLocalStart.setText(pickupTimeStart);
				this.textPickupTimeLocalEnd.setText(pickupTimeEnd);
			}
    	} else {
			// Reached on a parse failure, including a day with no matching hours entry. The slider
			// is hidden and the message text is replaced with a support notice.
			this.textInformationMessage.setVisibility(View.VISIBLE);
			this.seekBarPickupTime.setVisibility(View.GONE);
			this.textPickupTimeLocalStart.setVisibility(View.GONE);
			this.textPickupTimeLocalEnd.setVisibility(View.GONE);
			this.textInformationMessage.setText("Error loading the opening and closing times for this location. Please contact support to resolve this issue.");
		}
    }

}
