/*
 * Shows a list of past push notification messages under a styled toolbar, over a background image
 * that may be blurred. When the view is created, the fragment reads the application content and
 * notification history held by AppManager. It builds one MessageItem per history entry and hands
 * the list to MessageItemArrayAdapter, which draws each row. A count stored in shared preferences
 * decides which rows look already viewed, and each display raises that count to the current
 * history length. Tapping a row whose text holds a web address opens that address with an
 * ACTION_VIEW intent.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All real setup happens in onViewCreated; the other lifecycle methods only log or keep track of
 * the attached Context.
 */
public class MessagesFragment extends Fragment {

    // Instance variables (objects) for user interface elements:
    ArrayList<MessageItem> messagesList = new ArrayList<MessageItem>();
    /**
     * Set by either onAttach overload and reset to null in onDetach, so it is only meaningful
     * while the fragment is attached.
     */
    Context context;
    /**
     * Assigned before the image load starts so that the asynchronous Picasso callback can set the
     * background on it.
     */
    FrameLayout frameLayout;

    public MessagesFragment() {
        // Given Empty Constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MessagesFragment onAttach(Context)...");
        // Both onAttach overloads route here, so the Context is stored whichever one the platform
        // calls.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MessagesFragment onAttach(Activity)...");
        // An Activity is a Context, so this deprecated overload stores it exactly as the newer one
        // does.
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MessagesFragment onCreate...");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.i("INFO", "Inside MessagesFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Log.i("INFO", "Inside MessagesFragment onViewCreated...");

        // Each getJSONObject or getString call below can throw JSONException. The catch then skips
        // all remaining setup, so a missing "styles" or "app" entry leaves the toolbar and list
        // unconfigured from that point on.
        try {
            // Get Background Image URL from the application content
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // This ImageView is never added to the layout; it only serves as Picasso's target so
            // the loaded drawable can be reused as the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_messages_container);

            // Loading is asynchronous: this method carries on at once and the background is
            // applied later in onSuccess. On error nothing is set, so the layout keeps its own
            // background.
            Picasso.with(view.getContext())
                .load(backgroundImageUrl)
                .into(backgroundImage,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // optString returns an empty string when the key is absent, so a
                            // missing setting counts as blur enabled; any value other than "Y"
                            // turns it off.
                            String viewBackgroundImageBlurSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // Blur the image when the Blur Image setting is either an empty string or 'Y'
                            if (viewBackgroundImageBlurSetting.isEmpty() || (! viewBackgroundImageBlurSetting.isEmpty() && viewBackgroundImageBlurSetting.equals("Y"))) {
                                try {

                                    // Get the Width and Height of the Image and then calculate a Quarter of this to keep the blur within memory limits
                                    Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                    int reducedWidth = (int)(bitmap.getWidth() * 0.25);
                                    int reducedHeight = (int)(bitmap.getHeight() * 0.25);

                                    // Create Bitmap using the Reduced Image Width and Height and then Blur it
                                    bitmap = Bitmap.createScaledBitmap(bitmap, reducedWidth, reducedHeight, false);
                                    bitmap = AppManager.getInstance().blurImage(bitmap);
                                    // Scaling back up by 4 restores roughly the original size. For
                                    // example, 1080x1920 becomes 270x480 for the blur and then
                                    // 1080x1920 again, while a width of 1081 truncates to 270 and
                                    // comes back as 1080.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 4.0), (int)(bitmap.getHeight() * 4.0), false);
                                    backgroundImage.setImageBitmap(bitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError e) {
                                    // If a scaled copy cannot be allocated, the drawable that
                                    // backgroundImage currently holds is used as is, normally the
                                    // unblurred download.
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
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    }
                );

            // Get the Title and set on the Top Toolbar
            TextView titleTextView = (TextView) view.findViewById(R.id.top_toolbar_messages_title);
            // The fragment must be created with an arguments Bundle; a missing MENU_ITEM_TITLE key
            // yields null, which leaves the title blank.
            titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // If Back Button is true then Display Back Button on the Top Toolbar
            ImageView backButtonImageView = (ImageView) view.findViewById(R.id.img_messages_back_button);

            // Set Click Listener for back Button
            backButtonImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Re-display the More Fragment
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // The click listener is always attached and only visibility changes; getBoolean
            // defaults to false, so the button is hidden when the argument is absent.
            backButtonImageView.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
            AppManager.getInstance().configureBackButtonImage(context, backButtonImageView);

            RelativeLayout topToolBarLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_messages);
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolBarLayout, titleTextView, backButtonImageView);

            // Generate Application's Message List by iterating over Previous Push Notification Messages
            ListView messagesListView = (ListView) view.findViewById(R.id.listview_messages);
            // The list is a field that outlives the view, so without clearing it, recreating the
            // view would append a second copy of every message.
            messagesList.clear();

            String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            JSONArray pushNotificationHistory = AppManager.getInstance().pushNotificationHistory;

            // Read Application's current Message View Count value from Shared Preferences
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Number of history entries already shown on an earlier visit; the default of 0 makes
            // every entry look new the first time.
            int pushNotificationMessageViewCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_PUSH_NOTIFICATION_MESSAGE_VIEW_COUNT", 0);

            // A null history gives zero iterations, an empty list and a stored count of 0.
            int jsonArrayLength = (pushNotificationHistory != null) ? pushNotificationHistory.length() : 0;
            for (int arrayIndex = 0; arrayIndex < jsonArrayLength; arrayIndex++) {
                JSONObject pushMessageObject = pushNotificationHistory.optJSONObject(arrayIndex);
                String pushMessage = pushMessageObject.optString("message");
                String transmitDateTimeUTC = pushMessageObject.optString("transmitDateTimeUTC");
                String webAddressLink = null;

                // Only the first web address found is kept. A message with no match keeps a null
                // link, which disables both the coloured text span and the row click.
                Matcher matcher = Patterns.WEB_URL.matcher(pushMessage);
                if (matcher.find()) {
                    webAddressLink = matcher.group();
                }

                // Entries are judged by position alone. With a stored count of 3 and 5 entries,
                // indexes 0 to 2 show as viewed and 3 and 4 as new.
                boolean messageViewed = (arrayIndex < pushNotificationMessageViewCount) ? true : false;

                messagesList.add(new MessageItem(appName, pushMessage, transmitDateTimeUTC, webAddressLink, messageViewed));
            }

            // Save Current Push Notification Message View Count value to Shared Preferences
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // Written only after the list is built, so the flags above still reflect the previous
            // visit. From the next visit on, every entry present now counts as viewed.
            sharedPreferencesEditor.putInt("com.jalvator.Washlink.KEY_PUSH_NOTIFICATION_MESSAGE_VIEW_COUNT", jsonArrayLength);

            // Commit the changes to Shared Preferences XML file on device
            sharedPreferencesEditor.commit();

            // Populate ListView with Message Items
            messagesListView.setAdapter(new MessageItemArrayAdapter(context, R.layout.list_row_message_item, messagesList));

            // Add Click Listener for ListView Rows
            messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes messagesList directly, which lines up with the rows because
                    // the adapter was given this same list.
                    Log.i("INFO", "Selected Item [" + position + "], Web Link [" + messagesList.get(position).getWebAddressLink() + "]");
                    String webAddressLink = messagesList.get(position).getWebAddressLink();

                    if (null != webAddressLink) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Patterns.WEB_URL also matches text with no scheme, such as
                        // "example.com", so such text is given an http scheme before it is parsed.
                        if (!webAddressLink.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*")) {
                            webAddressLink = "http://" + webAddressLink;
                        }
                        intent.setData(Uri.parse(webAddressLink));
                        startActivity(intent);
                    }
                }
            });

            // Configure Explanation Message View
            TextView pushNotificationErrorTextView = (TextView) view.findViewById(R.id.text_push_notification_error_message);
            // The text starts visible and is hidden only when the history holds at least one
            // entry, so a null or empty history shows "No Messages Yet".
            int visibility = View.VISIBLE;

            pushNotificationErrorTextView.setText("No Messages Yet");
            if (null != pushNotificationHistory && pushNotificationHistory.length() > 0) {
                visibility = View.GONE;
            }
            pushNotificationErrorTextView.setVisibility(visibility);

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MessagesFragment onDetach...");
        super.onDetach();
        // Clearing this does not affect an adapter that was already built, because the adapter
        // keeps its own Context reference.
        context = null;
    }

    /**
     * Value holder for one list row. The sender is always the app name, and transmitDateTime keeps
     * the raw history text that the adapter later parses as epoch milliseconds.
     */
    public class MessageItem {
        private String senderName;
        private String pushNotificationMessage;
        private String transmitDateTime;
        private String webAddressLink;
        /**
         * True when the entry's index was below the stored view count at the time the list was
         * built.
         */
        private boolean viewed;

        public MessageItem(String senderName, String pushNotificationMessage, String transmitDateTime, String webAddressLink, boolean viewed) {
            this.senderName = senderName;
            this.pushNotificationMessage = pushNotificationMessage;
            this.transmitDateTime = transmitDateTime;
            this.webAddressLink = webAddressLink;
            this.viewed = viewed;
        }

        public String getSenderName() {
            return this.senderName;
        }

        public String getPushNotificationMessage() {
            return this.pushNotificationMessage;
        }

        public String getTransmitDateTime() {
            return this.transmitDateTime;
        }

        public String getWebAddressLink() {
            return this.webAddressLink;
        }

        public boolean getViewed() {
            return this.viewed;
        }
    }

    /**
     * Inflates a new row on every call without reusing convertView. Each row shows a viewed
     * indicator, the sender, the message with its link coloured, and a formatted send date.
     */
    public class MessageItemArrayAdapter extends ArrayAdapter<MessageItem> {
        private final List<MessageItem> values;
        private final int resourceId;
        private final Context context;

        public MessageItemArrayAdapter(Context inputContext, int inputResourceId, List<MessageItem> inputList) {
            super(inputContext, inputResourceId, inputList);
            this.context = inputContext;
            this.resourceId = inputResourceId;
            this.values = inputList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fall back to the Activity or the Application when no Context was given
            Context inputContext = this.context;
            // The stored Context is null only if the fragment had none when the adapter was built.
            // In that case the current Activity is used, or the AppManager instance when the
            // fragment has no Activity.
            if (null == inputContext) {
                if (null == MessagesFragment.this.getActivity()) {
                    inputContext = AppManager.getInstance();
                }
                else {
                    inputContext = MessagesFragment.this.getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) inputContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the View to be passed out via the Adapter to display the ListView row
            View rowView = inflater.inflate(this.resourceId, parent, false);

            // Get "values" list Item data to bind to ListView row:
            MessageItem messageItem = values.get(position);

            // Circular Indicator to denote whether the messege item in the row has been viewed or not
            ImageView indicatorImageView = (ImageView) rowView.findViewById(R.id.img_message_viewed_indicator);

            // Viewed rows get a grey outline circle and unviewed rows a green solid one. The
            // drawable is looked up by name at run time, and getIdentifier returns 0 when no
            // drawable has that name.
            String indicatorImageFileName = (messageItem.getViewed()) ? "circle_outline" : "circle_solid";
            int resourceID = this.context.getResources().getIdentifier(indicatorImageFileName, "drawable", this.context.getPackageName());
            int indicatorColor = (messageItem.getViewed()) ? Color.rgb(150,150,150) : Color.rgb(0, 170, 0);

            indicatorImageView.setImageResource(resourceID);
            indicatorImageView.setColorFilter(indicatorColor);

            TextView senderNameTextView = (TextView) rowView.findViewById(R.id.text_message_sender_name);
            senderNameTextView.setText(messageItem.getSenderName());

            String pushNotificationMessage = messageItem.getPushNotificationMessage();
            String webAddressLink = messageItem.getWebAddressLink();

            Spannable wordToSpan = new SpannableString(pushNotificationMessage);

            // If URL Link is not null then present the link as part of the Push Notification Message
            // in a colored text
            if (null != webAddressLink) {
                // The link always occurs in the text because it was matched from this same
                // message, and indexOf picks its first occurrence. For example, in "See
                // example.com now" the span covers characters 4 to 15.
                wordToSpan.setSpan(
                        new ForegroundColorSpan(Color.rgb(56, 126, 245)),
                        pushNotificationMessage.indexOf(webAddressLink),
                        pushNotificationMessage.indexOf(webAddressLink) + webAddressLink.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView pushMessageTextView = (TextView) rowView.findViewById(R.id.text_push_message);
            pushMessageTextView.setText(wordToSpan);

            TextView transmitDateTextView = (TextView) rowView.findViewById(R.id.text_message_transmit_date);
            // Formatting uses the device's default locale and time zone; a value of 0 shows as "1
            // Jan 1970" where the zone is UTC.
            SimpleDateFormat fmt = new SimpleDateFormat("d MMM yyyy");
            // The stored text must be a decimal count of milliseconds; Long.valueOf throws
            // NumberFormatException for anything else, including the empty string optString gives
            // for a missing key.
            transmitDateTextView.setText(fmt.format(new Date(Long.valueOf(messageItem.getTransmitDateTime()))));

            return rowView;
        }
    }

}
