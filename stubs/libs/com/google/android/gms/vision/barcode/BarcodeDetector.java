// Stand-in for Google Play services Vision's BarcodeDetector: it decodes QR codes for real, from the
// frame bitmap's pixels, with ZXing (QRCodeMultiReader over a HybridBinarizer), giving one Barcode
// per code found, keyed 0, 1, ...; a frame with no code (or a detector built without the QR_CODE
// format, the only one supported) gives an empty SparseArray. It is always operational: there are no
// detector files to download.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    /**
     * Always true; Play services' detector reports false until its native files are downloaded.
     */
    public boolean isOperational() {
        return true;
    }

    @Override
    protected SparseArray<Barcode> detect(Bitmap frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        // Formats 0 finds nothing here; in Play services 0 is ALL_FORMATS.
        if ((formats & Barcode.QR_CODE) == 0) {
            return found;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result[] results = new QRCodeMultiReader().decodeMultiple(image, hints);
            for (int i = 0; i < results.length; i++) {
                Barcode barcode = new Barcode();
                barcode.rawValue = results[i].getText();
                found.put(i, barcode);
            }
        } catch (NotFoundException e) {
            // No QR code in this frame.
        }
        return found;
    }

    public static class Builder {

        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
