// Stand-in for Google Play services Vision's CameraSource: there is no camera here, so the "camera"
// sees one still image, the PNG/JPEG file named by the system property washlink.camera.frame
// (FRAME_PROPERTY). start(holder) reads that file with BitmapFactory.decodeStream and, on a new
// background thread, hands it once to the detector (which calls the app's Processor on that thread).
// No property, or a file that cannot be read, means the camera shows no frame: nothing is delivered.
// Each start() delivers at most one frame; stop() and release() cancel a delivery not yet made.
// Nothing is drawn on the holder's surface.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CameraSource {

    public static final String FRAME_PROPERTY = "washlink.camera.frame";

    private final Detector<?> detector;
    private boolean started;
    private Object currentDelivery;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (started) {
            return;
        }
        started = true;
        String path = System.getProperty(FRAME_PROPERTY);
        if (path == null || path.isEmpty()) {
            return;
        }
        final Bitmap frame = readFrame(path);
        if (frame == null) {
            return;
        }
        final Object delivery = new Object();
        currentDelivery = delivery;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraSource.this) {
                    if (currentDelivery != delivery) {
                        return;
                    }
                    currentDelivery = null;
                }
                detector.receiveFrame(frame);
            }
        }, "CameraSource frame");
        thread.setDaemon(true);
        thread.start();
    }

    // BitmapFactory.decodeStream over a plain FileInputStream: under Robolectric, decodeFile's own
    // file closing needs java.io opened to reflection, which the test JVM does not do.
    private static Bitmap readFrame(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void stop() {
        started = false;
        currentDelivery = null;
    }

    public void release() {
        stop();
    }

    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * Ignored: frames keep the image file's size, not a camera preview size.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        /**
         * Ignored as well; there is no camera to focus.
         */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
