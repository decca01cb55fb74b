/*
 * Shows a list of deals read from the shared app content JSON, over a background image that may be
 * blurred. onViewCreated loads the background with Picasso, fills the title and back button from
 * the fragment arguments, copies each entry of the "memberdeals" array into a DealItem and gives
 * the list to DealArrayAdapter. The adapter builds one row per deal. It hides parts whose value is
 * missing or the literal "null". It wires the action button, by dealActionMethod, to a dialog, the
 * dialer or a browser. Either onAttach overload sets the context field, and onDetach clears it.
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

public class MemberDealsFragment extends Fragment {

    /**
     * Set when the fragment attaches and null after onDetach. onViewCreated passes its current
     * value to the adapter, which keeps that reference from then on.
     */
    Context context;

    /**
     * Backing list of the adapter. The field lives as long as the fragment, so it must be cleared
     * before each refill in onViewCreated.
     */
    ArrayList<DealItem> deals = new ArrayList<DealItem>();

    /**
     * Assigned in onViewCreated before the Picasso callback reads it. The callback runs later,
     * when the image has loaded.
     */
    FrameLayout frameLayout;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so all input
     * comes through getArguments() rather than constructor parameters.
     */
    public MemberDealsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside MemberDealsFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * The framework's onAttach(Context) calls this overload when there is a host activity, so both
     * may run for one attach. Each stores the same object, so the second assignment changes
     * nothing.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside MemberDealsFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MemberDealsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MemberDealsFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_member_deals, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MemberDealsFragment onViewCreated...");

        // A missing styles or memberdeals key aborts the rest of the setup. This leaves the title,
        // back button and list unset. A missing viewBackgroundImageUrl only shows no image.
        try {
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout. It only receives Picasso's result, and
            // its drawable then becomes the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_member_deals_container);
            // The anonymous Callback can only read a final local, so the URL is copied into one
            // for logging.
            final String finalBackgroundImageUrl = backgroundImageUrl;
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + finalBackgroundImageUrl + "]");

                            String blurViewBackground = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // The condition reduces to "empty or exactly Y". A missing key gives
                            // "" from optString and therefore blurs, while any other value such as
                            // "N" uses the image unblurred.
                            if (blurViewBackground.isEmpty() || (!blurViewBackground.isEmpty() && blurViewBackground.equals("Y"))) {
                                try {
                                    // This assumes Picasso delivered a BitmapDrawable into the
                                    // ImageView.
                                    Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                    Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                                    backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false));
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                } catch (OutOfMemoryError e) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            // On failure no background is set, so the frame layout keeps whatever
                            // its layout defines.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // get title headline
            TextView title = (TextView) view.findViewById(R.id.top_toolbar_member_deals_title);
            // This requires the fragment to have been given arguments. A missing MENU_ITEM_TITLE
            // yields null, which leaves the title empty.
            title.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // back button
            ImageView backButton = (ImageView) view.findViewById(R.id.img_member_deals_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");

                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    TabsActivity activity = (TabsActivity) MemberDealsFragment.this.getActivity();
                    // The cast assumes the host activity is a TabsActivity. Going back means
                    // asking it to show the "More" fragment.
                    activity.displayFragment("More", "More", false, null);
                }
            });
            // A missing INCLUDE_BACK_BUTTON reads as false and hides the button.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            ListView memberDealsList = (ListView)view.findViewById(R.id.listview_member_deals);

            // Without this clear, re-creating the view would append every deal a second time.
            deals.clear();
            JSONArray memberDealsArray = AppManager.getInstance().appContent.getJSONArray("memberdeals");
            for (int idx = 0; idx < memberDealsArray.length(); idx++) {
                JSONObject item = memberDealsArray.getJSONObject(idx);
                // optString returns "" for a missing key and the text "null" for a JSON null
                // value. That is why the adapter compares fields against "null" instead of relying
                // on a Java null check.
                deals.add(new DealItem(item.optString("title")
                        , item.optString("description")
                        , item.optString("imageUrl")
                        , item.optString("disclaimer")
                        , item.optString("dealActionMethod")
                        , item.optString("claimInstructions")
                        , item.optString("phoneNumber")
                        , item.optString("destinationUrl")
                        , item.optString("startDateUTC")
                        , item.optString("endDateUTC")));
            }

            // The adapter is given this same list, so changes to deals show through it.
            DealArrayAdapter adapter = new DealArrayAdapter(context, R.layout.list_row_deal_item, deals);
            memberDealsList.setAdapter(adapter);
        }
        catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MemberDealsFragment onDetach...");

        super.onDetach();

        // This releases the host reference after detaching. An adapter built earlier still holds
        // its own copy.
        context = null;
    }

    /**
     * Holds the raw strings of one JSON deal entry unchanged, so values may be "" or "null". The
     * start and end values are epoch-millisecond strings. As an inner class, each instance also
     * references its fragment.
     */
    public class DealItem {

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

        public DealItem(String title, String description, String imageUrl, String disclaimer, String dealActionMethod, String claimInstructions, String phoneNumber, String destinationUrl, String startDateUTC, String endDateUTC) {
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

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getDisclaimer() {
            return disclaimer;
        }

        public String getDealActionMethod() {
            return dealActionMethod;
        }

        public String getClaimInstructions() {
            return claimInstructions;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getDestinationUrl() {
            return destinationUrl;
        }

        public String getStartDateUTC() {
            return startDateUTC;
        }

        public String getEndDateUTC() {
            return endDateUTC;
        }
    }

    /**
     * Builds each list row from a DealItem. It decides which views to show and which action the
     * button performs.
     */
    public class DealArrayAdapter extends ArrayAdapter<DealItem> {
        private final Context context;
        private final int resourceId;
        /**
         * The same list object as the fragment's deals field.
         */
        private final List<DealItem> values;

        public DealArrayAdapter(Context context, int resource, List<DealItem> objects) {
            super(context, resource, objects);

            this.context = context;
            this.resourceId = resource;
            this.values = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The stored context is null if the fragment was detached when the adapter was built.
            // Inflation then falls back to the current activity, or to the AppManager instance if
            // there is none.
            Context ctx;
            if (this.context == null) {
                if (MemberDealsFragment.this.getActivity() == null) {
                    ctx = AppManager.getInstance();
                }
                else {
                    ctx = MemberDealsFragment.this.getActivity();
                }
            }
            else {
                ctx = this.context;
            }

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so every call inflates a new row and attaches new listeners
            // and a new layout observer to it.
            final View rowView = inflater.inflate(resourceId, parent, false);

            // set values
            final DealItem item = values.get(position);
            String sDealTitle = item.getTitle();
            String sDealActionMethod = item.getDealActionMethod();
            String sDealClaimInstructions = null;
            // Only the literal "null" counts as absent here. An empty string passes, so an empty
            // description or disclaimer keeps its view visible with no text.
            if (item.getClaimInstructions() != null && !"null".equals(item.getClaimInstructions())) {
                sDealClaimInstructions = item.getClaimInstructions();
            }
            String sDealPhoneNumber = null;
            if (item.getPhoneNumber() != null && !"null".equals(item.getPhoneNumber())) {
                sDealPhoneNumber = item.getPhoneNumber();
            }
            String sDealDestinationUrl = null;
            if (item.getDestinationUrl() != null && !"null".equals(item.getDestinationUrl())) {
                sDealDestinationUrl = item.getDestinationUrl();
            }
            String sDealImageUrl = null;
            // For the image, an empty URL also counts as absent, so the image view is hidden and
            // never handed to Picasso.
            if (item.getImageUrl() != null && !item.getImageUrl().isEmpty() && !"null".equals(item.getImageUrl())) {
                sDealImageUrl = item.getImageUrl();
            }
            String sDealDescription = null;
            if (item.getDescription() != null && !"null".equals(item.getDescription())) {
                sDealDescription = item.getDescription();
            }
            String sDealDisclaimer = null;
            if (item.getDisclaimer() != null && !"null".equals(item.getDisclaimer())) {
                sDealDisclaimer = item.getDisclaimer();
            }

            TextView dealTitle = (TextView) rowView.findViewById(R.id.text_deal_title);
            dealTitle.setText(sDealTitle);

            final ImageView dealImage = (ImageView) rowView.findViewById(R.id.img_deal_icon);
            if (sDealImageUrl != null) {
                dealImage.setVisibility(View.VISIBLE);
                dealImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();
                // This loads with the adapter's stored context rather than ctx. The transformation
                // rounds the corners by 5dp.
                Picasso.with(this.context).load(sDealImageUrl).transform(transformation).into(dealImage);
            }
            else {
                dealImage.setVisibility(View.GONE);
            }

            TextView dealDescription = (TextView) rowView.findViewById(R.id.text_deal_description);
            if (sDealDescription != null) {
                dealDescription.setVisibility(View.VISIBLE);
                dealDescription.setText(sDealDescription);
            }
            else {
                dealDescription.setVisibility(View.GONE);
            }

            TextView dealDisclaimer = (TextView) rowView.findViewById(R.id.text_deal_disclaimer);
            if (sDealDisclaimer != null) {
                dealDisclaimer.setVisibility(View.VISIBLE);
                dealDisclaimer.setText(sDealDisclaimer);
            }
            else {
                dealDisclaimer.setVisibility(View.GONE);
            }

            final Button dealClaimInstructionsButton = (Button) rowView.findViewById(R.id.button_deal_claim_instructions);
            // dealActionMethod comes from optString, so it is never null. An empty or unknown
            // value matches no branch and leaves the button with its layout text and no click
            // listener.
            if (sDealActionMethod.equals("claim")) {
                dealClaimInstructionsButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_HOW_TO_REDEEM"));

                final String sDealClaimInstructionsRef  = sDealClaimInstructions;
                dealClaimInstructionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed HOW TO REDEEM!");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_COUPON_DETAILS"));
                        // If the instructions were missing or "null", this value is null and the
                        // dialog shows only its title.
                        alertDialog.setMessage(sDealClaimInstructionsRef);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                });
            }
            else if (sDealActionMethod.equals("phone")) {
                dealClaimInstructionsButton.setText("Call Us Now");

                final String sDealPhoneNumberRef = sDealPhoneNumber;
                dealClaimInstructionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed DEAL CALL BUTTON!");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number filled in. It does not
                        // place the call itself.
                        intent.setData(Uri.parse("tel:" + sDealPhoneNumberRef));
                        MemberDealsFragment.this.startActivity(intent);
                    }
                });
            }
            else if (sDealActionMethod.equals("url")) {
                dealClaimInstructionsButton.setText("View Details");

                final String sDealDestinationUrlRef = sDealDestinationUrl;
                dealClaimInstructionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed DEAL URL BUTTON!");

                        v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        // open browser
                        if (sDealDestinationUrlRef == null) {
                            return;
                        }
                        String sWebAddress = sDealDestinationUrlRef.trim().startsWith("http") ? sDealDestinationUrlRef : "http://" + sDealDestinationUrlRef;
                        Log.i("INFO", "Open Browser to Web Address [" + sWebAddress + "]");
                        Intent dealDetailsIntent = new Intent(Intent.ACTION_VIEW);
                        dealDetailsIntent.setData(Uri.parse(sWebAddress));
                        startActivity(dealDetailsIntent);
                    }
                });
            }

            TextView dealTimeframe = (TextView) rowView.findViewById(R.id.text_deal_timeframe);
            // Start and end dates are parsed as epoch milliseconds, e.g. "1500000000000" gives a
            // mid-July 2017 date. A blank or missing value makes Long.valueOf throw
            // NumberFormatException, and the timeframe is then hidden. The date is formatted in the
            // device's default time zone and locale.
            try {
                String sStartDate = new SimpleDateFormat("d MMMM yyyy").format(new Date(Long.valueOf(item.getStartDateUTC())));
                String sEndDate = new SimpleDateFormat("d MMMM yyyy").format(new Date(Long.valueOf(item.getEndDateUTC())));
                // Both dates must parse for this line to run. If either fails, the whole timeframe
                // line is hidden and no partial range is shown.
                String sTimeframeDescription = "Valid from " + sStartDate + " to " + sEndDate;
                dealTimeframe.setText(sTimeframeDescription);
            } catch (NumberFormatException e) {
                dealTimeframe.setVisibility(View.GONE);
            }

            // handles setting the image view dimensions, so that it is a fixed ratio to the parent container
            ViewTreeObserver vto = rowView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // only set image equal dimensions when it is visible (i.e. with image URL)
                    if (dealImage.getVisibility() == View.VISIBLE) {
                        // The image is made square at a quarter of the row width, so an
                        // 800-pixel-wide row gives a 200x200 image.
                        int width = (int) (rowView.getWidth() * 0.25);
                        int height = width;
                        Log.i("INFO", "Setting Image Dimensions... Width [" + width + "], Height [" + height + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        dealImage.getLayoutParams().width = width;
                        dealImage.getLayoutParams().height = height;
                    }

                    ViewTreeObserver obs = rowView.getViewTreeObserver();
                    // Removing the listener after its first call means the size is applied once
                    // per row, not on every later layout pass.
                    obs.removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

}
