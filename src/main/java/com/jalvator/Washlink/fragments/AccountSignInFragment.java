package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign in to an existing account with email and password. On success the login is stored as
 * AccountSignUpFragment stores it and the fragment named in KEY_PRE_LOGIN_FRAGMENT_ID is shown.
 */
public class AccountSignInFragment extends Fragment {

    Context context;

    EditText emailAddress;
    EditText password;
    Button signInButton;
    ProgressBar spinner;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountSignInFragment onAttach(Context)...");
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside AccountSignInFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountSignInFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_account_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside AccountSignInFragment onViewCreated...");

        FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.fragment_account_sign_in_container);
        frameLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        TextView toolbarTextView = (TextView)view.findViewById(R.id.top_toolbar_account_sign_in_title);
        toolbarTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

        HashMap<String, String> bundleParamsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView textSignInText = (TextView)view.findViewById(R.id.text_sign_in_description);
        textSignInText.setText(bundleParamsMap.get("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION"));

        ImageView imgAccountSignInBackButton = (ImageView)view.findViewById(R.id.img_account_sign_in_back_button);
        imgAccountSignInBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                HashMap<String, String> bundleParamsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                boolean includeBackButton = ("Y".equals(bundleParamsMap.get("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON")));
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, bundleParamsMap);
            }
        });
        imgAccountSignInBackButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        this.emailAddress = (EditText)view.findViewById(R.id.account_sign_in_input_email_address);
        this.password = (EditText)view.findViewById(R.id.account_sign_in_input_password);
        this.emailAddress.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_EMAIL_ADDRESS"));
        this.password.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PASSWORD"));

        spinner = (ProgressBar)view.findViewById(R.id.progress_spinner_sign_in);
        spinner.setVisibility(View.INVISIBLE);

        this.signInButton = (Button)view.findViewById(R.id.button_account_sign_in);
        this.signInButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SIGN_IN"));
        this.signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed SIGN IN!");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                signInButtonPressed();
            }
        });

        AppManager.getInstance().configureActionButtonFont(context, this.signInButton);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountSignInFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Checks the email and the password as AccountSignUpFragment does, shaking the icon of the
     * first one that fails; only then calls the web service.
     */
    public void signInButtonPressed()
    {
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.animation_wiggle);

        String textEmailAddress = this.emailAddress.getText().toString().trim();
        if (!((TabsActivity)getActivity()).isValidEmail(textEmailAddress))
        {
            ((ImageView)getView().findViewById(R.id.img_sign_in_email)).startAnimation(shake);
            return;
        }

        String textPassword = this.password.getText().toString().trim();
        if (textPassword.length() < 4)
        {
            ((ImageView)getView().findViewById(R.id.img_sign_in_password)).startAnimation(shake);
            return;
        }

        spinner.setVisibility(View.VISIBLE);
        this.signInButton.setEnabled(false);

        accountSignIn(textEmailAddress, textPassword);
    }

    // Sign in the user by invoking a web service
    public void accountSignIn(String emailAddress, String password)
    {
        Log.i("INFO", "Account Sign In... Email Address [" + emailAddress + "], Password [***]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        Map<String, String> params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", AppManager.getInstance().getDeviceId_2());
        params.put("email", emailAddress);
        params.put("password", password);
        params.put("locationid", sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""));

        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Account Sign In) = [" + response.toString() + "]");

                spinner.setVisibility(View.INVISIBLE);
                signInButton.setEnabled(true);

                try {
                    boolean error = response.getBoolean("error");

                    if (error)
                    {
                        handleAccountSignInError("Oops!", response.getString("errorMessage"));
                    }
                    else {
                        String accessToken = response.getString("accessToken");

                        SharedPreferences.Editor spEditor = sharedPreferences.edit();
                        spEditor.putBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", true);
                        spEditor.putBoolean("com.jalvator.Washlink.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                        spEditor.putString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", emailAddress);
                        spEditor.putString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", response.optString("firstName"));
                        spEditor.putString("com.jalvator.Washlink.KEY_ACCESS_TOKEN", accessToken);
                        spEditor.commit();

                        FirebaseCrashlytics.getInstance().setCustomKey("emailAddress", emailAddress);

                        HashMap<String, String> bundleParamsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                        String menuItemId = bundleParamsMap.get("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID");
                        String menuItemTitle = bundleParamsMap.get("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE");
                        boolean includeBackButton = ("Y".equals(bundleParamsMap.get("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON")));

                        if (getActivity() != null) {
                            ((TabsActivity) getActivity()).displayFragment(menuItemId, menuItemTitle, includeBackButton, bundleParamsMap);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Account Sign In)... Message [" + e.getMessage() + "]");
                    handleAccountSignInError("Oops!", "An error occurred during the sign in process, please try again or contact our support team.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Account Sign In)... Error Message [" + error.getMessage() + "]");

                spinner.setVisibility(View.INVISIBLE);
                signInButton.setEnabled(true);
                handleAccountSignInError("Oops!", "An error occurred during the sign in process, please try again or contact our support team.");
            }
        };

        String signInURL = "https://www.mobile-service.example/ws/mobile/accountsignin.php";

        JsonObjectRequest request = new JsonObjectRequest(signInURL,
                new JSONObject(params),
                responseListener,
                errorListener );
        request.setShouldCache(false);
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        -1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + signInURL + "]");
    }

    public void handleAccountSignInError(String title, String message)
    {
        Log.i("INFO", "Handle Account Sign In Error... Title [" + title + "], Message [" + message + "]");

        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
