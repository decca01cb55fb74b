/*
 * Shows a signed-in user's pet wash plans from a web service, lets them pick one, and passes the
 * chosen pet and plan ids on to a check-in screen. onViewCreated wires the start button and calls
 * getPetsPlans, which shows a loading state and queues a Volley GET whose response is kept in
 * jsonPetsPlans and drawn by refreshView. refreshView rebuilds the PetPlan list, auto-selects a
 * lone plan, binds a new PetPlanArrayAdapter and restyles the button. Row taps write selectedPetId
 * and selectedPlanId on the fragment and call refreshView again, and the adapter reads that shared
 * selection to mark rows.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetWashMemberClubSummaryFragment extends Fragment {
  /**
   * Set by onAttachToContext and cleared in onDetach; the response listener checks it for null to
   * skip UI work once the fragment is detached.
   */
  Context                        context;
  ExpandableHeightListView       listView;
  TextView                       infoMessage;
  Button                         startWashingButton;

  /**
   * Raw server response, null until the first successful reply; refreshView rebuilds petsPlans
   * from it on every call.
   */
  JSONArray                      jsonPetsPlans = null;
  /**
   * The same list instance is cleared, refilled and handed to each new adapter, so the adapter's
   * values always reflect the latest refresh.
   */
  ArrayList<PetPlan>             petsPlans     = new ArrayList<PetPlan>();
  /**
   * Null until a row is tapped or a lone plan is auto-selected; the start button refuses to
   * proceed unless both ids are set, and refreshView never resets them.
   */
  String                         selectedPetId = null;
  String                         selectedPlanId = null;

  /**
   * On newer platforms the super call here also invokes the Activity overload, so
   * onAttachToContext may run twice with the same object, which is harmless because it only
   * assigns.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Context)...");
    onAttachToContext(context);
  }

  /**
   * Older platforms call only this overload, so both paths funnel into onAttachToContext to set
   * the context field either way.
   */
  @SuppressWarnings("deprecation") @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Activity)...");
    onAttachToContext(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreate...");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreateView...");
    return inflater.inflate(R.layout.fragment_pet_wash_member_club_summary, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onViewCreated...");

    // A missing first name yields the empty default, which selects the plain "Welcome!" text; for
    // example "Sam" gives "Welcome, Sam!".
    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    String            userFirstName     = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
    String            welcomeText       = userFirstName.isEmpty() ? "Welcome!" : "Welcome, " + userFirstName + "!";
    ((TextView)view.findViewById(R.id.text_pet_wash_member_club_summary_welcome)).setText(welcomeText);

    // These views must be found before getPetsPlans runs, because it immediately changes the
    // button, list and message.
    listView           = (ExpandableHeightListView)view.findViewById(R.id.listview_pets_plans);
    infoMessage        = (TextView)view.findViewById(R.id.text_pet_wash_member_club_no_plans);
    startWashingButton = (Button)view.findViewById(R.id.button_pet_wash_member_club_start_washing);

    startWashingButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Log.i("INFO", "Pressed START WASHING");
        v.playSoundEffect(SoundEffectConstants.CLICK);

        // The button can be enabled with no selection when several plans exist, so this check is
        // what stops an unselected check-in.
        if (selectedPetId == null || selectedPlanId == null) {
          // Uses the attached context field rather than the view's, so it relies on the fragment
          // still being attached when the click happens.
          AlertDialog alertDialog = new AlertDialog.Builder(context).create();
          alertDialog.setTitle("Oops!");
          alertDialog.setMessage("Please tap on and select the pet wash plan above that you are using for this visit before proceeding.");
          alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          alertDialog.show();
        }
        else {
          // The check-in screen receives the selection under these two keys; the change-plan link
          // below passes the same keys with true instead of false.
          HashMap<String, String> additionalVariables = new HashMap<>();
          additionalVariables.put("com.jalvator.Washlink.KEY_PET_ID", selectedPetId);
          additionalVariables.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID", selectedPlanId);
          ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubCheckIn", "", false, additionalVariables);
        }

      }
    });

    // Called on every view creation, so returning to this screen refetches the plans.
    getPetsPlans();
  }

  @SuppressWarnings("deprecation") private void onAttachToContext(Context context) {
    this.context = context;
  }

  @Override public void onStart() {
    Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStart...");
    super.onStart();
  }

  @Override public void onStop() {
    Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onStop...");
    super.onStop();
  }

  @Override public void onDetach() {
    Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onDetach...");
    super.onDetach();
    // Clearing this after super lets a late web service reply see null and skip touching views.
    this.context = null;
  }

  @SuppressWarnings("deprecation") private void refreshView() {
    Log.i("INFO", "Refresh View");

    // Clearing first keeps repeated calls, one per row tap, from duplicating entries.
    petsPlans.clear();
    if (jsonPetsPlans != null) {
      for (int i = 0; i < jsonPetsPlans.length(); i++) {
        // optString returns an empty string for a missing key, so an entry lacking a field
        // produces a PetPlan with "" rather than null for it.
        JSONObject jsonObject   = jsonPetsPlans.optJSONObject(i);
        String     petId        = jsonObject.optString("petId");
        String     planId       = jsonObject.optString("planId");
        String     planName     = jsonObject.optString("planName");
        String     planLimits   = jsonObject.optString("planLimits");
        String     planUsage    = jsonObject.optString("planUsage");
        String     discountPlan = jsonObject.optString("discountPlan");
        petsPlans.add(new PetPlan(petId, planId, planName, planLimits, planUsage, discountPlan));
      }
    }

    // A single plan is selected automatically
    if (petsPlans.size() == 1) {
      // With two or more plans nothing is picked here, so the user must tap a row before starting.
      PetPlan petPlan = petsPlans.get(0);
      selectedPetId = petPlan.getPetId();
      selectedPlanId = petPlan.getPlanId();
    }

    // A fresh adapter over the same list is bound on each refresh, and setExpanded is applied
    // after the adapter is set.
    PetPlanArrayAdapter petsPlansAdapter = new PetPlanArrayAdapter(this.context, R.layout.list_row_pet_plan, petsPlans);
    listView.setAdapter(petsPlansAdapter);
    petsPlansAdapter.notifyDataSetChanged();
    listView.setExpanded(true);

    // Only the empty case changes visibility here; the response listener has already shown the
    // list and hidden the message before calling this.
    if (petsPlans.isEmpty()) {
      listView.setVisibility(View.GONE);
      infoMessage.setVisibility(View.VISIBLE);
      infoMessage.setText("No Plans");
    }

    // Pre-Lollipop uses the older getDrawable(int); newer versions pass a null theme to the
    // two-argument overload.
    Drawable buttonsDrawable = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
    boolean enableButton = false;
    // The button enables whenever at least one plan exists, regardless of whether one is selected
    // yet.
    if (!petsPlans.isEmpty()) {
      enableButton = true;
      buttonsDrawable = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

      // Optional theme colors from app content; when either is unusable the enabled drawable
      // resource stays in place.
      String  buttonEnabledBackgroundColorTopLeft     = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
      String  buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
      // A color counts only if it is non-null, not the literal text "null" that optString can
      // return for a JSON null, non-empty and containing "rgb"; for example "rgb(10,20,30)" passes
      // while "#112233" keeps the default drawable.
      boolean validTopLeftColor     = (buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0) ? true : false;
      boolean validBottomRightColor = (buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0) ? true : false;
      if (validTopLeftColor && validBottomRightColor) {
        // The top-left color becomes the top and the bottom-right color the bottom of a vertical
        // gradient, with 8dp corners converted to pixels.
        int[]             buttonGradientColors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
        GradientDrawable  buttonGradient       = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonGradientColors);
        buttonGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
        buttonGradient.setShape(GradientDrawable.RECTANGLE);
        buttonsDrawable = buttonGradient;
      }
    }
    startWashingButton.setEnabled(enableButton);
    startWashingButton.setBackground(buttonsDrawable);
  }

  private void getPetsPlans() {
    Log.i("INFO", "Get Pets Plans...");

    // Disables the button before the request so it cannot be pressed while plans load; refreshView
    // re-enables it later.
    Drawable buttonsDrawable = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
    startWashingButton.setEnabled(false);
    startWashingButton.setBackground(buttonsDrawable);

    listView.setVisibility(View.GONE);
    infoMessage.setVisibility(View.VISIBLE);
    infoMessage.setText("Loading...");

    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    // Both values default to empty strings and are URL-encoded into the query, so an unsigned user
    // still sends a request with blank parameters.
    String            userEmail         = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
    String            locationId        = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

    String url = "https://www.mobile-service.example/ws/mobile/getpetsplans.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmail) + "&locationid=" + Uri.encode(locationId);
    Response.Listener<JSONArray> webServiceResponseListener = new Response.Listener<JSONArray>() {
      @Override public void onResponse(JSONArray response) {
        Log.i("INFO", "Web Service Response (Get Pets Plans) = [" + response.toString() + "]");

        // Stored before the context check, so a reply that arrives after detach is still kept on
        // the fragment.
        PetWashMemberClubSummaryFragment.this.jsonPetsPlans = response;
        if (context == null) {
          return;
        }

        // Shows the list before refreshView, which hides it again and shows "No Plans" when the
        // array is empty.
        listView.setVisibility(View.VISIBLE);
        infoMessage.setVisibility(View.GONE);
        refreshView();
      }
    };
    Response.ErrorListener webServiceErrorListener = new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        // Errors are only logged, so the screen stays on "Loading..." with the button disabled.
        Log.i("INFO", "Error in Web Service Response (Get Pets Plans)... Error Message [" + error.getMessage() + "]");
      }
    };

    // Anonymous subclass adds the app access token header to each request.
    JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, webServiceResponseListener, webServiceErrorListener) {
      @Override public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
        return headers;
      }
    };
    // Disabling the cache makes every call go to the server instead of reusing a stored reply.
    jsonArrayRequest.setShouldCache(false);

    AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
    Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
  }

  /**
   * Builds one row per PetPlan and reads the fragment's selection fields to decide which rows look
   * selected.
   */
  public class PetPlanArrayAdapter extends ArrayAdapter<PetPlan> {
    private final Context context;
    private final int resourceId;
    private final List<PetPlan> values;

    public PetPlanArrayAdapter(Context context, int resourceId, List<PetPlan> values) {
      super(context, resourceId, values);
      this.context    = context;
      this.resourceId = resourceId;
      this.values     = values;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // Prefers the adapter's context, then the host activity, then the AppManager instance, so
      // inflation still works when the fragment's context was null.
      Context      c            = (this.context == null) ? (getActivity() == null) ? AppManager.getInstance() : getActivity() : this.context;
      LayoutInflater inflater   = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // convertView is not used, so each call inflates a new row.
      View rowView              = inflater.inflate(resourceId, parent, false);

      PetPlan petPlan      = values.get(position);
      String  sPetId       = petPlan.getPetId();
      String  sPlanId      = petPlan.getPlanId();
      String  sPlanName    = petPlan.getPlanName();
      String  sPlanLimits  = petPlan.getPlanLimits();
      String  sPlanUsage   = petPlan.getPlanUsage();

      Drawable vehiclePlanUnselectedDrawable = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan) : getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);
      Drawable vehiclePlanSelectedDrawable   = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected) : getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
      // The highlight and checkmark compare only the pet id, so every row with the selected pet id
      // is drawn as selected regardless of its plan id.
      rowView.setBackground((selectedPetId != null && selectedPetId.equals(sPetId)) ? vehiclePlanSelectedDrawable : vehiclePlanUnselectedDrawable);

      ImageView imageView = (ImageView)rowView.findViewById(R.id.image_selected_checkmark);
      imageView.setVisibility((selectedPetId != null && selectedPetId.equals(sPetId)) ? View.VISIBLE : View.GONE);

      TextView textView = (TextView)rowView.findViewById(R.id.text_membership_plan);
      textView.setText(sPlanName);

      textView = (TextView)rowView.findViewById(R.id.text_membership_plan_limits);
      textView.setText(sPlanLimits);

      textView = (TextView)rowView.findViewById(R.id.text_membership_plan_usage);
      textView.setText(sPlanUsage);

      textView = (TextView)rowView.findViewById(R.id.text_membership_change_plan);
      // Opens the update-plan screen for this row's pet and plan without changing the current
      // selection.
      textView.setOnClickListener(new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override public void onClick(View v) {
          Log.i("INFO", "Pressed CHANGE PLAN");
          v.playSoundEffect(SoundEffectConstants.CLICK);

          HashMap<String, String> additionalVariables = new HashMap<>();
          additionalVariables.put("com.jalvator.Washlink.KEY_PET_ID", sPetId);
          additionalVariables.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID", sPlanId);
          ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubUpdatePlan", "", true, additionalVariables);
        }
      });

      // Writes both ids back to the fragment, then refreshView rebuilds the adapter so the new
      // highlight is drawn.
      rowView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Log.i("INFO", "Selected Pet ID [" + sPetId + "], Plan ID [" + sPlanId + "]");
          PetWashMemberClubSummaryFragment.this.selectedPetId = sPetId;
          PetWashMemberClubSummaryFragment.this.selectedPlanId = sPlanId;

          refreshView();
        }
      });

      return rowView;
    }
  }

  /**
   * Holds one entry of the server response as strings; fields are set once in the constructor and
   * only read afterwards.
   */
  public class PetPlan {
    private String petId        = null;
    private String planId       = null;
    private String planName     = null;
    private String planLimits   = null;
    private String planUsage    = null;
    private String discountPlan = null;

    public PetPlan(String petId, String planId, String planName, String planLimits, String planUsage, String discountPlan) {
      this.petId        = petId;
      this.planId       = planId;
      this.planName     = planName;
      this.planLimits   = planLimits;
      this.planUsage    = planUsage;
      this.discountPlan = discountPlan;
    }

    public String getPetId() {
      return petId;
    }

    public String getPlanId() {
      return planId;
    }

    public String getPlanName() {
      return planName;
    }

    public String getPlanLimits() {
      return planLimits;
    }

    public String getPlanUsage() {
      return planUsage;
    }

    public String getDiscountPlan() {
      return discountPlan;
    }
  }
}
