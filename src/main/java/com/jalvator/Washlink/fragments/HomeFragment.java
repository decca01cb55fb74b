/*
 * Builds the home screen from the shared JSON app content held by AppManager: a blurred or plain
 * background, the app name and slogan with an optional custom font, optional header or full-screen
 * images, a rotating image carousel and a free reward dialog. onViewCreated does all setup in one
 * pass; a JSONException there abandons the remaining content steps, but the carousel sizing
 * listener is still registered afterwards. Carousel images load asynchronously through Picasso,
 * and each callback reports to checkCarouselImageLoadingCompletion, which starts a Timer once the
 * expected number of drawables is in. The timer thread calls updateCarouselImage, which moves to
 * the UI thread to show the next drawable; onDetach cancels the timer and drops the stored
 * context.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements ViewSwitcher.ViewFactory {

    ImageSwitcher carouselImages;
    /**
     * Drawables in the order their loads succeeded, not the order of the JSON array; cleared at
     * the start of each onViewCreated so a rebuilt view does not append to old entries.
     */
    ArrayList<Drawable> carouselDrawables = new ArrayList<Drawable>();
    /**
     * Position of the next drawable to show; wraps to 0 once it reaches carouselImageCount.
     */
    int currentImageIndex = 0;
    /**
     * Number of carousel drawables expected: starts as the count of "home" entries and drops by
     * one per failed load, so completion is reached when successes equal the remaining count.
     */
    int carouselImageCount = 0;
    /**
     * Created when all carousel images have loaded; it runs its task on a background thread, so
     * that task must not touch views directly.
     */
    Timer timer;
    /**
     * Set on attach and cleared on detach; makeView, font loading, animations and the dialog all
     * read it, so they only work while the fragment is attached.
     */
    Context context;

    TextView appName;
    TextView appSlogan;
    ImageView homeViewImage;
    ImageView homeViewFullScreenImage;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside HomeFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both overloads forward to onAttachToContext so the context field is set whichever one the
     * platform invokes.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside HomeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside HomeFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside HomeFragment onCreateView...");

        // Passing false keeps the inflated view out of the container; the fragment manager adds
        // the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside HomeFragment onViewCreated...");

        // Required keys are read with getJSONObject/getString, so a missing one throws and skips
        // every later step in this block; e.g. no "freereward" object means no dialog, and a
        // missing "carouselImages" array skips both the carousel and the reward check.
        try {
            // Set Background Image
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it only serves as a Picasso target so
            // the decoded drawable can become the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_home_container);
            // Picasso calls onSuccess after the drawable is set on backgroundImage, so the
            // callback can read it back with getDrawable.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override public void onSuccess() {
                    Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl+"]");

                    // Blur by default when the setting is missing
                    String includeBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // optString gives an empty string for a missing key, so blur applies unless
                    // the setting is present and is something other than "Y".
                    if (includeBlur.isEmpty() || includeBlur.equals("Y")) {
                        // Scale down, blur, then scale back up
                        try {
                            // Blurring a quarter-size copy cuts the pixel count sixteenfold; e.g.
                            // 1080x1920 becomes 270x480, and the blurred result is scaled back up
                            // four times, to 1080x1920 if blurImage keeps its size. The int casts
                            // truncate, so a width of 1081 comes back as 1080.
                            Bitmap backgroundBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            int scaledWidth = (int) (backgroundBitmap.getWidth() * 0.25);
                            int scaledHeight = (int) (backgroundBitmap.getHeight() * 0.25);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap, scaledWidth, scaledHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            int blurredWidth = (int) (blurredBitmap.getWidth() * 4.0);
                            int blurredHeight = (int) (blurredBitmap.getHeight() * 4.0);
                            backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, blurredWidth, blurredHeight, false));

                            // The background takes the drawable after setImageBitmap, that is the
                            // blurred and rescaled bitmap.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // Falls back to whatever the ImageView holds when the error hit, which
                            // is the unblurred original unless setImageBitmap had already
                            // completed.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure the frame layout's background is left unchanged.
                    Log.i("INFO","Failed to Load Background Image with Picasso...");
                }
            });

            // Set App Name
            String appNameText = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
            appName = (TextView) view.findViewById(R.id.text_home_app_name);
            appName.setText(appNameText);

            String appNameFontName = AppManager.getInstance().appContent.getJSONObject("styles").optString("appNameFont");
            String appNameFontFileName = AppManager.getInstance().getFontFileName(appNameFontName);
            // A missing font setting gives an empty string; the typeface is only replaced when
            // getFontFileName returns a file name, which is then loaded from the assets "fonts/"
            // folder.
            if (appNameFontFileName != null) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + appNameFontFileName);
                appName.setTypeface(typeface);
            }

            // Set App Slogan
            String sloganText = AppManager.getInstance().appContent.getJSONObject("app").getString("slogan");
            appSlogan = (TextView) view.findViewById(R.id.text_home_app_slogan);
            appSlogan.setText(sloganText);

            // Set Home View Image
            String homeViewImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewImageUrl");
            homeViewImage = (ImageView) view.findViewById(R.id.img_home_view);
            homeViewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The URL is accepted if "http" appears anywhere in it, covering both http and https;
            // a match replaces the name and slogan block with the image.
            if (!homeViewImageUrl.isEmpty() && (homeViewImageUrl.indexOf("http") >= 0)) {
                Log.i("INFO","Got Home View Image URL [" + homeViewImageUrl + "]");

                // NO_CACHE skips Picasso's memory cache for this load, so a changed image at the
                // same URL is not served from memory.
                Picasso.with(view.getContext())
                        .load(homeViewImageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(homeViewImage);

                // Hide App Name + Slogan
                RelativeLayout appNameAndSloganContainer = (RelativeLayout) view.findViewById(R.id.container_app_name_slogan);
                appNameAndSloganContainer.setVisibility(View.GONE);
            }

            // Set Home View Full Screen Image
            String homeViewFullScreenImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("homeViewFullScreenImageUrl");
            homeViewFullScreenImage = (ImageView) view.findViewById(R.id.img_home_view_full_screen);
            homeViewFullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A configured full-screen image takes precedence: the name/slogan block and the home
            // image are both hidden, and the carousel below is skipped because its setup checks
            // this view's visibility.
            if (!homeViewFullScreenImageUrl.isEmpty() && (homeViewFullScreenImageUrl.indexOf("http") >= 0)) {
                Log.i("INFO","Got Home View Full Screen Image URL [" + homeViewFullScreenImageUrl + "]");

                Picasso.with(view.getContext())
                        .load(homeViewFullScreenImageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(homeViewFullScreenImage);

                // Hide App Name + Slogan
                RelativeLayout appNameAndSloganContainer = (RelativeLayout) view.findViewById(R.id.container_app_name_slogan);
                appNameAndSloganContainer.setVisibility(View.GONE);

                // Hide Home Image, Show Full Screen Image
                homeViewImage.setVisibility(View.GONE);
                homeViewFullScreenImage.setVisibility(View.VISIBLE);
            } else {
                // Hide Home View Full Screen Image
                homeViewFullScreenImage.setVisibility(View.GONE);
            }

            // Load Carousel Images
            carouselDrawables.clear();
            carouselImages = (ImageSwitcher) view.findViewById(R.id.img_carousel_images);
            // setFactory calls makeView to create the switcher's child views, which relies on the
            // context field set during attach.
            carouselImages.setFactory(this);
            carouselImages.setInAnimation(AnimationUtils.loadAnimation(context,android.R.anim.slide_in_left));
            carouselImages.setOutAnimation(AnimationUtils.loadAnimation(context,android.R.anim.slide_out_right));
            // The carousel is only filled when no full-screen image is shown; otherwise
            // carouselImageCount keeps its prior value and no timer starts.
            if (homeViewFullScreenImage.getVisibility() == View.GONE) {
                // Image without Border
                Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(4).oval(false).build();

                String carouselImageBorder = AppManager.getInstance().appContent.getJSONObject("styles").optString("includeCarouselImageBorder");
                // Only an explicit "N" keeps the borderless variant; a missing setting yields an
                // empty string and so gets the half-transparent white 2dp border.
                if (!carouselImageBorder.equals("N")) {
                    transformation = new RoundedTransformationBuilder()
                            .borderColor(Color.argb(128, 255, 255, 255))
                            .borderWidthDp(2)
                            .cornerRadiusDp(4)
                            .oval(false)
                            .build();
                }

                JSONArray carouselImagesArray = AppManager.getInstance().appContent.getJSONArray("carouselImages");
                // The first pass fixes the target before any asynchronous load can finish; e.g.
                // five entries with two marked "home" gives 2.
                carouselImageCount = 0;
                for (int i = 0; i < carouselImagesArray.length(); i++) {
                    if (carouselImagesArray.getJSONObject(i).getString("carouselId").equals("home")) {
                        carouselImageCount++;
                    }
                }
                for (int i = 0; i < carouselImagesArray.length(); i++) {
                    JSONObject imageObject = carouselImagesArray.getJSONObject(i);
                    if (imageObject.getString("carouselId").equals("home")) {
                        final String imageUrl = imageObject.getString("imageUrl");
                        // Each image gets its own off-screen ImageView as a Picasso target; its
                        // drawable, with the rounded transformation applied, is what gets
                        // collected.
                        ImageView carouselImage = new ImageView(view.getContext());
                        carouselImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        Picasso.with(view.getContext())
                                .load(imageUrl)
                                .transform(transformation)
                                .into(carouselImage, new Callback() {
                                    @Override public void onSuccess() {
                                        Log.i("INFO","Loaded Carousel Image with Picasso...");

                                        checkCarouselImageLoadingCompletion(carouselImage);
                                    }
                                    @Override public void onError() {
                                        Log.i("INFO","Failed to Load Carousel Image with Picasso...");
                                        // A failed load lowers the target instead of adding a
                                        // drawable; e.g. with 3 expected and one failing, the
                                        // target becomes 2 and the carousel starts once 2
                                        // successes are in, whether they arrived before or after
                                        // the failure. When the last expected image fails the
                                        // count reaches 0, no check runs and the carousel never
                                        // starts.
                                        carouselImageCount--;
                                        if (carouselImageCount > 0) {
                                            checkCarouselImageLoadingCompletion(null);
                                        }
                                    }
                                });
                    }
                }
            }

            // Check for Free Reward
            String freeRewardActiveStatus = AppManager.getInstance().appContent.getJSONObject("freereward").getString("active");
            if ("Y".equals(freeRewardActiveStatus)) {
                String freeRewardTitle = AppManager.getInstance().appContent.getJSONObject("freereward").getString("title");

                String freeRewardFeatureName = "Loyalty";

                JSONArray menuItemsArray = AppManager.getInstance().menuItems;
                for (int i = 0; i < menuItemsArray.length(); i++) {
                    JSONObject menuItemObject = menuItemsArray.optJSONObject(i);
                    // If several items have fragmentId "Loyalty" the last one's featureName is
                    // used; with none, the label stays "Loyalty".
                    if (menuItemObject.optString("fragmentId").equals("Loyalty")) {
                        freeRewardFeatureName = menuItemObject.optString("featureName");
                    }
                }

                // Shown on every onViewCreated while the reward is active, so recreating the view
                // shows the dialog again.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Your Free Reward Is Waiting!");
                alertDialog.setMessage("Are you ready to redeem your " + freeRewardTitle + "?\n\nJust click on the \""+freeRewardFeatureName+"\" menu button for your instructions.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }

        } catch (JSONException e) {
            Log.e("ERROR","Exception Occurred... Message [" + e.getMessage()+"]");
        }

        // Resize Carousel to Container Size
        final RelativeLayout contentContainer = (RelativeLayout) view.findViewById(R.id.fragment_home_content_container);
        // The container's width is only known after layout, so sizing waits for the first global
        // layout pass and then unregisters so later passes do not resize again. This sits outside
        // the try block and runs even if content setup failed.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int imageWidth;
                String fullWidthCarouselImages = AppManager.getInstance().appContent.optJSONObject("styles").optString("fullWidthCarouselImages");
                if (fullWidthCarouselImages.equals("Y")) {
                    imageWidth = contentContainer.getWidth();
                } else {
                    imageWidth = (int) (contentContainer.getWidth() * 0.8);
                }
                // Height keeps a 56:50 width-to-height ratio; e.g. a 1000px container not in
                // full-width mode gives 800 wide and (int)(800*50/56) = 714 high, while full-width
                // gives 1000 by 892.
                int imageHeight = (int) (imageWidth * (50.0 / 56.0));
                Log.i("INFO","Setting Image Switcher Dimensions... Width [" + imageWidth +"], Height ["+imageHeight+"]... Parent Width ["+contentContainer.getWidth()+"], Height ["+contentContainer.getHeight()+"]");

                // Apply new Dimensions
                carouselImages.getLayoutParams().width = imageWidth;
                carouselImages.getLayoutParams().height = imageHeight;

                // Remove Listener
                contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside HomeFragment onDetach...");

        // Cancelling stops further scheduled runs before the context is cleared; a run already in
        // progress is still covered by the null-activity check in updateCarouselImage.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetach();

        context = null;
    }

    @Override
    public View makeView() {

        ImageView carouselImage = new ImageView(context);
        // FIT_CENTER here, unlike the CENTER_CROP source views, fits each whole drawable inside
        // the switcher's resized bounds.
        carouselImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        carouselImage.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return carouselImage;
    }

    /**
     * Called with the ImageView after each successful load and with null after a failure, so a
     * failure that lowers the target can itself complete the set. Picasso delivers these callbacks
     * on the main thread.
     */
    public void checkCarouselImageLoadingCompletion(ImageView carouselImage) {
        Log.i("INFO","Checking Carousel Image Loading Completion...");

        if (carouselImage != null) {
            carouselDrawables.add(carouselImage.getDrawable());
        }

        // Shows the first image at once, then every 3000 ms after an initial 3000 ms delay; any
        // earlier timer is cancelled first so two tasks never advance the index together.
        if (carouselDrawables.size() == carouselImageCount) {
            // Start Carousel
            updateCarouselImage();
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    updateCarouselImage();
                }
            };
            timer.schedule(timerTask, 3000, 3000);
        }
    }

    /**
     * Called from both the main thread and the timer thread; the work is posted through
     * runOnUiThread because views may only change on the main thread, and it is skipped once the
     * fragment has no activity.
     */
    public void updateCarouselImage() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO","Update Carousel Image... Image Index [" + currentImageIndex+"]");

                    //Load the next Image
                    carouselImages.setImageDrawable(carouselDrawables.get(currentImageIndex));
                    currentImageIndex++;

                    //Load First Image if End
                    currentImageIndex = currentImageIndex >= carouselImageCount ? 0 : currentImageIndex;
                }
            });
        }
    }

}
