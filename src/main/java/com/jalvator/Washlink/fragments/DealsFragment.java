/*
 * Builds a screen listing deals from the "deals" array in AppManager's shared appContent JSON,
 * over a background image that is fetched with Picasso and blurred unless turned off.
 * onViewCreated reads the styles and deals, copies each deal into a DealItem in the fragment's
 * deals list, and hands that list to DealArrayAdapter. For each row, getView chooses one of three
 * button actions from the deal's dealActionMethod: a dialog, a dialer or a browser. Any
 * JSONException stops the setup at the point where it is thrown.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsFragment extends Fragment
{
	/**
	 * Set by whichever onAttach overload the platform calls and cleared in onDetach; the adapter
	 * is built with this value, so it must be non-null when onViewCreated runs.
	 */
	Context context;
	/**
	 * Assigned before the Picasso request starts, because the load callback later writes the
	 * background into it.
	 */
	FrameLayout frameLayout;
	/**
	 * Owned by the fragment and passed to the adapter as the same list object, so clearing or
	 * adding here changes what the adapter shows.
	 */
	ArrayList<DealsFragment.DealItem> deals = new ArrayList<>();

	/**
	 * Both overloads route to onAttachToContext, so the field is filled on both old and new
	 * platform levels; if both run, the same host is stored twice.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO","Inside DealsFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO","Inside DealsFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO","Inside DealsFragment onCreate...");
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO","Inside DealsFragment onCreateView...");
	    return inflater.inflate(R.layout.fragment_deals, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO","Inside DealsFragment onViewCreated...");

		try
		{
			// optString with a null fallback gives a null URL when the key is absent, and Picasso
			// is then asked to load nothing.
			String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

			// This ImageView is never added to the layout; it only receives the decoded image so
			// the drawable can be reused as the frame's background.
			final ImageView backgroundImage = new ImageView(view.getContext());

			frameLayout = (FrameLayout)view.findViewById(R.id.fragment_deals_container);

			Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
			{
				@Override
				public void onSuccess() {
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

					// Add the background image and blur it if required!!!
					String applyBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

					// An absent or empty viewBackgroundImageBlur setting also counts as "blur", so
					// only a value other than "" or "Y" (for example "N") skips the blur.
					if (applyBlur.isEmpty() || (!applyBlur.isEmpty() && applyBlur.equals("Y")))
					{
						// Image Needs to Be Blurred!!!
						// Load the bitmap
						try
						{
							Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

							// Scale it down
							double scale = 0.25;
							// The blur runs on a quarter-size copy, which has 1/16 of the pixels,
							// and the result is then scaled back by 4. Example: 1080x1920 becomes
							// 270x480, then 1080x1920 again. A 1081-wide image truncates to 270
							// and returns at 1080.
							int newWidth = (int)(bitmap.getWidth() * scale);
							int newHeight = (int)(bitmap.getHeight() * scale);

							bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

							// Blur the bitmap
							bitmap = AppManager.getInstance().blurImage(bitmap);

							// Scale it back up
							newWidth = (int)(bitmap.getWidth() * 4.0);
							newHeight = (int)(bitmap.getHeight() * 4.0);

							bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

							// Set the resulting bitmap within an ImageView
							backgroundImage.setImageBitmap(bitmap);

							// Use the processed image as the background
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
						catch (OutOfMemoryError om)
						{
							// When memory runs out while scaling or blurring, the image Picasso
							// decoded is still in backgroundImage, so it is used unblurred.
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + om.getMessage() + "]");

							// use the nonblurred version as the background
							frameLayout.setBackground(backgroundImage.getDrawable());
						}
					}
					else
					{
						// Image does not need to be blurred!!!
						// Use the nonblurred version as the background
						frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

				@Override
				public void onError() {
					// On failure the frame keeps whatever background its layout defines.
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
			});

			((TextView)view.findViewById(R.id.top_toolbar_deals_title)).setText(this.getArguments().getString("MENU_ITEM_TITLE"));

			// Add the BACK button if required
			ImageView backButton = (ImageView)view.findViewById(R.id.img_deals_back_button);

			// Requires the host activity to be a TabsActivity, because the cast would fail
			// otherwise. The back button switches the tab content to the "More" fragment.
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v) {
					Log.i("INFO", "Pressed BACK");
					v.playSoundEffect(SoundEffectConstants.CLICK);
					// Return to the More screen...
					((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
				}
			});

			// getArguments() must be non-null here and at the title line; a missing
			// INCLUDE_BACK_BUTTON key reads as false, which hides the button.
			if (this.getArguments().getBoolean("INCLUDE_BACK_BUTTON"))
			{
				// Display the BACK button!!!
				backButton.setVisibility(View.VISIBLE);
			}
			else
			{
				// Hide the BACK button!!!
			backButton.setVisibility(View.GONE);
			}

			TextView infoMessage = (TextView)view.findViewById(R.id.text_deals_info_message);
			// Set up the deals list view
			ListView dealsList = (ListView)view.findViewById(R.id.listview_deals);

			// Clearing is needed because onViewCreated runs again each time the view is recreated
			// while the fragment instance and its list live on; without it, deals would be
			// duplicated.
			deals.clear();

			// A missing "deals" key throws here and leaves the list view without an adapter. An
			// empty array gives an empty list and shows the info message.
			JSONArray dealsJSON = AppManager.getInstance().appContent.getJSONArray("deals");

			for (int i = 0; i < dealsJSON.length(); i++)
			{
				JSONObject thisDeal = dealsJSON.getJSONObject(i);

				// optString never returns null: an absent key gives "" and a JSON null gives the
				// text "null". getView later normalises both cases.
				deals.add(new DealItem(
						thisDeal.optString("title"),
						thisDeal.optString("description"),
						thisDeal.optString("imageUrl"),
						thisDeal.optString("disclaimer"),
						thisDeal.optString("dealActionMethod"),
						thisDeal.optString("claimInstructions"),
						thisDeal.optString("phoneNumber"),
						thisDeal.optString("destinationUrl"),
						thisDeal.optString("startDateUTC"),
						thisDeal.optString("endDateUTC")));
			}

			DealArrayAdapter dealArrayAdapter = new DealArrayAdapter(context, R.layout.list_row_deal_item, deals);

			dealsList.setAdapter(dealArrayAdapter);

			// Show the info message if no deals are available
			infoMessage.setVisibility(deals.isEmpty() ? View.VISIBLE : View.GONE);
		}
		catch (JSONException e)
		{
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
		}
	}

	/**
	 * Clearing context after super.onDetach drops the reference to the detached host.
	 */
	@Override
	public void onDetach() {
		Log.i("INFO","Inside DealsFragment onDetach...");
		super.onDetach();
		context = null;
	}

	/**
	 * A non-static inner class, so startActivity in its listeners calls the enclosing fragment's
	 * method.
	 */
	public class DealArrayAdapter extends ArrayAdapter<DealItem>
	{
		private final Context context;
		private final int resourceId;
		private final List<DealItem> values;

		public DealArrayAdapter(Context context, int resourceId, List<DealItem> values) {
			super(context, resourceId, values);
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		/**
		 * Inflates a fresh row on every call and binds every field, button and listener to that
		 * new view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rowView = inflater.inflate(this.resourceId, parent, false);

			DealItem thisDeal = values.get(position);

			// Set up all the details
			String sDealTitle = thisDeal.getTitle();
			String sDealDescription;
			String sDealImageUrl;
			String sDealDisclaimer;
			String sDealActionMethod = thisDeal.getDealActionMethod();

			// A JSON null arrives as the text "null" and becomes a Java null here. An empty string
			// stays as it is, so a deal with "" for description still shows the description view
			// with empty text. Only the image URL also treats "" as absent.
			final String sDealClaimInstructions = (thisDeal.getClaimInstructions() != null && !"null".equals(thisDeal.getClaimInstructions()))
					? thisDeal.getClaimInstructions() : null;

			final String sDealPhoneNumber = (thisDeal.getPhoneNumber() != null && !"null".equals(thisDeal.getPhoneNumber()))
					? thisDeal.getPhoneNumber() : null;

			final String sDealDestinationUrl = (thisDeal.getDestinationUrl() != null && !"null".equals(thisDeal.getDestinationUrl()))
					? thisDeal.getDestinationUrl() : null;

			if ((thisDeal.getImageUrl() != null && !thisDeal.getImageUrl().isEmpty() && !"null".equals(thisDeal.getImageUrl())))
			{
				sDealImageUrl = thisDeal.getImageUrl();
			}
			else
			{
				sDealImageUrl = null;
			}

			if ((thisDeal.getDescription() != null && !"null".equals(thisDeal.getDescription())))
			{
				sDealDescription = thisDeal.getDescription();
			}
			else
			{
				sDealDescription = null;
			}

			if ((thisDeal.getDisclaimer() != null && !"null".equals(thisDeal.getDisclaimer())))
			{
				sDealDisclaimer = thisDeal.getDisclaimer();
			}
			else
			{
				sDealDisclaimer = null;
			}

			TextView titleText = (TextView)rowView.findViewById(R.id.text_deal_title);
			titleText.setText(sDealTitle);

			final ImageView dealImage = (ImageView)rowView.findViewById(R.id.img_deal_icon);

			if (sDealImageUrl != null)
			{
				dealImage.setVisibility(View.VISIBLE);
				dealImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// Rounds the image's corners by 5 dp; oval(false) keeps the shape a rectangle
				// rather than an ellipse.
				Transformation transformation = new RoundedTransformationBuilder()
						.cornerRadiusDp(5)
						.oval(false)
						.build();

				Picasso.with(context).load(sDealImageUrl).transform(transformation).into(dealImage);
			}
			else
			{
				// Hide the image!!!
				dealImage.setVisibility(View.GONE);
			}

			// Hide or display the description if required
			TextView descriptionText = (TextView)rowView.findViewById(R.id.text_deal_description);

			if (sDealDescription != null)
			{
				descriptionText.setVisibility(View.VISIBLE);
				descriptionText.setText(sDealDescription);
			}
			else
			{
				descriptionText.setVisibility(View.GONE);
			}

			// Hide or display the disclaimer text if required
			TextView disclaimerText = (TextView)rowView.findViewById(R.id.text_deal_disclaimer);

			if (sDealDisclaimer != null)
			{
				disclaimerText.setVisibility(View.VISIBLE);
				disclaimerText.setText(sDealDisclaimer);
			}
			else
			{
				disclaimerText.setVisibility(View.GONE);
			}

			// Configure the deal action button
			Button claimInstructionsButton = (Button)rowView.findViewById(R.id.button_deal_claim_instructions);

			// Each method value from optString is non-null, so equals is safe. A value matching
			// none of "claim", "phone" or "url" leaves the button with its layout text and no
			// click listener.
			if (sDealActionMethod.equals("claim"))
			{
				claimInstructionsButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_HOW_TO_REDEEM"));

				claimInstructionsButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v) {
						Log.i("INFO", "Pressed HOW TO REDEEM!");

						v.playSoundEffect(SoundEffectConstants.CLICK);

						// Show the claim instructions in an alert dialog
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_COUPON_DETAILS"));
						alertDialog.setMessage(sDealClaimInstructions);
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});
						alertDialog.show();
					}
				});
			}
			else if (sDealActionMethod.equals("phone"))
			{
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				claimInstructionsButton.setText("Call Us Now");

				claimInstructionsButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						Log.i("INFO", "Pressed DEAL CALL BUTTON!");

						v.playSoundEffect(SoundEffectConstants.CLICK);

						// Call the deal phone number
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + sDealPhoneNumber));
						startActivity(intent);
					}
				});
			}
			else if (sDealActionMethod.equals("url"))
			{
				claimInstructionsButton.setText("View Details");

				claimInstructionsButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						Log.i("INFO", "Pressed DEAL URL BUTTON!");

						v.playSoundEffect(SoundEffectConstants.CLICK);

						// Open the url in a browser
						String sOpenUrl;

						// Check for http
						if (sDealDestinationUrl == null)
						{
							// Tapping does nothing when the deal has no usable destination URL.
							return;
						}

						if (sDealDestinationUrl.trim().startsWith("http"))
						{
							sOpenUrl = sDealDestinationUrl;
						}
						else
						{
							sOpenUrl = "http://" + sDealDestinationUrl;
						}

						Log.i("INFO", "Open Browser to Web Address [" + sOpenUrl + "]");

						// Open the selected web page in a browser
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(sOpenUrl));
						startActivity(intent);
					}
				});
			}

			// Configure the deal timeframe
			TextView dealTimeframe = (TextView)rowView.findViewById(R.id.text_deal_timeframe);

			// startDateUTC is parsed as epoch milliseconds; a missing field gives an empty string
			// and Long.valueOf throws NumberFormatException, and the timeframe is then hidden. The
			// date is formatted in the device's default time zone and locale, for example 0 becomes
			// "1 January 1970" in UTC.
			try
			{
				// Both dates are parsed inside one try, so a bad or missing end date also hides
				// the whole timeframe line, even when the start date is valid.
				String startString = new SimpleDateFormat("d MMMM yyyy").format(new Date(Long.valueOf(thisDeal.getStartDateUTC())));
				String endString = new SimpleDateFormat("d MMMM yyyy").format(new Date(Long.valueOf(thisDeal.getEndDateUTC())));

				dealTimeframe.setText("Valid from " + startString + " to " + endString);
			}
			catch (NumberFormatException e)
			{
				dealTimeframe.setVisibility(View.GONE);
			}

			ViewTreeObserver vto = rowView.getViewTreeObserver();
			// The row has no width until layout has run, so sizing waits for the first global
			// layout pass.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// Size the image as a percentage of the row width
					if (dealImage.getVisibility() == View.VISIBLE)
					{
						// The image becomes a square a quarter of the row's width: a row 1080 px
						// wide gives a 270x270 image.
						double imageScaleFactor = 0.25;
						int imageWidth = (int) (rowView.getWidth() * imageScaleFactor);
						int imageHeight = imageWidth;

						Log.i("INFO", "Setting Image Dimensions... Width [" + imageWidth + "], Height [" + imageHeight + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

						dealImage.getLayoutParams().width = imageWidth;
						dealImage.getLayoutParams().height = imageHeight;
					}

					// Removing the listener makes the sizing run once per row instead of on every
					// later layout pass.
					rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

			return rowView;
		}
	}

	/**
	 * A holder of raw strings for one deal, filled from optString in onViewCreated. Fields may be
	 * "" or "null" and are interpreted only by getView.
	 */
	public class DealItem
	{
		private String title;
		private String description;
		private String imageUrl;
		private String disclaimer;
		private String dealActionMethod;
		private String claimInstructions;
		private String phoneNumber;
		private String destinationUrl;
		private String startDateUTC;
		private String endDateUTC;

		/**
		 * Arguments are stored in the order given, so any caller must pass the ten strings in the
		 * same order as the JSON keys read in onViewCreated.
		 */
		public DealItem(
				String title,
				String description,
				String imageUrl,
				String disclaimer,
				String dealActionMethod,
				String claimInstructions,
				String phoneNumber,
				String destinationUrl,
				String startDateUTC,
				String endDateUTC)
		{
			this.title = title;
			this.description = description;
			this.imageUrl = imageUrl;
			this.disclaimer = disclaimer;
			this.dealActionMethod = dealActionMethod;
			this.claimInstructions = claimInstructions;
			this.phoneNumber = phoneNumber;
			this.destinationUrl = destinationUrl;
			this.startDateUTC = startDateUTC;
			this.endDateUTC = endDateUTC;
		}

		public String getTitle()
		{
			return this.title;
		}

		public String getDescription()
		{
			return this.description;
		}

		public String getImageUrl()
		{
			return this.imageUrl;
		}

		public String getDisclaimer()
		{
			return this.disclaimer;
		}

		public String getDealActionMethod()
		{
			return this.dealActionMethod;
		}

		public String getClaimInstructions()
		{
			return this.claimInstructions;
		}

		public String getPhoneNumber()
		{
			return this.phoneNumber;
		}

		public String getDestinationUrl()
		{
			return this.destinationUrl;
		}

		public String getStartDateUTC()
		{
			return this.startDateUTC;
		}

		public String getEndDateUTC()
		{
			return this.endDateUTC;
		}
	}
}
