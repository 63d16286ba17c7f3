// Stand-in for com.google.android.gms.vision.Detector (the on-device detector of camera frames):
// it keeps its Processor, which a concrete stand-in (BarcodeDetector.play) feeds.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    protected Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
