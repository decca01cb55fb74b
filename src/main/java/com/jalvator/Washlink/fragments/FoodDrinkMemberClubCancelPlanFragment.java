/*
 * Lets a member cancel a food and drink club plan once they have confirmed the email address the
 * membership is registered under. The fragment reads the plan name, plan ids and previous toolbar
 * title from a serialized parameters map in its arguments, and it keeps the cancel button disabled
 * until verifiedAccountEmail is set. The email dialog accepts only an address that passes the host
 * activity's email check and matches the email stored in shared preferences, ignoring case; a
 * second dialog then asks the user to confirm it. Pressing cancel posts the app id, stored email
 * and plan ids as JSON through the shared Volley queue. The response either leads to a success
 * alert that returns to the club screen, or to an error path that calls refreshView to restore the
 * button.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be castable to both TabsActivity and BaseActivity, because the back
 * button, the done button and the result navigation cast getActivity() to those types.
 */
public class FoodDrinkMemberClubCancelPlanFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; every dialog and animation in this fragment is built
     * from it, so it is only usable between those two callbacks.
     */
    Context context;
    /**
     * Null means no email has been confirmed yet. It is set only by the Yes button of the
     * confirmation dialog, and refreshView derives the email row and the button state from it. It
     * lives only in this instance.
     */
    String verifiedAccountEmail = null;

    TextView accountEmail;
    ImageView accountEmailButton;
    Button cancelPlanButton;

    /**
     * On newer platforms the platform Fragment's onAttach(Context) also calls onAttach(Activity)
     * when an activity hosts it, so both overloads may run; each stores the same object, so
     * storing it twice does no harm.
     */
    @Override
    public void onAttach (Context context) {

        super.onAttach(context);
        Log.i("INFO","Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    /**
     * Older platforms call only this overload, so it must store the context too or the dialogs
     * would get null.
     */
    @Override
    public void onAttach (Activity activity) {

        super.onAttach(activity);
        Log.i("INFO","Inside FoodDrinkMemberClubCancelPlanFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    /**
     * Both onAttach overloads funnel here so the context is stored in exactly one way.
     */
    private void onAttachToContext (Context context) {

        this.context = context;

    }

    @Override
    public void onCreate (Bundle savedState) {

        super.onCreate(savedState);
        Log.i("INFO","Inside FoodDrinkMemberClubCancelPlanFragment onCreate...");

    }

    @Override
    public View onCreateView (LayoutInflater inflator, ViewGroup container, Bundle savedState) {

        Log.i("INFO","Inside FoodDrinkMemberClubCancelPlanFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return(inflator.inflate(R.layout.fragment_food_drink_member_club_cancel_plan,container,false));

    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside FoodDrinkMemberClubCancelPlanFragment onViewCreated...");

        // The arguments must hold a serializable HashMap under this key, or this line throws. The
        // map is final so the back listener can capture it and pass the same parameters back to
        // the club screen.
        final HashMap parametersMap=(HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planName=(String)parametersMap.get("com.jalvator.Washlink.KEY_FOOD_DRINK_CLUB_PLAN_NAME");

        ImageView backButton=(ImageView)view.findViewById(R.id.img_food_drink_member_club_cancel_plan_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override      
            public void onClick(View view) {

                Log.i("INFO","Pressed BACK");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The previous title is read at click time from the same map, so the club screen
                // gets back the title it had before.
                String previousViewToolbarTitle=(String)parametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_TOOLBAR_TITLE");
                ((TabsActivity)(getActivity())).displayFragment("FoodDrinkMemberClub",previousViewToolbarTitle,false,parametersMap);

            }
        });

        TextView planNameField=(TextView)view.findViewById(R.id.text_food_drink_membership_plan_name);
        planNameField.setText(planName);

        // The email text and its chevron both open the same dialog, so either tap target works.
        accountEmail=(TextView)view.findViewById(R.id.text_food_drink_membership_email);
        accountEmail.setOnClickListener(new View.OnClickListener() {
            @Override      
            public void onClick(View view) {

                Log.i("INFO","Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();

            }
        });

        accountEmailButton=(ImageView)view.findViewById(R.id.img_chevron_food_drink_membership_email);
        // Tints the chevron white to match the confirmed email text colour.
        accountEmailButton.setColorFilter(Color.WHITE);
        accountEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override      
            public void onClick(View view) {

                Log.i("INFO","Pressed ACCOUNT EMAIL");
                enterAccountEmailButtonPressed();

            }
        });

        cancelPlanButton=(Button)view.findViewById(R.id.button_food_drink_member_club_cancel_plan);
        // This label is only the starting state; refreshView, called below, replaces it with a
        // fixed label.
        cancelPlanButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN"));
        cancelPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override      
            public void onClick(View view) {

                Log.i("INFO","Pressed CANCEL PLAN");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // The button is disabled before the request is sent so that a second tap cannot
                // post another cancellation while the first is in flight. After a failure,
                // refreshView re-enables it; after a success it stays disabled.
                cancelPlanButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
                cancelPlanButton.setEnabled(false);
                cancelFoodDrinkPlan();

            }
        });

        // Must run after accountEmail and cancelPlanButton are assigned, because refreshView
        // dereferences both. With no email confirmed, it shows the yellow prompt and disables the
        // button.
        refreshView();

        // Loaded with the context stored in onAttach, so this relies on the fragment already being
        // attached.
        Animation slideInLeftFadeInAnimation=AnimationUtils.loadAnimation(context,R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation=AnimationUtils.loadAnimation(context,R.anim.slide_in_bottom_fade_in);
        RelativeLayout bottomContainerView=(RelativeLayout)view.findViewById(R.id.food_drink_member_club_cancel_plan_bottom_container);
        TextView overviewField=(TextView)view.findViewById(R.id.text_food_drink_member_club_cancel_plan_overview);
        overviewField.startAnimation(slideInLeftFadeInAnimation);
        bottomContainerView.startAnimation(slideInBottomFadeInAnimation);

    }

    @Override
    public void onStart() {

        Log.i("INFO","Inside FoodDrinkMemberClubCancelPlanFragment onStart...");
        super.onStart();

    }

    @Override
    public void onStop() {

        Log.i("INFO","Inside FoodDrinkMemberClubCancelPlanFragment onStop...");
        super.onStop();

    }

    @Override
    public void onDetach () {

        Log.i("INFO","Inside FoodDrinkMemberClubCancelPlanFragment onDetach...");
        super.onDetach();

        // Dropped so the fragment holds no reference to the departed activity; any dialog built
        // after this point would receive null.
        context=null;

    }

    /**
     * Redraws the email row and the cancel button from verifiedAccountEmail alone. It runs on view
     * creation, after the email is confirmed, and after a failed request, where it restores the
     * button from its processing state.
     */
    private void refreshView() {

        Log.i("","Refresh View...");

        //  Account Email

        String accountEmailString=(verifiedAccountEmail==null)?"Enter account email":verifiedAccountEmail;
        // Yellow text marks the unconfirmed prompt, and white text marks a confirmed address.
        int accountEmailColor=(verifiedAccountEmail!=null)?Color.WHITE:Color.YELLOW;
        accountEmail.setText(accountEmailString);
        accountEmail.setTextColor(accountEmailColor);

        Drawable backgroundDrawable=null;

        // This single flag decides both the button background and whether the button is enabled,
        // so the two can never disagree.
        boolean accountEmailVerified=(verifiedAccountEmail!=null);

        if (accountEmailVerified) {

            // Below API 21 the one-argument getDrawable is used; from API 21 the overload that
            // takes a theme is called with a null theme.
            backgroundDrawable=(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)?
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled):
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            JSONObject appStylesObject=AppManager.getInstance().appContent.optJSONObject("styles");
            String topLeftColorString=appStylesObject.optString("buttonEnabledBackgroundColorTopLeft");
            String bottomRightColorString=appStylesObject.optString("buttonEnabledBackgroundColorBottomRight");
            // A colour string counts as usable only if it is non-null, non-empty, not the literal
            // text "null" and contains "rgb". For example, "rgb(10,20,30)" passes, while a hex
            // string such as "#0A141E" fails and leaves the drawable resource in place.
            boolean topLeftColorStringValid=(topLeftColorString!=null && !"null".equals(topLeftColorString) && (!topLeftColorString.isEmpty()) && (topLeftColorString.indexOf("rgb")>=0));
            boolean bottomRightColorStringValid=(bottomRightColorString!=null && !"null".equals(bottomRightColorString) && (!bottomRightColorString.isEmpty()) && (bottomRightColorString.indexOf("rgb")>=0));
            // Both colours must be usable; if only one passes, the enabled drawable resource from
            // above is kept.
            if (topLeftColorStringValid && bottomRightColorStringValid) {

                int topLeftColor=AppManager.getInstance().getColorWithRGB(topLeftColorString);
                int bottomRightColor=AppManager.getInstance().getColorWithRGB(bottomRightColorString);
                int[] colors=new int[] {topLeftColor,bottomRightColor};

                // With TOP_BOTTOM orientation, the first colour in the array is drawn at the top
                // and the second at the bottom.
                GradientDrawable gradientDrawable=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
                // An 8 dp corner radius is converted to pixels so the rounding looks the same on
                // every screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable=gradientDrawable;

            }

        } else {

            backgroundDrawable=(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)?
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled):
                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        }

        // This fixed label replaces both the starting label and the processing text shown while a
        // request was in flight.
        cancelPlanButton.setText("Cancel My Plan");
        cancelPlanButton.setEnabled(accountEmailVerified);
        cancelPlanButton.setBackground(backgroundDrawable);

    }

    /**
     * Shows the email entry dialog, using a custom layout with its own Cancel and Done buttons
     * instead of builder buttons.
     */
    private void enterAccountEmailButtonPressed() {

        Log.i("INFO","Enter Account Email Button Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(context);
        // The dialog is created first and its view set afterwards, so that the button listeners
        // below can capture alertDialog and dismiss it.
        final AlertDialog alertDialog=alertBuilder.create();
        LayoutInflater dialogLayoutInflater=getActivity().getLayoutInflater();
        // Inflated with a null root because the dialog, not an existing parent, hosts this view.
        View dialogLayoutView=dialogLayoutInflater.inflate(R.layout.dialog_cancel_plan_member_email,null);
        alertDialog.setView(dialogLayoutView);

        final EditText accountEmailInput=(EditText)dialogLayoutView.findViewById(R.id.input_cancel_plan_member_email);
        // Prefilled so that reopening the dialog edits the address already confirmed instead of
        // starting empty.
        if (verifiedAccountEmail!=null) {
            accountEmailInput.setText(verifiedAccountEmail);
        }

        Button cancelButton=(Button)dialogLayoutView.findViewById(R.id.button_cancel_plan_member_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override      
            public void onClick(View view) {

                Log.i("INFO","Pressed Cancel");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();

            }
        });

        Button doneButton=(Button)dialogLayoutView.findViewById(R.id.button_cancel_plan_member_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override      
            public void onClick(View view) {

                // Trimmed so that spaces typed around the address do not break the comparison with
                // the stored email.
                final String sAccountEmail=accountEmailInput.getText().toString().trim();
                Log.i("INFO","Pressed Done... Account Email ["+sAccountEmail+"]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                SharedPreferences sharedPreferences=AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
                // This falls back to an empty string when no email is saved. In that case no
                // non-empty input can match, so the user always sees the invalid-email alert.
                String savedAccountEmail=sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS","");

                // The empty check runs first and short-circuits, so isValidEmail is only called
                // with non-empty text.
                boolean validEmail=(!sAccountEmail.isEmpty() && ((BaseActivity)getActivity()).isValidEmail(sAccountEmail));

                if (validEmail) {

                    if (sAccountEmail.toLowerCase().equals(savedAccountEmail.toLowerCase())) {

                        String message="Please confirm that\n\n\""+sAccountEmail+"\"\n\nis the correct email address under which this membership account is registered.";

                        AlertDialog.Builder mAlertBuilder=new AlertDialog.Builder(context);
                        // This confirmation opens on top of the still-visible entry dialog.
                        AlertDialog mAlertDialog=mAlertBuilder.create();
                        mAlertDialog.setTitle(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_IS_THIS_EMAIL_CORRECT"));
                        mAlertDialog.setMessage(message);
                        // No closes only the confirmation, which leaves the entry dialog open so
                        // the user can edit the address.
                        mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,AppManager.getLocalizedString("com.jalvator.Washlink.STRING_NO"),new DialogInterface.OnClickListener() {
                            @Override      
                            public void onClick(DialogInterface dialogInterface,int i) {

                                dialogInterface.dismiss();

                            }
                        });
                        mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,AppManager.getLocalizedString("com.jalvator.Washlink.STRING_YES"),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,int i) {

                                // Yes closes both dialogs, records the address, and calls
                                // refreshView, which enables the cancel button.
                                dialogInterface.dismiss();
                                alertDialog.dismiss();

                                //  Set verified account email, and refresh the UI

                                verifiedAccountEmail=sAccountEmail;
                                refreshView();

                            }
                        });
                        mAlertDialog.show();

                    } else {

                        // A well-formed address that differs from the stored one gets the same
                        // alert as a malformed one, and the entry dialog stays open behind it.
                        displayInvalidAccountEmailAlert();

                    }

                } else {

                    displayInvalidAccountEmailAlert();

                }

            }
        });

        alertDialog.show();

    }

    /**
     * Shows the one generic message used both for a malformed address and for an address that does
     * not match the stored email.
     */
    private void displayInvalidAccountEmailAlert() {

        Log.i("INFO","Display Invalid Account Email Alert");

        String title="Oops!";
        String message="Please enter the email address under which your plan was purchased. We will validate this email prior to cancelling your membership.";

        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(context);
        AlertDialog alertDialog=alertBuilder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
            @Override      
            public void onClick(DialogInterface dialogInterface,int i) {

                dialogInterface.dismiss();

            }
        });
        alertDialog.show();

    }

    /**
     * On success the button shows the completion text and stays disabled; navigation waits until
     * the user presses OK.
     */
    private void displayCancelPlanSuccessAlert() {

        Log.i("INFO","Display Cancel Plan Success Alert");

        cancelPlanButton.setText("Cancellation Successful");

        Bundle bundle=getArguments();
        // The parameters are read again from the arguments, the same map that onViewCreated used.
        HashMap parametersMap=(HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String planName=(String)parametersMap.get("com.jalvator.Washlink.KEY_FOOD_DRINK_CLUB_PLAN_NAME");
        String message="Your "+planName+" plan is now cancelled and billing has stopped.";

        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(context);
        AlertDialog alertDialog=alertBuilder.create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CANCELLATION_COMPLETE")+"!");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface,int i) {

                dialogInterface.dismiss();
                // Returns to the club screen only after the user has acknowledged the
                // cancellation.
                displayNextView();

            }
        });
        alertDialog.show();

    }

    /**
     * Shows a message with an OK button. Restoring the cancel button is left to the caller, which
     * calls refreshView after this.
     */
    private void displayErrorAlert(String message) {

        Log.i("INFO","Display Error Alert... Message ["+message+"]");

        AlertDialog.Builder alertBuilder=new AlertDialog.Builder(context);
        AlertDialog alertDialog=alertBuilder.create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
            @Override      
            public void onClick(DialogInterface dialogInterface,int i) {

                dialogInterface.dismiss();

            }
        });
        alertDialog.show();

    }

    /**
     * Unlike the back button, this passes an empty toolbar title, but it hands over the same
     * parameters map.
     */
    public void displayNextView() {

        Log.i("INFO","Display Next View...");

        Bundle bundle=getArguments();
        HashMap parametersMap=(HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        ((TabsActivity)(getActivity())).displayFragment("FoodDrinkMemberClub","",false,parametersMap);

    }

    /**
     * The email posted is the one stored in preferences rather than the typed one. The
     * confirmation step has already required the two to match, ignoring case.
     */
    private void cancelFoodDrinkPlan() {

        Log.i("INFO","Cancel Food Drink Plan");

        SharedPreferences sharedPreferences=AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        String userEmailAddress=sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS","");

        Map<String,String> postParameters=new HashMap<>();

        final Bundle bundle=getArguments();
        HashMap parametersMap=(HashMap)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String planId=(String)parametersMap.get("com.jalvator.Washlink.KEY_FOOD_DRINK_CLUB_PLAN_ID");
        String foodDrinkPlanId=(String)parametersMap.get("com.jalvator.Washlink.KEY_FOOD_DRINK_CLUB_FOOD_DRINK_PLAN_ID");
        postParameters.put("appid",AppManager.getInstance().getAppId());
        postParameters.put("email",userEmailAddress);
        postParameters.put("planid",planId);
        postParameters.put("fooddrinkplanid",foodDrinkPlanId);

        // Volley delivers this callback on the main thread, so it can show dialogs and update
        // views directly.
        Response.Listener<JSONObject> successListener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                Log.i("INFO","Web Service Response (Cancel Food Drink Plan) = ["+jsonObject.toString()+"]");
                try {

                    // A missing or non-boolean "error" field throws here and is handled by the
                    // catch below.
                    Boolean error=jsonObject.getBoolean("error");
                    if (error) {

                        String errorMessage=jsonObject.getString("errorMessage");
                        displayErrorAlert(errorMessage);
                        // refreshView runs after the alert is shown, so the button returns to its
                        // enabled state behind the dialog.
                        refreshView();

                    } else {

                        // refreshView is not called here, so the button stays disabled and the
                        // plan cannot be cancelled a second time.
                        displayCancelPlanSuccessAlert();

                    }

                } catch (JSONException jsonException) {

                    // Any malformed response lands here, including one that sets error to true but
                    // has no errorMessage.
                    Log.i("INFO","Error Parsing JSON (Cancel Food Drink Plan)... Message ["+jsonException.getMessage()+"]");
                    String errorMessage="An unexpected error occurred when processing your request. Please contact us at support@appvendor.example to resolve this issue.";
                    displayErrorAlert(errorMessage);
                    refreshView();

                }

            }
        };

        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override      
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO","Error in Web Service Response (Cancel Food Drink Plan)... Error Message ["+error.getMessage()+"]");
                // A network or HTTP failure shows no alert; it only restores the button through
                // refreshView.
                refreshView();

            }
        };

        String requestURL="https://www.appvendor.example/ws/mobile/cancelfooddrinkplan.php";
        // Because a non-null JSON body is passed, this JsonObjectRequest is sent as a POST, with
        // the parameter map converted into a JSON object.
        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(requestURL,new JSONObject(postParameters),successListener,errorListener) {
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {

                Map<String,String> params=new HashMap<String,String>();
                // Each request carries the access token in this header, read from AppManager at
                // send time.
                params.put("X-Beacon-Mobile-Access-Token",AppManager.getInstance().getAccessToken());
                return(params);

            }
        };
        // Caching is turned off so that every cancellation goes to the server instead of being
        // served a stored reply.
        jsonObjectRequest.setShouldCache(false);
        //  No timeout and no retries, so the cancellation is never posted twice
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0,-1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is only queued here and the method returns at once; the listeners above
        // handle the outcome later.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO","Invoked Web Service at URL ["+requestURL+"], Post Parameters ["+postParameters.toString()+"]");

    }

}
