// Stand-in for com.google.android.gms.vision.CameraSource (the device camera feeding a Detector).
// There is no camera here: start, stop and release do nothing, and frames are played by handing
// barcodes to the detector (BarcodeDetector.play).
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

public class CameraSource {

    public CameraSource start(SurfaceHolder surfaceHolder) {
        return this;
    }

    public void stop() {
    }

    public void release() {
    }

    public static class Builder {

        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource();
        }
    }
}
