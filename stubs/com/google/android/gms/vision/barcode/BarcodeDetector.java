// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (the on-device barcode
// detector). There is no camera here: play hands the given barcodes to the processor, which is how
// a run or a test plays the camera.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    /**
     * One frame in which these barcodes were seen; none is a frame without any.
     */
    public void play(Barcode... barcodes) {
        SparseArray<Barcode> items = new SparseArray<>();
        for (int i = 0; i < barcodes.length; i++) {
            items.put(i, barcodes[i]);
        }
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
