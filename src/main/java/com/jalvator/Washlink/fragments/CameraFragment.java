package com.jalvator.Washlink.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/************************************************************
 * This Class is responsible for implementing the Camera View
 ***********************************************************/
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    /* Global Variables (Declared for Class) */
    Context context = null;
    RelativeLayout cameraContainer = null;
    Camera camera = null;
    SurfaceView surfaceView = null;
    SurfaceHolder surfaceHolder = null;
    boolean previewing = false;
    Camera.PictureCallback jpegCallback;
    FrameLayout frameLayout = null;
    ImageView cameraOverlayImage = null;
    SoundPool soundPool;
    int sound_camera_shutter;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CameraFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CameraFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    // Keep a reference to the Context the fragment is attached to...
    private void onAttachToContext(Context context) {
        // Both onAttach overloads exist because older Android versions call only the Activity
        // variant. The context is used to load sounds.
        this.context = context;
    }

    // onCreate for CameraFragment...
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CameraFragment onCreate...");
    }

    // onCreateView for CameraFragment...
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CameraFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    /**
     * onViewCreated called for the CameraFragment (i.e. this class)...
     * @param view - the inflated layout for this fragment
     * @param savedInstanceState - the saved state bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CameraFragment onViewCreated...");

        // (method specific variable) JSON object for application's content...
        JSONObject appContent, stylesObject, cameraObject;

        // A missing "styles" or "camera" object, or a missing "viewBackgroundImageUrl", skips the
        // rest of the setup, including the permission check.
        try {
            // Log Android Build Version SDK...
            Log.i("INFO", "Android Build Version SDK [" + Build.VERSION.SDK_INT + "]");

            // Parse application content JSON...
            appContent = AppManager.getInstance().appContent;
            stylesObject = appContent.getJSONObject("styles");

            // Set background image for this View (i.e. the fragment view)...
            final String backgroundImageUrl = stylesObject.optString("viewBackgroundImageUrl", null);
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_camera_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlurSetting;
                    viewBackgroundImageBlurSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is on by default: an empty or missing "viewBackgroundImageBlur" blurs
                    // the same way as "Y", and any other value skips it.
                    if (viewBackgroundImageBlurSetting.isEmpty() || (!viewBackgroundImageBlurSetting.isEmpty() && viewBackgroundImageBlurSetting.equals("Y"))) {
                        try {

                            // This cast only works if Picasso put a BitmapDrawable into the view,
                            // which is why it runs inside onSuccess.
                            Bitmap bmp = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // The image is shrunk to a quarter before blurring, so the blur runs
                            // on 1/16 of the pixels. Example: 1000x800 becomes 250x200, then is
                            // scaled back to 1000x800 below. Integer casts can lose a pixel on odd
                            // sizes.
                            bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * 0.25), (int) (bmp.getHeight() * 0.25), false);
                            bmp = AppManager.getInstance().blurImage(bmp);
                            bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * 4.0), (int) (bmp.getHeight() * 4.0), false);
                            backgroundImage.setImageBitmap(bmp);
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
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

            // ---------------------------------------------------------------------------------------------
            // Set values for top toolbar items for this view...
            // ---------------------------------------------------------------------------------------------

            // Camera Title...
            final TextView topToolbarCameraTitle = (TextView) view.findViewById(R.id.top_toolbar_camera_title);
            // Requires the fragment to be created with arguments holding "MENU_ITEM_TITLE",
            // because getArguments() is used directly.
            topToolbarCameraTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Back Image Button...
            final ImageView backButton = (ImageView) view.findViewById(R.id.img_camera_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    // Play click sound for button...
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // Return to more page...
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // A missing "INCLUDE_BACK_BUTTON" key reads as false, so the back button is hidden.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

            // ---------------------------------------------------------------------------------------------
            // Set value for "camera view error message"...
            // ---------------------------------------------------------------------------------------------
            final TextView cameraViewErrorMessage = (TextView) view.findViewById(R.id.text_camera_error_message);
            cameraViewErrorMessage.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAMERA_PERMISSION_ERROR"));
            cameraViewErrorMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Tapped on View App Settings!");
                    // Play click sound for button...
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens this app's system settings page, where a denied camera or storage
                    // permission can be turned on.
                    Uri uri = Uri.fromParts("package", AppManager.getInstance().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });

            // ---------------------------------------------------------------------------------------------
            // Initialize sound pool and load sounds into SoundPool object...
            // ---------------------------------------------------------------------------------------------
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // SoundPool.Builder exists only from API 21, which is why older versions use the
                // deprecated constructor below.
                AudioAttributes audioAttrib = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                soundPool = new SoundPool.Builder()
                        .setAudioAttributes(audioAttrib)
                        .setMaxStreams(10)
                        .build();
            } else {
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            }
            // The returned ID is used by playCameraShutterSound. Loading is asynchronous, so a
            // play call made before it finishes may make no sound.
            sound_camera_shutter = soundPool.load(context, R.raw.sfx_camera_shutter, 1);

            /*
                Our callback function once the camera takes a picture...
             */
            jpegCallback = new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera camera) {

                    String toastMessage = null;

                    try {

                        // Play camera shutter sound...
                        playCameraShutterSound();

                        // Get access to the directory for photos...
                        File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        // Create file object with picture name...
                        File photo = new File(pictureDirectory, System.currentTimeMillis() + ".jpg");
                        // Make the directory (if it doesn't already exist)...
                        pictureDirectory.mkdirs();

                        // -----------------------------------------------------------------------------------------
                        // Logic to overlay an image on top of the captured one and save it to disk...
                        // -----------------------------------------------------------------------------------------

                        // Convert ImageView to Bitmap...
                        cameraOverlayImage.buildDrawingCache();
                        // The drawing cache is the overlay as it is drawn on screen (FIT_XY), so
                        // it has the view's size, not the source image's size. It is stretched to
                        // the photo's size next, and is not recycled here because the view owns
                        // it.
                        Bitmap bmpOverlay = cameraOverlayImage.getDrawingCache();
                        Bitmap bmpCamera = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Rescale the overlay bitmap to match the size of the camera bitmap...
                        Bitmap bmpOverlayScaled = Bitmap.createScaledBitmap(bmpOverlay, bmpCamera.getWidth(), bmpCamera.getHeight(), true);
                        // Create a new bitmap with the same dimensions...
                        Bitmap bmpFinalImage = Bitmap.createBitmap(bmpCamera.getWidth(), bmpCamera.getHeight(), Bitmap.Config.ARGB_8888);
                        // Create a canvas object for the final image...
                        Canvas imageCanvas = new Canvas(bmpFinalImage);
                        // Draw the camera bitmap and then the rescaled overlay view bitmap...
                        imageCanvas.drawBitmap(bmpCamera, 0f, 0f, null);
                        imageCanvas.drawBitmap(bmpOverlayScaled, 0f, 0f, null);

                        FileOutputStream fileOutputStream = new FileOutputStream(photo);
                        // Force picture compression...
                        bmpFinalImage.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);

                        // The stream is not closed if compress throws, because the catch blocks
                        // below only set the message.
                        fileOutputStream.close();
                        // Log write to console log...
                        Log.i("INFO", "JPEG Picture Saved... Wrote [" + data.length + "] Bytes at Location [" + photo.toString() + "]");
                        // Instruct Android to add photo to media library...
                        addPhotoToGallery(photo);

                        // Recycle bitmap objects!
                        bmpFinalImage.recycle();
                        bmpCamera.recycle();
                        bmpOverlayScaled.recycle();
                        // -----------------------------------------------------------------------------------------
                        // -----------------------------------------------------------------------------------------

                        toastMessage = "Photo Saved!";

                    } catch (Exception e) {
                        Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        toastMessage = "Error Occurred... Photo Not Saved";

                    } catch (OutOfMemoryError e) {
                        Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                        toastMessage = "Out of Memory Error... Photo Not Saved";
                    }

                    if (toastMessage != null && !toastMessage.isEmpty()) {
                        showToast(toastMessage);
                    }

                    // Continue the camera view preview...
                    CameraFragment.this.camera.stopPreview();
                    CameraFragment.this.camera.startPreview();
                    previewing = true;
                }
            };

            // ---------------------------------------------------------------------------------------------
            // Set reference to camera container (i.e. RelativeLayout) into object so it can be made visible
            // once the required permissions are granted...
            // ---------------------------------------------------------------------------------------------
            cameraContainer = (RelativeLayout) view.findViewById(R.id.camera_container);
            // The container stays hidden until configureCamera confirms both permissions, so the
            // preview surface is not created before then.
            cameraContainer.setVisibility(View.GONE);

            // ---------------------------------------------------------------------------------------------
            // Get a reference to the surfaceView for the camera and prepare it...
            // ---------------------------------------------------------------------------------------------
            surfaceView = (SurfaceView) view.findViewById(R.id.surfaceview_camera_preview);
            surfaceHolder = surfaceView.getHolder();
            // The fragment implements SurfaceHolder.Callback, so it opens and releases the camera
            // in step with this surface's lifetime.
            surfaceHolder.addCallback(this);
            // Android 3.0 and later ignore SURFACE_TYPE_PUSH_BUFFERS. Older devices need it for
            // camera preview.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // ---------------------------------------------------------------------------------------------
            // Retrieve the camera overlay image URL for the application...
            // ---------------------------------------------------------------------------------------------
            cameraObject = appContent.getJSONObject("camera");
            // optString gives an empty string when the key is absent, and the overlay load is
            // still attempted with it.
            final String cameraOverlayImageUrl = cameraObject.optString("cameraImageUrl");

            // ---------------------------------------------------------------------------------------------
            // Configure camera overlay image view...
            // ---------------------------------------------------------------------------------------------
            cameraOverlayImage = (ImageView) view.findViewById(R.id.img_camera_overlay);
            cameraOverlayImage.setScaleType(ImageView.ScaleType.FIT_XY);

            Picasso.with(view.getContext()).load(cameraOverlayImageUrl).into(cameraOverlayImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Camera Overlay Image with Picasso... URL [" + cameraOverlayImageUrl + "]");
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Camera Overlay Image with Picasso...");
                }
            });

            // ---------------------------------------------------------------------------------------------
            // Configure image view layout object to take a photo...
            // ---------------------------------------------------------------------------------------------
            cameraOverlayImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Tapped Camera View... Take Photo!");
                    // The camera is null until surfaceCreated opens it and again after
                    // surfaceDestroyed, so a tap can only take a picture while the surface exists.
                    if (!previewing) {
                        return;
                    }
                    previewing = false;
                    camera.takePicture(null, null, null, jpegCallback);
                }
            });

            // ---------------------------------------------------------------------------------------------
            // Configure camera if allowed...
            // ---------------------------------------------------------------------------------------------
            configureCamera();

        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }


    // Override onDetach() for CameraFragment when it is no longer needed...
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CameraFragment onDetach...");

        // Call superclass...
        super.onDetach();

        // Clear reference to Context object for fragment...
        context = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {

        super.onRequestPermissionsResult(requestCode, permissions, results);

        Log.i("INFO", "Got Request Permission Result");

        // 30000 has to match the request code passed in configureCamera.
        if (requestCode == 30000) {

            // Both results are checked, CAMERA and then WRITE STORAGE. The configureCamera call below
            // checks both permissions again and shows the camera.
            if (results.length > 1 && results[0] == PackageManager.PERMISSION_GRANTED && results[1] == PackageManager.PERMISSION_GRANTED) {

                Log.i("INFO", "Permission for CAMERA and WRITE STORAGE Granted");

                // Configure camera again (i.e. to display correct components)...
                configureCamera();

            } else {
                Log.i("INFO", "Permission for CAMERA and WRITE STORAGE Denied");
            }
        }
    }


    /**
     * Helper method that checks camera permissions and shows the camera or requests them...
     * @param none
     * @returns none
     */
    private void configureCamera() {
        // ---------------------------------------------------------------------------------------------
        // Check for run time permissions at run time for Android 6+ devices...
        // ---------------------------------------------------------------------------------------------
        boolean cameraAccepted = true, writeExternalStorageAccepted = true;
        // Before API 23, permissions are granted at install, so both flags stay true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraAccepted = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            writeExternalStorageAccepted = false;
        }

        // Write out logging data...
        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraAccepted + "], Write External Storage Permission Granted [" + writeExternalStorageAccepted + "]");

        // Both permissions are needed: one to preview and one to save into the public Pictures
        // directory.
        if (cameraAccepted && writeExternalStorageAccepted) {
            // Adjust the display properties of camera UI elements...
            cameraContainer.setVisibility(View.VISIBLE);

        } else {
            // Otherwise, request or re-request if necessary permission...
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 30000);
        }
    }


    /**
     * Helper method that sets the camera to display at its correct orientation.
     * @param none
     * @returns none
     */
    private void updateCameraOrientation() {

        Log.i("INFO", "Update Camera Orientation...");

        // Stays -1 when no back facing camera is found...
        int camId = -1;

        for (int i = 0; i < Camera.getNumberOfCameras (); i++) {

            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Log.i("INFO", "Back Facing Camera ID [" + i + "]");
                camId = i;
                break;
            }
        }

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        // If the loop found no back-facing camera, camId is still -1 when it is passed here.
        Camera.getCameraInfo(camId, camInfo);

        int degrees = 0;
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int previewRotation;
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front-facing sensors mirror the preview, so the sum is negated to compensate.
            // Example: orientation 270 with the display at 90 gives (270+90)%360 = 0, and
            // (360-0)%360 = 0.
            previewRotation = (camInfo.orientation + degrees) % 360;
            previewRotation = (360 - previewRotation) % 360;
        } else {
            // Back camera: subtract the display rotation, adding 360 so the value never goes
            // negative before the modulo. Example: orientation 90 with the display at 270 gives
            // (90-270+360)%360 = 180.
            previewRotation = (camInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(previewRotation);

        Camera.Parameters parameters = camera.getParameters();
        // The same angle is stored as the capture rotation, so the JPEG passed to jpegCallback is
        // tagged to match what the preview shows.
        parameters.setRotation(previewRotation);
        camera.setParameters(parameters);
    }


    /**
     * Helper method that shows popup styled message to user...
     * @param message - the text to show
     * @returns none
     */
    private void showToast(String message) {

        Toast photoTakenToast = Toast.makeText(AppManager.getInstance(), message, Toast.LENGTH_LONG);
        photoTakenToast.setGravity(Gravity.CENTER, 0, 0);
        photoTakenToast.show();
    }


    /**
     * Helper method that asks the media scanner to index a recently added file so it appears in the gallery.
     * @param file - the saved photo
     * @returns none
     */
    private void addPhotoToGallery(File file) {

        MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {

            public void onScanCompleted(String filePath, Uri uri) {
                Log.i("INFO", "Media Scan Complete for Path [" + filePath + "], URI [" + uri + "]");
            }
        };
        // Without a scan, the new file would not show up in gallery apps until the next media
        // scan.
        MediaScannerConnection.scanFile(AppManager.getInstance(), new String[] {file.toString()}, null, listener);
    }


    /**
     * Helper method that plays shutter sound for a camera taken photo...
     * @param none
     * @returns none
     */
    synchronized private void playCameraShutterSound() {

        // Get access to the audio manager service for the app...
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Adjust volume for the played sound...
        float volume = actualVolume / maxVolume;
        // Play the sound...
        soundPool.play(sound_camera_shutter, volume, volume, 1, 0, 1f);

        Log.i("INFO", "Playing Camera Shutter Sound, Volume [" + volume + "], Actual Volume [" + actualVolume + "], Max Volume [" + maxVolume + "]");
    }


    /**** START - Required implemented methods for SurfaceHolder.Callback ****/

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.i("INFO", "Surface Created...");
        // Open the default (back-facing) camera...
        camera = Camera.open();
    }


    @SuppressWarnings("deprecation")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        Log.i("INFO", "Surface Changed... Format [" + format + "], Width [" + width + "], Height [" + height + "]");

        // Preview has to stop before the display is rebound on a size or format change.
        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }

        // Camera.open() returns null when there is no back-facing camera, so the preview is
        // skipped in that case.
        if (camera != null) {

            try {

                camera.setPreviewDisplay(holder);
                camera.startPreview();
                previewing = true;
                showToast("Tap Screen to Take Photo");
                // Orientation is applied after the preview starts, and it is re-applied on every
                // surface change.
                updateCameraOrientation();

            } catch (IOException e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        Log.i("INFO", "Surface Destroyed...");
        // The camera is released when the surface goes away so other apps can open it. It is
        // reopened in surfaceCreated.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        camera = null;
        previewing = false;
    }

    /**** END - Required implemented methods for SurfaceHolder.Callback ****/
}
