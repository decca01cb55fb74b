/*
 * Builds a screen that lists offerings read from the shared app content held by AppManager, with a
 * title, an optional image, a description, a price and an add-to-cart button in each row. When the
 * view is created it starts an optional background image load, sets up the toolbar back and cart
 * buttons from the fragment arguments, refills the offerings list from the "offerings" JSON array
 * and binds it through OfferingArrayAdapter. The context stored on attach is what the adapter
 * inflates rows with, so the list has to be built while the fragment is attached. Cart controls
 * appear only when a Stripe publishable key is set.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferingsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the adapter inflates rows with it, so it is null
     * outside the attached period.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * This field outlives any single view, which is why onViewCreated clears it before refilling
     * it; the adapter's values field refers to this same list object.
     */
    ArrayList<OfferingItem> offerings = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside OfferingsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this variant. Newer ones call onAttach(Context), which in the
     * platform Fragment also calls this one, so the same context may be stored twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside OfferingsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Stores the context; shared by both onAttach variants.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside OfferingsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside OfferingsFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_offerings, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OfferingsFragment onViewCreated...");

        try {

            // A missing style entry leaves the URL empty and only the background load is skipped.
            JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
            final String backgroundImageUrl = (styles != null) ? styles.optString("viewBackgroundImageUrl") : "";

            // This image view is never added to the layout; it only receives the downloaded bitmap
            // so that its drawable can become the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_offerings_container);

            if (!backgroundImageUrl.isEmpty()) {
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                            // Styles cannot be null here, because a missing styles object yields
                            // an empty URL and the load is then skipped entirely.
                            String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // Blur when the flag is absent or exactly "Y"; any other value, such
                            // as "N", uses the image as loaded.
                            if (blurBackgroundImage.isEmpty() || (!blurBackgroundImage.isEmpty() && blurBackgroundImage.equals("Y"))) {
                                try {
                                    double blurWidth, blurHeight;
                                    Bitmap imgBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                    // Downscale to a quarter, blur, then scale back up by four: a
                                    // 1000x800 image becomes 250x200 for the blur and returns as
                                    // 1000x800, while a width of 1003 truncates to 250 and comes
                                    // back as 1000.
                                    blurWidth = 0.25 * imgBitmap.getWidth();
                                    blurHeight = 0.25 * imgBitmap.getHeight();
                                    imgBitmap = Bitmap.createScaledBitmap(imgBitmap, (int) blurWidth, (int) blurHeight, false);
                                    imgBitmap = AppManager.getInstance().blurImage(imgBitmap);
                                    imgBitmap = Bitmap.createScaledBitmap(imgBitmap, (int) (imgBitmap.getWidth() * 4.0), (int) (imgBitmap.getHeight() * 4.0), false);
                                    backgroundImage.setImageBitmap(imgBitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                } catch (OutOfMemoryError exp) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exp.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            } else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });
            }

            // Set title in the top toolbar
            ((TextView) view.findViewById(R.id.top_toolbar_offerings_title)).setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Handle Back Button
            ImageView backButton = (ImageView) view.findViewById(R.id.img_offerings_back_button);

            // Requires the host activity to be a TabsActivity, and the tap asks it to display the
            // "More" fragment with false and no parameters.
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Show more menu
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Hide back button if intended for initial view
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // getBoolean yields false when the argument is absent, so the button is hidden by
            // default.
            backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);

            // Captured as finals for the cart listener below, which passes them on to the checkout
            // fragment.
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Handle Shopping Cart Button
            ImageView shoppingCartButton = (ImageView) view.findViewById(R.id.img_offerings_shopping_cart);

            shoppingCartButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SHOPPING CART");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    HashMap<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("com.jalvator.Washlink.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle);
                    // The flag travels as "Y" or "N" because the parameter map holds only strings.
                    paramsMap.put("com.jalvator.Washlink.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

                    // Show checkout
                    ((TabsActivity) getActivity()).displayFragment("CheckoutStripe", "Checkout", true, paramsMap);
                }
            });

            // Hide shopping cart button when no Stripe key is configured
            shoppingCartButton.setVisibility((!AppManager.getInstance().getStripePublishableKey().isEmpty()) ? View.VISIBLE : View.GONE);

            ListView lv = (ListView) view.findViewById(R.id.listview_offerings);

            // Set Data Source
            offerings.clear();

            // getJSONArray throws when "offerings" is missing or is not an array; the catch below
            // then logs it, and the list never gets an adapter while the toolbar set up above
            // stays in place.
            JSONArray offeringContent = AppManager.getInstance().appContent.getJSONArray("offerings");

            for (int i = 0; i < offeringContent.length(); i++) {

                JSONObject offeringContentObject = offeringContent.getJSONObject(i);

                // optString returns an empty string for a missing key, so none of the fields is
                // null; a JSON null arrives as the text "null", which the adapter treats as
                // absent.
                offerings.add(new OfferingItem(
                        offeringContentObject.optString("title"),
                        offeringContentObject.optString("description"),
                        offeringContentObject.optString("imageUrl"),
                        offeringContentObject.optString("price")
                ));
            }

            // Define a new Adapter
            ArrayAdapter<OfferingItem> adapter = new OfferingArrayAdapter(context, R.layout.list_row_offering_item, offerings);

            // Assign the adapter to ListView
            lv.setAdapter(adapter);

        } catch (JSONException exp) {
            // A failure here skips every step after the throwing call, including the adapter
            // assignment.
            Log.e("ERROR", "Exception Occurred... Message [" + exp.getMessage() + "]");
        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside OfferingsFragment onDetach...");

        super.onDetach();
        // Drops the activity reference once the fragment is detached.
        context = null;
    }

    /**
     * Turns each OfferingItem into a row inflated from resourceId, hiding the image, description
     * and price when they are absent and showing the cart button only when a Stripe key is set.
     */
    public class OfferingArrayAdapter extends ArrayAdapter<OfferingItem> {

        private final Context context;
        private final int resourceId;
        /**
         * The same list object as the fragment's offerings field.
         */
        private final List<OfferingItem> values;

        public OfferingArrayAdapter(Context context, int resourceId, List<OfferingItem> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        /**
         * Every call inflates a new row and does not reuse convertView, so each row built also
         * registers its own one-shot layout listener below.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);

            final OfferingItem offeringItem = values.get(position);

            String title = offeringItem.getTitle();

            // Null or the literal text "null" both count as absent and hide the matching view, and
            // so does an empty image URL; an empty description is still shown.
            final String imageUrl = ((offeringItem.getImageUrl() != null) && (!offeringItem.getImageUrl().isEmpty()) && (!"null".equals(offeringItem.getImageUrl()))) ? offeringItem.getImageUrl() : null;
            String description = ((offeringItem.getDescription() != null) && (!"null".equals(offeringItem.getDescription()))) ? offeringItem.getDescription() : null;
            String price = ((offeringItem.getPrice() != null) && (!"null".equals(offeringItem.getPrice()))) ? offeringItem.getPrice() : null;

            TextView titleTextView = (TextView) rowView.findViewById(R.id.text_offering_title);
            titleTextView.setText(title);

            final ImageView offeringImage = (ImageView) rowView.findViewById(R.id.img_offering_icon);

            if (imageUrl != null) {
                offeringImage.setVisibility(View.VISIBLE);
                offeringImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Rounds the corners by 5 dp rather than cropping to an oval; Picasso applies this
                // to the image after it is downloaded.
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();

                Picasso.with(getContext())
                        .load(imageUrl)
                        .transform(transformation)
                        .into(offeringImage);
            } else {
                offeringImage.setVisibility(View.GONE);
            }

            TextView descriptionTextView = (TextView) rowView.findViewById(R.id.text_offering_description);
            if (description != null) {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(description);
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }

            TextView priceTextView = (TextView) rowView.findViewById(R.id.text_offering_price);
            if (price != null) {
                priceTextView.setVisibility(View.VISIBLE);
                // A price of "9.99" shows as "Price: $9.99", and an empty price still shows the
                // bare "Price: $" label.
                priceTextView.setText("Price: $" + price);
            } else {
                priceTextView.setVisibility(View.GONE);
            }

            // Set Up with Stripe
            Button addToCartButton = (Button) rowView.findViewById(R.id.button_add_to_cart);

            // Uses the same key check as the toolbar cart button, so the two appear or hide
            // together.
            if ((!AppManager.getInstance().getStripePublishableKey().isEmpty())) {
                addToCartButton.setVisibility(View.VISIBLE);
                addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed ADD TO CART!");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                    }
                });
            } else {
                addToCartButton.setVisibility(View.GONE);
            }

            // Dynamically set dimensions of icon relative to row container
            // width and height have not been established yet
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Sizing is skipped for hidden images, but the listener is removed in either
                    // case, so it runs only on the row's first layout pass.
                    if (offeringImage.getVisibility() == View.VISIBLE) {
                        // The image is a square a quarter of the row width: a 1080 px row gives a
                        // 270x270 image.
                        int imgWidth = (int) (0.25 * rowView.getWidth());
                        int imgHeight = imgWidth;

                        Log.i("INFO", "Setting Image Dimensions... Width [" + imgWidth + "], Height [" + imgHeight +
                                "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");

                        offeringImage.getLayoutParams().width = imgWidth;
                        offeringImage.getLayoutParams().height = imgHeight;
                    }
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }

    }

    /**
     * Holds the four strings read from one offerings entry; nothing changes them after
     * construction.
     */
    public class OfferingItem {
        private String title, description, imageUrl, price;

        public OfferingItem(String title, String description, String imageUrl, String price) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.price = price;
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

        public String getPrice() {
            return price;
        }
    }

}
