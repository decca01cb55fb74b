/*
 * Shows a list of menu categories built from the shared app content, under a toolbar with back
 * navigation, a shopping cart badge and a pickup location button. onViewCreated loads the
 * background image through Picasso, optionally blurs it, wires click handlers that hand off to
 * TabsActivity.displayFragment, and ends with refreshView. refreshView reads the cart count, the
 * favorite location and the "menu" JSON array from the AppManager singleton, then rebuilds
 * menuCategories and the list adapter. It runs again when a receiver, registered between onStart
 * and onStop, sees app content that came from a menu refresh. The item click listener indexes
 * menuCategories by list position, so that list and the adapter must stay in step.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

public class MenuFragment extends Fragment {

    /**
     * Host context, stored on attach and cleared on detach; refreshView passes it to the adapter,
     * which uses it to inflate rows and to load images with Picasso.
     */
    Context context;
    /**
     * Rebuilt in place by refreshView; row N of the list view maps to element N here because the
     * adapter is backed by this same list.
     */
    ArrayList<MenuCategory> menuCategories = new ArrayList<MenuCategory>();
    FrameLayout frameLayout;
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so it only listens
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * These three views are assigned in onViewCreated and written by refreshView, so refreshView
     * must not run before them.
     */
    TextView shoppingCartItemCountLabel;
    ListView listView;
    TextView pickupLocationText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i( "INFO", "Inside MenuFragment onAttach(Context)..." );
        // Both attach overloads route to the same setter; where the platform fires both callbacks
        // they store the same host, so either path leaves context set.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i( "INFO", "Inside MenuFragment onAttach(Activity)..." );
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        Log.i( "INFO", "Inside MenuFragment onCreate..." );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Log.i( "INFO", "Inside MenuFragment onCreateView..." );
        return inflater.inflate( R.layout.fragment_menu, container, false );
    }

    @Override
    public void onViewCreated( final View view, Bundle savedInstanceState ) {
        Log.i( "INFO", "Inside MenuFragment onViewCreated..." );

        // getJSONObject throws when "styles" is missing. That skips everything below, including
        // the click listeners and refreshView. A missing URL gives null, which Picasso ignores.
        try {
            // Set view background image from app content...
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it only serves as Picasso's target, so
            // the loaded drawable can then be copied onto the container's background.
            final ImageView backgroundImage = new ImageView( view.getContext() );
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_menu_container);

            Picasso picasso = Picasso.with(view.getContext());
            picasso.load( backgroundImageUrl ).into( backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i( "INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]" );
                    // "styles" was already read above, so optJSONObject returns it here; a missing
                    // blur key reads as an empty string.
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurs when the flag is empty or exactly "Y"; any other value, such as "N",
                    // uses the image as loaded.
                    if ( viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y") ) {
                        Bitmap bitmap;

                        try {
                            bitmap = ( (BitmapDrawable) backgroundImage.getDrawable() ).getBitmap();
                            // Example: a 1001 x 800 image shrinks to 250 x 200 (truncation), is
                            // blurred, then grows four times to 1000 x 800. Shrinking to a quarter
                            // per side leaves blurImage a sixteenth of the pixels, and truncation
                            // can lose up to three pixels per side.
                            int bitmapWidth = (int)((double) bitmap.getWidth() * 0.25);
                            int bitmapHeight = (int)((double) bitmap.getHeight() * 0.25);
                            bitmap = Bitmap.createScaledBitmap( bitmap, bitmapWidth, bitmapHeight, false );

                            bitmap = AppManager.getInstance().blurImage( bitmap );

                            bitmapWidth = (int)((double) bitmap.getWidth() * 4.0);
                            bitmapHeight = (int)((double) bitmap.getHeight() * 4.0);
                            bitmap = Bitmap.createScaledBitmap( bitmap, bitmapWidth, bitmapHeight, false );

                            backgroundImage.setImageBitmap( bitmap );
                            frameLayout.setBackground( backgroundImage.getDrawable() );
                        } catch ( OutOfMemoryError e ) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message ["+e.getMessage()+"]");
                            frameLayout.setBackground( backgroundImage.getDrawable() );
                        }
                    } else {
                        frameLayout.setBackground( backgroundImage.getDrawable() );
                    }
                }

                @Override
                public void onError() {
                    // On failure the container keeps its layout background and nothing else
                    // changes.
                    Log.i( "INFO", "Failed to Load Background Image with Picasso..." );
                }
            });

            // Top toolbar...
            TextView textViewTitle = (TextView)view.findViewById( R.id.top_toolbar_menu_title );
            // The arguments Bundle is expected to carry MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON;
            // both are read again below for the click listeners.
            textViewTitle.setText( getArguments().getString( "MENU_ITEM_TITLE" ) );
            ImageView imageViewBack = (ImageView) view.findViewById( R.id.img_menu_back_button );
            imageViewBack.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Back always shows the "More" fragment with no back button and no arguments,
                    // wherever this menu was opened from.
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect( android.view.SoundEffectConstants.CLICK );
                    ( (TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            } );
            // A missing INCLUDE_BACK_BUTTON key reads as false and hides the button.
            if ( getArguments().getBoolean( "INCLUDE_BACK_BUTTON" ) == true ) {
                imageViewBack.setVisibility( View.VISIBLE );
            } else {
                imageViewBack.setVisibility( View.GONE );
            }

            // Copied into finals so the anonymous listeners can capture them; they are passed on
            // as the previous screen, telling the next fragment how this menu was shown.
            final String currentMenuItemTitle = getArguments().getString( "MENU_ITEM_TITLE" );
            final boolean currentIncludeBackButton = getArguments().getBoolean( "INCLUDE_BACK_BUTTON" );

            RelativeLayout shoppingCartContainer = (RelativeLayout) view.findViewById( R.id.container_menu_shopping_cart );
            shoppingCartItemCountLabel = (TextView)view.findViewById( R.id.text_shopping_cart_item_count );
            ImageView imageViewShoppingCart = (ImageView) view.findViewById( R.id.img_menu_shopping_cart );
            imageViewShoppingCart.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    Log.i("INFO", "Pressed SHOPPING CART");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    HashMap args = new HashMap();;
                    // The three KEY_PREVIOUS_ entries name this fragment, its title and its
                    // back-button flag, with the flag encoded as "Y" or "N" rather than a boolean.
                    args.put( "com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID", "Menu" );
                    args.put( "com.jalvator.Washlink.KEY_PREVIOUS_MENU_ITEM_TITLE", currentMenuItemTitle );
                    args.put( "com.jalvator.Washlink.KEY_PREVIOUS_INCLUDE_BACK_BUTTON", currentIncludeBackButton?"Y":"N" );
                    ( (TabsActivity) getActivity()).displayFragment( "ShoppingCart", "My Basket", true, args );
                }
            } );
            // The cart is reachable only when getStripePublishableKey returns a non-empty key;
            // otherwise the whole container, button and badge, is hidden.
            if ( !AppManager.getInstance().getStripePublishableKey().isEmpty() ) {
                shoppingCartContainer.setVisibility( View.VISIBLE );
            } else {
                shoppingCartContainer.setVisibility( View.GONE );
            }

            RelativeLayout pickupLocationButton = (RelativeLayout)view.findViewById( R.id.button_pickup_location );
            pickupLocationText = (TextView)view.findViewById( R.id.text_pickup_location );
            pickupLocationButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    Log.i("INFO", "Pressed PICKUP LOCATION");
                    v.playSoundEffect( android.view.SoundEffectConstants.CLICK );
                    HashMap args = new HashMap();;
                    // Same pattern as the cart, but under KEY_PREVIOUS_CONFIRM_LOCATION_ keys,
                    // kept apart from the cart's keys.
                    args.put( "com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_FRAGMENT_ID", "Menu" );
                    args.put( "com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_MENU_ITEM_TITLE", currentMenuItemTitle );
                    args.put( "com.jalvator.Washlink.KEY_PREVIOUS_CONFIRM_LOCATION_INCLUDE_BACK_BUTTON", currentIncludeBackButton?"Y":"N" );
                    ( (TabsActivity) getActivity()).displayFragment( "ConfirmLocation", "Confirm Location", true, args );
                }
            } );

            // Menu view...
            listView = (ListView)view.findViewById( R.id.listview_menu );

            listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
                    // position indexes menuCategories directly, which holds because the adapter
                    // set in refreshView is backed by that same list.
                    Log.i("INFO", "Selected Item [" + position + "], Category ID [" + menuCategories.get(position).getCategoryId() + "], Menu Category Title [" + menuCategories.get(position).getTitle() + "], Menu Category Image URL [" + menuCategories.get(position).getImageUrl() + "]");
                    view.playSoundEffect( android.view.SoundEffectConstants.CLICK );

                    String menuCategoryTitle = menuCategories.get(position).getTitle();
                    String menuCategoryId = menuCategories.get(position).getCategoryId();

                    HashMap args = new HashMap();
                    // The next fragment gets the category id plus this menu's own title, while the
                    // category's title becomes its displayed title.
                    args.put( "com.jalvator.Washlink.KEY_MENU_CATEGORY_ID", menuCategoryId );
                    args.put( "com.jalvator.Washlink.KEY_MENU_ITEM_TITLE", getArguments().getString( "MENU_ITEM_TITLE" ) );
                    ( (TabsActivity) getActivity()).displayFragment("MenuItems", menuCategoryTitle, true, args);
                }

            } );

            // Fills the badge, location and list once the views above are found; it depends on
            // those assignments.
            refreshView();
        } catch ( JSONException e ) {
            Log.e("ERROR", "Exception Occurred... Message ["+e.getMessage()+"]");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i( "INFO", "Inside MenuFragment onStart..." );
        IntentFilter intentFilter = new IntentFilter();
        // Only app content broadcasts pass this filter; the receiver narrows further by source.
        intentFilter.addAction( "com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED" );
        broadcastReceiver = new MenuFragmentReceiver(this);
        getActivity().registerReceiver( broadcastReceiver, intentFilter );
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i( "INFO", "Inside MenuFragment onStop..." );
        // Pairs with the registration in onStart; each start creates a new receiver, so each stop
        // removes the one that start created.
        getActivity().unregisterReceiver( broadcastReceiver );
    }

    @Override
    public void onDetach() {
        Log.i( "INFO", "Inside MenuFragment onDetach..." );
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after detaching.
        this.context = null;
    }

    /**
     * Inner holder for one category; refreshView fills it through optString, so absent keys arrive
     * as empty strings rather than null.
     */
    public class MenuCategory {

        private String categoryId;
        private String title;
        private String imageUrl;

        public MenuCategory( String categoryId, String title, String imageUrl ) {
            Log.i( "INFO", "Creating Menu Category... Category ID ["+categoryId+"], Title ["+title+"], Image URL ["+imageUrl+"]" );
            this.categoryId = categoryId;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

    }

    public class MenuFragmentReceiver extends BroadcastReceiver {
        /**
         * Holds the fragment explicitly so onReceive can call its private refreshView.
         */
        private MenuFragment fragment = null;

        public MenuFragmentReceiver( MenuFragment menuFragment ) {
            fragment = menuFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i( "", "MenuFragmentReceiver Got Intent Action ["+intent.getAction()+"]" );
            // Putting the constant first means a missing SOURCE extra simply fails the test and
            // skips the refresh; only content fetched for a menu refresh triggers it.
            if ( intent.getAction().equals( "com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED" ) && "com.jalvator.Washlink.SOURCE_MENU_REFRESH".equals( intent.getStringExtra( "com.jalvator.Washlink.SOURCE" ) ) ) {
                fragment.refreshView();
            }
        }
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View..." );

        // Example: three cart items show the badge with "3"; zero items still set the text to "0"
        // but hide the badge.
        int visibility = AppManager.getInstance().shoppingCartItems.size()>0?View.VISIBLE:View.GONE;
        shoppingCartItemCountLabel.setText( String.valueOf( AppManager.getInstance().shoppingCartItems.size() ) );
        shoppingCartItemCountLabel.setVisibility( visibility );
        String pickupLocationName = AppManager.getInstance().getFavoriteLocationName();
        // An empty favorite name shows "[...]" as a placeholder.
        if ( pickupLocationName.equals( "" ) ) pickupLocationName = "[...]";
        pickupLocationText.setText( pickupLocationName );

        // Clearing before reading keeps repeated refreshes from appending duplicates, and the list
        // keeps its identity, so the click listener's indexing stays valid.
        menuCategories.clear();
        JSONArray menu = AppManager.getInstance().appContent.optJSONArray("menu");
        for ( int i=0; i<menu.length(); i++ ) {
            JSONObject menuCategory = menu.optJSONObject(i);
            // Each array element becomes one category, in order, so list row i shows menu element
            // i.
            menuCategories.add( new MenuCategory(menuCategory.optString("categoryId"), menuCategory.optString("title"), menuCategory.optString("imageUrl")) );
        }
        // A new adapter is built and set on every refresh rather than updating the previous one.
        MenuCategoryArrayAdapter menuCategoryListAdapter = new MenuCategoryArrayAdapter( context, R.layout.list_row_menu_category, menuCategories );
        listView.setAdapter( menuCategoryListAdapter );
        menuCategoryListAdapter.notifyDataSetChanged();
    }

    public class MenuCategoryArrayAdapter extends ArrayAdapter<MenuCategory> {
        private final Context context;
        private final List<MenuCategory> values;
        private final int resourceId;

        public MenuCategoryArrayAdapter( Context context, int resource, List<MenuCategory> values) {
            super( context, resource, values );
            this.context = context;
            resourceId = resource;
            // The list is stored as given, here the fragment's own menuCategories, so the adapter
            // sees the same elements the click listener indexes.
            this.values = values;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Each call inflates a new row from resourceId.
            final View rowView = inflater.inflate( resourceId, parent, false );

            MenuCategory menuCategory = values.get(position);
            final String title = menuCategory.getTitle();
            final String imageUrl;
            // A null or empty URL and the literal text "null" all mean there is no image. The text form
            // can arrive when the JSON holds null and is read with optString.
            if ( menuCategory.getImageUrl() != null ) {
                if ( !menuCategory.getImageUrl().isEmpty() && !"null".equals( menuCategory.getImageUrl() ) ) {
                    imageUrl = menuCategory.getImageUrl();
                } else {
                    imageUrl = null;
                }
            } else {
                imageUrl = null;
            }

            final ImageView menuCategoryImage = (ImageView) rowView.findViewById( R.id.img_menu_category_icon );
            // A usable URL shows the icon, center-cropped with 5 dp rounded corners; otherwise the
            // icon is removed from layout so the title takes its space.
            if ( imageUrl != null ) {
                menuCategoryImage.setVisibility( View.VISIBLE );
                menuCategoryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(5)
                        .oval(false)
                        .build();
                Picasso.with(context).load( imageUrl ).transform( transformation ).into( menuCategoryImage );
            } else {
                menuCategoryImage.setVisibility( View.GONE );
            }
            TextView titleText = (TextView) rowView.findViewById( R.id.text_menu_category_title );
            titleText.setText( title );
            ImageView chevron = (ImageView)rowView.findViewById(R.id.img_menu_category_chevron);
            // Tints the chevron a fixed mid grey, 160 on each channel.
            chevron.setColorFilter(Color.rgb(160, 160, 160));

            // After the first layout, when the row width is known, a visible icon becomes a square
            // a quarter of the row's width: a 1080 px row gives 270 x 270.
            ViewTreeObserver vto = rowView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if ( menuCategoryImage.getVisibility() == View.VISIBLE ) {
                        int squareImageSize = (int) ((double) rowView.getWidth() * 0.25);
                        Log.i("INFO", "Setting Image Dimensions... Width [" + squareImageSize + "], Height [" + squareImageSize + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        menuCategoryImage.getLayoutParams().width = squareImageSize;
                        menuCategoryImage.getLayoutParams().height = squareImageSize;
                    }
                    // The listener removes itself on its first call, so the sizing happens once
                    // per row instead of on every later layout pass.
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            return rowView;
        }
    }

}
