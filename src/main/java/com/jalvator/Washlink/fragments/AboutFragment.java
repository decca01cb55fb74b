package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import org.json.JSONException;

/**
 * Fragment showing the About screen: a remote background image (optionally blurred), a toolbar
 * with an optional back button, and the about image, title and body taken from the "about" section
 * of the app content.
 */
public class AboutFragment extends Fragment {

    FrameLayout frameLayout;
    Context context;

    public AboutFragment() {
        // Required empty public constructor
    }


    /**
     * Both onAttach overloads store the context, which covers platforms that call only one of
     * them.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO","Inside AboutFragment onAttach(Context)...");

        onAttachToContext(context);

    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO","Inside AboutFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }


    private void onAttachToContext(Context c) {

        context = c;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO","Inside AboutFragment onCreate...");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO","Inside AboutFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_about, container, false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside AboutFragment onViewCreated...");

        try {

            // Get a reference to the content for the Styles
            final String backgroundImageUrl =
                    AppManager.getInstance().appContent.
                            getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // Create an ImageView - the Image is loaded asynchronously
            // and we need to have access to the image once it has finished loading
            final ImageView backgroundImage = new ImageView(view.getContext());

            // Load the FrameLayout from the Activity View
            frameLayout = (FrameLayout) view.
                    findViewById(R.id.fragment_about_container);

            // Load the Background Image
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                // Runs after the view may already be gone; frameLayout is a field set before the
                // load starts, so this still writes to the old layout.
                @Override
                public void onSuccess() {

                    // Get confirmation that the image load using Picasso was successful
                    Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Get background image blur setting
                    String backgroundImageBlur =
                            AppManager.getInstance().appContent.
                                    optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Check if blur is inactive
                    if (!backgroundImageBlur.isEmpty() && (backgroundImageBlur.isEmpty() || !backgroundImageBlur.equals("Y"))) {

                        // Set the Background Image on the Content Fragment
                        frameLayout.setBackground(backgroundImage.getDrawable());

                    }
                    else {

                        // Blur a downscaled copy of the image, falling back to the unblurred image if memory runs out
                        try {

                            // Assumes Picasso delivered a BitmapDrawable; any other drawable type
                            // throws ClassCastException here, which the OutOfMemoryError handler
                            // does not catch.
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // Blurring a quarter-size copy cuts the pixel work sixteenfold, e.g.
                            // 1080x1920 becomes 270x480; the int cast truncates, so an image under
                            // 4 pixels on a side becomes 0 wide and createScaledBitmap throws.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25),
                                    (int) (bitmap.getHeight() * 0.25), false);

                            // Takes the downscaled bitmap and its result replaces it; the scale-up
                            // below works from the returned bitmap's own size.
                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            // Scales the blurred copy back up by 4, so 270x480 returns to
                            // 1080x1920; truncation from the downscale is not recovered, so a
                            // 1081-wide source comes back 1080 wide.
                            backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0),
                                    (int) (bitmap.getHeight() * 4.0), false));

                            // Set the Background Image on the Content Fragment
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }
                        catch (OutOfMemoryError e) {
                            // Log that an OutOfMemoryError has occurred
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                            // Set the Background Image on the Content Fragment
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    }

                }

                @Override
                public void onError() {

                    // Log that the image load using Picasso failed
                    Log.i("INFO","Failed to Load Background Image with Picasso...");

                }

            });

            /** Display the Toolbar */

            // Display the Toolbar Title
            TextView textView;
            // Any JSONException from a required key aborts the rest of this setup, so the toolbar
            // and content stay unset if "styles" or "about" lacks a key read with
            // getJSONObject/getString.
            textView = (TextView) view.findViewById(R.id.top_toolbar_about_title);
            // getArguments() must carry "MENU_ITEM_TITLE"; without arguments this throws
            // NullPointerException, which the JSONException catch does not handle.
            textView.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Display the Back Button
            ImageView imageView;
            imageView = (ImageView) view.findViewById(R.id.img_about_back_button);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO","Pressed BACK");

                    // Play the Button Pushed Sound Effect
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);

                }

            });

            // Determine if the Back Button should be shown
            imageView.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // Configure the Back Button Image
            AppManager.getInstance().configureBackButtonImage(context, imageView);

            // Configure the Navigation Bar Appearance
            RelativeLayout relativeLayout =
                    (RelativeLayout) view.findViewById(R.id.top_toolbar_about);
            // Runs after the back button's visibility is set and its image configured, so the
            // appearance applies to the final toolbar state.
            AppManager.getInstance().configureNavigationBarAppearance(
                    context, relativeLayout, textView, imageView);

            /** Display the Content */

            // Get the Image URL
            String aboutImageUrl = AppManager.getInstance().appContent.getJSONObject("about").getString("imageUrl");

            // Load the About Image
            ImageView imageViewAbout = (ImageView) view.findViewById(R.id.img_about_image);
            // Uses the attached context, which onDetach clears, so this must run while the
            // fragment is attached.
            Picasso.with(context).load(aboutImageUrl).placeholder(R.drawable.about_image_loading).into(imageViewAbout);

            // Get the Title
            String aboutTitle = AppManager.getInstance().appContent.getJSONObject("about").getString("title");

            // Display the About Title
            TextView textViewAboutTitle = (TextView) view.findViewById(R.id.text_about_title);
            textViewAboutTitle.setText(aboutTitle);

            // Configure the Font for the Title
            textViewAboutTitle.setTypeface(
                    Typeface.createFromAsset(context.getAssets(),"fonts/" + "BaiJamjuree-Bold.ttf"));

            // Get the Body
            String aboutBody = AppManager.getInstance().appContent.getJSONObject("about").getString("body");

            // Display the About Body
            TextView textViewAboutBody = (TextView) view.findViewById(R.id.text_about_body);
            textViewAboutBody.setText(aboutBody);

        } catch (JSONException e) {

            // Log that an Exception has Occurred
            Log.e("ERROR","Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");

        }

    }


    @Override
    public void onDetach() {

        Log.i("INFO","Inside AboutFragment onDetach...");

        super.onDetach();

        // Cleared so the fragment holds no Activity after detach; later callbacks that read
        // context then see null.
        context = null;

    }

}
