// Stand-in for Google Play services Vision's Barcode: one code found in a frame, with its text in
// rawValue (the field the app reads). QR_CODE is the format flag for BarcodeDetector.Builder.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String rawValue;
}
