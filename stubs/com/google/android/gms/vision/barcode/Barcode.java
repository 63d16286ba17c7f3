// Stand-in for com.google.android.gms.vision.barcode.Barcode (a barcode found by the on-device
// detector): only the value the app reads.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;

    public String displayValue;
}
