// Stand-in for Google Play services Vision's Detector: a detector finds items in a camera frame
// (detect, given by each kind of detector) and hands them, wrapped in Detections, to the app's
// Processor. CameraSource calls receiveFrame on its own frame thread, so the Processor runs there,
// as with the real library. A frame with nothing found gives an empty SparseArray.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    // Finds the items in one frame, keyed by an id.
    protected abstract SparseArray<T> detect(Bitmap frame);

    void receiveFrame(Bitmap frame) {
        Processor<T> target;
        synchronized (this) {
            target = processor;
        }
        // Without a processor the frame is dropped; Play services' Detector throws
        // IllegalStateException instead.
        if (target != null) {
            target.receiveDetections(new Detections<T>(detect(frame)));
        }
    }

    public interface Processor<T> {

        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
