/*
 * Opens a Smartcar authorization page inside an in-app WebView and watches each finished page load
 * for the redirect back to the wash service endpoint. The URL's state value is built from the app
 * id and the stored user email. One parameter map is read from the arguments under
 * "BUNDLE_PARAMETERS_MAP" and handed to the hosting TabsActivity on both exits: forward to the
 * vehicle selection screen after a redirect without "error", or back to the plan selection screen.
 * The WebView is stopped and destroyed in onDestroyView.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

public class SmartcarAuthorizationFragment extends Fragment {
		
	/**
	 * Set by whichever attach overload the platform calls and reset to null in onDetach.
	 */
	Context context;
	
	FrameLayout frameLayout;
	
	WebView webView;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside SmartcarAuthorizationFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside SmartcarAuthorizationFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside SmartcarAuthorizationFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside SmartcarAuthorizationFragment onCreateView...");
		View result = inflater.inflate(R.layout.fragment_smartcar_authorization, container, false);
		return result;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside SmartcarAuthorizationFragment onViewCreated...");
		
		// Configure the BACK button...
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		ImageView imageBackButton = (ImageView) view.findViewById(R.id.img_smartcar_authorization_back_button);
		// The map object whose RFID entry is blanked here is the same one passed forward on a
		// successful redirect, so the change is seen wherever the map travels next.
		imageBackButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            Log.i("INFO", "Pressed BACK");
	            view.playSoundEffect(SoundEffectConstants.CLICK);
	            // Clear any temporarily stored RFID tag number...
	    		parametersMap.put("com.jalvator.Washlink.KEY_RFID_TAG_NUMBER", "");
	            ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
	        }
	    });
		
		// Set up the query string parameters needed by the Smartcar Web Service...
		String userEmailAddress = 
			AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).
				getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
		String statePayload = android.net.Uri.encode(AppManager.getInstance().getAppId() + "|" + userEmailAddress);
		String smartcarAuthorizationUrl = 
			"https://connect.smartcar.com/oauth/authorize?response_type=code&client_id=YOUR_SMARTCAR_CLIENT_ID&scope=read_vehicle_info read_vin&redirect_uri=https://www.washservice.example/ws/smartcar/oauthredirect.php&state=" + 
					statePayload + "&mode=test";
		
		// Launch the Smartcar authorization web page using a Web View...
		webView = (WebView) view.findViewById(R.id.webview_smartcar_authorization);
		// The overlay stays up until the first onPageFinished callback hides it.
		final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_smartcar_authorization);
		loadingOverlay.setVisibility(View.VISIBLE);
		// Enable JavaScript for the Web View...
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Disable zoom controls in the Web View...
		webSettings.setDisplayZoomControls(false);
		// Define the callback methods of the Web View's WebViewClient...
		webView.setWebViewClient(new WebViewClient() {
			// Runs once for each page that finishes loading, including the redirect. getActivity()
			// is checked because the callback can arrive after the fragment has left its activity.
			public void onPageFinished(WebView view, String url) {
				Log.i("INFO", "Web Page Finished Loading... URL [" + url + "]");
				loadingOverlay.setVisibility(View.GONE);
				String smartcarRedirectUrl = "https://www.washservice.example/ws/smartcar/oauthredirect.php";
				if (getActivity() == null)
					return;
				// A prefix match on the redirect address plus the absence of "error" anywhere in
				// the URL, for example ".../oauthredirect.php?code=x&state=y" navigates but
				// ".../oauthredirect.php?error=access_denied" stays on the page.
				if (url.startsWith(smartcarRedirectUrl) && !url.contains("error"))
					// Authorized by Smartcar - Navigate to the SelectVehicle tab...
					((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSmartcarSelectVehicle", "", false, parametersMap);
			}
		});
		// Use the Web View to load the Smartcar authorization Web Service...
		webView.loadUrl(smartcarAuthorizationUrl);
	}

	@Override
	public void onDestroyView() {
		// A plain WebViewClient replaces the one above before destroy so the overlay and
		// navigation callbacks no longer fire; nulling the field makes a repeat call skip this
		// block.
		if (webView != null) {
			webView.stopLoading();
			webView.setWebViewClient(new WebViewClient());
			webView.destroy();
			webView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside SmartcarAuthorizationFragment onDetach...");
        super.onDetach();
        this.context = null;
    }
	
}
