/*
 * Shows the posts of the configured Twitter account as a list, over a background image that can be
 * blurred. onViewCreated reads "styles" and "twitter" from AppManager's appContent, loads the
 * background with Picasso, wires the title, back and follow controls, then calls getTwitterFeed,
 * which queues a Volley GET to the wash service feed endpoint. The response is stored in
 * jsonTwitterFeed, and refreshTwitterFeed turns it into TwitterPost objects in twitterPosts, which
 * TwitterPostArrayAdapter binds to the ListView. Failures and empty feeds put text in
 * errorMessage. loadingOverlay and errorMessage must be assigned before getTwitterFeed runs,
 * because its handlers use them.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFragment extends Fragment {
		
	Context context;
	
	FrameLayout frameLayout;
	
	TextView errorMessage;
	
	RelativeLayout loadingOverlay;
	
	/**
	 * A single list reused across refreshes: it is cleared and refilled, and the adapter is given
	 * this same list.
	 */
	ArrayList<TwitterPost> twitterPosts = new ArrayList<TwitterPost>();
	
	/**
	 * Holds the last successful feed response and stays null until one arrives; refreshTwitterFeed
	 * reads it.
	 */
	JSONArray jsonTwitterFeed;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside TwitterFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside TwitterFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside TwitterFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside TwitterFragment onCreateView...");
		View result = inflater.inflate(R.layout.fragment_twitter, container, false);
		return result;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside TwitterFragment onViewCreated...");
		
		// A JSONException from a missing "styles", "twitter" or "twitterUsername" ends setup at
		// that point and is only logged, so every control after the failing line is left
		// unconfigured.
		try {
			String backgroundImageUrl = 
					AppManager.getInstance().appContent.getJSONObject("styles").
						optString("viewBackgroundImageUrl", null);
			
			// Use Picasso to load the view's background image...
			final ImageView backgroundImage = new ImageView(view.getContext());
			// Kept in a field because the asynchronous Picasso callback sets this layout's
			// background.
			this.frameLayout = (FrameLayout) view.findViewById(R.id.fragment_twitter_container);
			// The target ImageView is never added to the layout; it only holds the loaded drawable
			// until it becomes the frame's background.
			Picasso.with(view.getContext()).
				load(backgroundImageUrl).
					into(backgroundImage, 
						new Callback() {
						    @Override
						    public void onSuccess() {
						        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
						        // Check whether we need to apply a blurred effect to the background image...
						        String viewBackgroundImageBlurFlag = 
						        		AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
						        // This reduces to "flag is empty or equals Y". optString returns
						        // "" for a missing key, so blurring is on by default, and a value
						        // such as "N" skips it.
						        if (viewBackgroundImageBlurFlag.isEmpty() || (!viewBackgroundImageBlurFlag.isEmpty() && viewBackgroundImageBlurFlag.equals("Y"))) {
						        	try {
							        	Drawable drawable = backgroundImage.getDrawable();
							            Bitmap sentBitmap = ((BitmapDrawable)drawable).getBitmap();
							            // Scale the bitmap down to 25% for faster blurring times...
							            int newWidth = (int)((double)sentBitmap.getWidth() * 0.25);
							            int newHeight = (int)((double)sentBitmap.getHeight() * 0.25);
							            Bitmap scaledBitmap = Bitmap.createScaledBitmap(sentBitmap, newWidth, newHeight, false);
							            // Blur the scaled bitmap...
							            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
							            // Scale the blurred bitmap back up to its initial size...
							            newWidth = (int)((double)blurredBitmap.getWidth() * 4.0);
							            newHeight = (int)((double)blurredBitmap.getHeight() * 4.0);
							            // The bitmap is scaled to a quarter, blurred, then scaled
							            // back up by four, for example 1000x600 to 250x150 and
							            // back to 1000x600. The int truncation can lose pixels,
							            // for example a width of 1001 becomes 250 and then 1000.
							            Bitmap scaledBlurredBitmap = Bitmap.createScaledBitmap(blurredBitmap, newWidth, newHeight, false);
							            backgroundImage.setImageBitmap(scaledBlurredBitmap);
							            // Reads the drawable back after setImageBitmap, so the
							            // frame gets the blurred bitmap. If memory runs out before
							            // that call, the catch below uses the unblurred image
							            // instead.
							            frameLayout.setBackground(backgroundImage.getDrawable());
						        	} catch (OutOfMemoryError e) {
						        		// Out of Memory...
						        		Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
						        		// Fall back to presenting the non blurred background image...
						        		frameLayout.setBackground(backgroundImage.getDrawable());
						        	}
						        } else {
						            // No blurring of the background image advised...
						        	frameLayout.setBackground(backgroundImage.getDrawable());
						        }
						    }
						    @Override
						    public void onError() {
						        // No background is set here, so the frame keeps whatever its
						        // layout defines.
						        Log.i("INFO", "Failed to Load Background Image with Picasso...");
						    }
				});
			
           // Set the text within the view's title...
           TextView viewTitle = (TextView) view.findViewById(R.id.top_toolbar_twitter_title);
           viewTitle.setText(this.getArguments().getString("MENU_ITEM_TITLE"));
           
			// Configure the view's Back button by setting its visibility, tap processing and appearance...
			ImageView imageBackButton = (ImageView) view.findViewById(R.id.img_twitter_back_button);
			imageBackButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		            Log.i("INFO", "Pressed BACK");
		            view.playSoundEffect(SoundEffectConstants.CLICK);
		            ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
		        }
		    });
            // getBoolean returns false when the key is absent, so the button is hidden unless the
            // caller asks for it.
            imageBackButton.setVisibility(this.getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
			AppManager.getInstance().configureBackButtonImage(context, imageBackButton);
			
            // Configure the appearance of the navigation bar...
            RelativeLayout topToolbar = (RelativeLayout) view.findViewById(R.id.top_toolbar_twitter);
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolbar, viewTitle, imageBackButton);

			// The error text starts hidden. displayTwitterFeedErrorMessage can show it, but
			// nothing here hides it again until the view is recreated.
			this.errorMessage = (TextView) view.findViewById(R.id.text_twitter_error_message);
			this.errorMessage.setVisibility(View.GONE);
			this.loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_twitter);
			
            // Retrieve the Twitter Feed...
            JSONObject jsonTwitter = AppManager.getInstance().appContent.getJSONObject("twitter");
            String sTwitterUsername = jsonTwitter.getString("twitterUsername");
            // Returns as soon as the request is queued; the list is filled later by the response
            // handler.
            this.getTwitterFeed(sTwitterUsername);
            
			// Configure the Follow Us on Twitter button...
			Button followUsOnTwitterButton = (Button)view.findViewById(R.id.button_twitter_follow);			
			followUsOnTwitterButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	String twitterUrl = "https://twitter.com/" + sTwitterUsername.replace("@", "");
		            Log.i("INFO", "Pressed FOLLOW US ON TWITTER... URL [" + twitterUrl + "]");
		            view.playSoundEffect(SoundEffectConstants.CLICK);
					Intent launchWebBrowserIntent = new Intent(Intent.ACTION_VIEW);
		            launchWebBrowserIntent.setData(Uri.parse(twitterUrl));
		            startActivity(launchWebBrowserIntent);
		        }
		    });
			AppManager.getInstance().configureActionButtonFont(context, followUsOnTwitterButton);
			
		} catch (JSONException e) {
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
	    } 
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside TwitterFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    /**
     * Shows the overlay, then queues the request. Exactly one of the two listeners later hides the
     * overlay and either rebuilds the list or shows an error. Volley delivers these callbacks on
     * the main thread, so they can touch views directly.
     */
    public void getTwitterFeed(String twitterUsername) {
    	// Handle the controls...
		Log.i("INFO", "Get Twitter Feed");
		this.loadingOverlay.setVisibility(View.VISIBLE);
    	
    	String webServiceUrl = 
    			"https://www.washservice.example/ws/mobile/gettwitterfeed.php?screenname=" + twitterUsername.replace("@", "");
    	Response.Listener<JSONArray> getTwitterFeedWebServiceResponseHandler = 
			new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
		            Log.i("INFO", "Web Service Response (Get Twitter Feed) = [" + response.toString() + "]");
		            // Stored so that refreshTwitterFeed can rebuild the list from it without
		            // taking an argument.
		            jsonTwitterFeed = response;
					// Handle the controls...
					loadingOverlay.setVisibility(View.GONE);
		    		// Rebuild the Twitter Feed list...
		            refreshTwitterFeed();
				}
			};
        Response.ErrorListener getTwitterFeedWebServiceErrorHandler = 
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.i("INFO", "Error in Web Service Response (Get Twitter Feed)... Error Message [" + error.getMessage() + "]");
					// Handle the controls...
					loadingOverlay.setVisibility(View.GONE);
					// The list keeps whatever adapter it already had; only the error text changes.
					displayTwitterFeedErrorMessage("Error Retrieving\nTwitter Feed");
				}
			};
		JsonArrayRequest getTwitterFeedWebServiceRequest = 
			new JsonArrayRequest
				(Request.Method.GET, 
				 webServiceUrl, 
				 null, 
				 getTwitterFeedWebServiceResponseHandler, 
				 getTwitterFeedWebServiceErrorHandler);
		// Caching is off so each call fetches the feed again instead of reusing a stored response.
		getTwitterFeedWebServiceRequest.setShouldCache(false);
		AppManager.getInstance().httpRequestQueue.add(getTwitterFeedWebServiceRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }
    
    /**
     * Each element needs a "user" object holding the three strings read below, or
     * getJSONObject/getString throws and the whole feed is reported as an error. "text" and
     * "created_at" fall back to "". Posts added before a failing element stay in twitterPosts, but
     * they are not bound, because binding happens after the loop.
     */
    public void refreshTwitterFeed() {
    	Log.i("INFO", "Refresh Twitter Feed");
        try {
        	twitterPosts.clear();
	        for (int i = 0; i < jsonTwitterFeed.length(); i++) {
				JSONObject jsonTwitterPost = jsonTwitterFeed.getJSONObject(i);
				String twitterAuthorIconImageUrl = jsonTwitterPost.getJSONObject("user").getString("profile_image_url_https");
				String twitterAuthorName = jsonTwitterPost.getJSONObject("user").getString("name");
				String twitterAuthorScreenName = jsonTwitterPost.getJSONObject("user").getString("screen_name");
				String twitterPostMessage = jsonTwitterPost.optString("text");
				String twitterPostCreatedDate = jsonTwitterPost.optString("created_at");
                twitterPosts.add(new TwitterPost(twitterAuthorIconImageUrl, twitterAuthorName, twitterAuthorScreenName, twitterPostMessage, twitterPostCreatedDate));
	        }
        	// getView() is null if the view was torn down before the response arrived; the parsed
        	// posts are kept but not shown. A new adapter is made on each refresh.
        	if (this.getView() != null) {
	            ListView listTwitterFeed = (ListView) this.getView().findViewById(R.id.listview_twitter);
	            TwitterPostArrayAdapter adapter = new TwitterPostArrayAdapter(context, R.layout.list_row_twitter_post, twitterPosts);
	            listTwitterFeed.setAdapter(adapter);
        	}
	        // An empty array still binds an empty adapter and then shows the "No Tweets Available"
	        // text.
	        if (twitterPosts.isEmpty())
				displayTwitterFeedErrorMessage("No Tweets Available");

        } catch (JSONException e) {
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
			displayTwitterFeedErrorMessage("Error Retrieving\nTwitter Feed");
        }
    }
    
    public void displayTwitterFeedErrorMessage(String message) {
		Log.i("INFO", "Display Twitter Feed Error Message [" + message + "]");
    	// Update the Error Message and ensure it is visible...
    	errorMessage.setText(message);
    	errorMessage.setVisibility(View.VISIBLE);
    }
    
    /**
     * An immutable holder for one post's strings as read from the feed JSON, with no parsing or
     * formatting.
     */
    public class TwitterPost {
    	
    	private String authorIconImageUrl;
    	private String authorName;
    	private String screenName;
    	private String postMessage;
    	private String createdDate;
    	
    	public TwitterPost(String authorIconImageUrl, String authorName, String screenName, String postMessage, String createdDate) {
    		this.authorIconImageUrl = authorIconImageUrl;
    		this.authorName = authorName;
    		this.screenName = screenName;
	    	this.postMessage = postMessage;
	    	this.createdDate = createdDate;
    	}
    	
    	public String getAuthorIconImageUrl() {
		   	 return this.authorIconImageUrl;
		}
    	
    	public String getAuthorName() {
		   	 return this.authorName;
		}
    	
    	public String getScreenName() {
		   	 return this.screenName;
		}
    	
    	public String getPostMessage() {
		   	 return this.postMessage;
		}
    	
    	public String getCreatedDate() {
		   	 return this.createdDate;
		}
    }
    
    /**
     * values is the fragment's twitterPosts list, so row positions index straight into it.
     */
    public class TwitterPostArrayAdapter extends ArrayAdapter<TwitterFragment.TwitterPost> {
    	  private final Context context;
    	  private final int resourceId;
    	  private final List<TwitterFragment.TwitterPost> values;
    	 
    	  public TwitterPostArrayAdapter(Context context, int resourceId, List<TwitterFragment.TwitterPost> values) {
    	    super(context, resourceId, values);
    	    this.context = context;
    	    this.resourceId = resourceId;
    	    this.values = values;
    	  }
    	 
    	  @Override
    	  public View getView(int position, View convertView, ViewGroup parent) {
    	    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    // A fresh row is inflated for every position and convertView is not used.
    	    View rowView = layoutInflater.inflate(resourceId, parent, false);
    	    TwitterPost twitterPost = values.get(position);
    	    Log.i("INFO", "Created Twitter Post Row... Author Icon URL [" + twitterPost.getAuthorIconImageUrl() + "], Author Name [" 
    	    		+ twitterPost.getAuthorName() + "], Screen Name [" + twitterPost.getScreenName() + "], Message [" 
    	    		+ twitterPost.getPostMessage() + "], Created [" + twitterPost.getCreatedDate() + "]");
    	    
    	    // Show the author's icon image (and load it dynamically via Picasso)...
    		String authorIconImageUrl = twitterPost.getAuthorIconImageUrl();
    		ImageView authorIconImage = (ImageView) rowView.findViewById(R.id.img_twitter_author_icon);
    		// The author icon gets 2dp rounded corners rather than being cut to an oval.
    		Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(2).oval(false).build();
    		Picasso.with(getContext()).load(authorIconImageUrl).transform(transformation).into(authorIconImage);
    	    
    	    // Show the author's name...
    		String authorName = twitterPost.getAuthorName();
    		TextView authorNameText = (TextView) rowView.findViewById(R.id.text_twitter_author_name);
    		authorNameText.setText(authorName); 
    	    
    	    // Show the author's screen name...
    		String screenName = twitterPost.getScreenName();
    		TextView screenNameText = (TextView) rowView.findViewById(R.id.text_twitter_screen_name);
    		screenNameText.setText("@" + screenName);
    	   
    		// Find all URLs within the post...
    		String twitterUrl = "https://twitter.com/" + screenName;
    		ArrayList<String> urls = new ArrayList<String>();
    	    Pattern pattern = Patterns.WEB_URL;
    	    Matcher matcher = pattern.matcher(twitterPost.getPostMessage());
    	    // Collects every Patterns.WEB_URL match in order of appearance.
    	    while (matcher.find()){
    	        urls.add(matcher.group());
    	    }
    	    // Assume that if there are embedded URLs then the last one is the one we want to navigate to...
    	    if (!urls.isEmpty()) {
    	    	// The last match wins, for example "see a.com and b.com/x" links to "b.com/x".
    	    	twitterUrl = urls.get(urls.size() - 1);
    	    }

    	    // Change the colour of the last embedded URL...
			Spannable postMessageSpannable = new SpannableString(twitterPost.getPostMessage());
    		// indexOf finds the first occurrence of the chosen URL text, so if that URL also
    		// appears earlier in the post, the earlier copy is the one coloured.
    		if (!urls.isEmpty())
    			postMessageSpannable.setSpan(
    					new ForegroundColorSpan(Color.rgb(56, 126, 245)), 
    					twitterPost.getPostMessage().indexOf(twitterUrl), 
    					twitterPost.getPostMessage().indexOf(twitterUrl) + twitterUrl.length(), 
    					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
    		// Show the post text...
    		TextView postMessageText = (TextView) rowView.findViewById(R.id.text_twitter_post_message);
    		postMessageText.setText(postMessageSpannable, TextView.BufferType.SPANNABLE); 
    		
    		// Handle taps in the Twitter post (i.e. taps on a URL)...
    		final String tweetLink = twitterUrl.matches("(?i)[a-z][a-z0-9+.-]*://.*") ? twitterUrl : "http://" + twitterUrl;
    		postMessageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Tapped on Tweet");
		            Intent launchWebBrowserIntent = new Intent(Intent.ACTION_VIEW);
		            launchWebBrowserIntent.setData(Uri.parse(tweetLink));
		            // startActivity resolves to the enclosing fragment, because the adapter is an
		            // inner class of it.
		            startActivity(launchWebBrowserIntent);
                }
            });
    		
    	    // Show the post date...
    		String createdDate = twitterPost.getCreatedDate();
    		TextView postCreatedDateText = (TextView) rowView.findViewById(R.id.text_twitter_created_date);
    		// The raw "created_at" string is passed to AppManager.getTwitterDisplayDate for
    		// display formatting.
    		String date = AppManager.getInstance().getTwitterDisplayDate(createdDate);
    		postCreatedDateText.setText(date);
    		
    	    return rowView;
    	  }
    	
    }

}
