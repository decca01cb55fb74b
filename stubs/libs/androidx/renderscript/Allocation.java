// Stand-in for androidx.renderscript: a block of pixels a script reads or writes. createFromBitmap
// copies the bitmap's ARGB pixels in; copyTo writes them back into a bitmap of the same size.
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.pixels, 0, allocation.width, 0, 0, allocation.width, allocation.height);
        return allocation;
    }

    public void copyTo(Bitmap bitmap) {
        // A size mismatch throws IllegalArgumentException here; androidx RenderScript throws
        // RSIllegalArgumentException, a RuntimeException but not an IllegalArgumentException.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Bitmap size " + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " does not match allocation " + width + "x" + height);
        }
        if (bitmap.isMutable()) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } else {
            // Like RenderScript, write even into an immutable bitmap: go through a mutable copy's
            // raw pixel buffer, which is in the bitmap's own memory layout.
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap staging = Bitmap.createBitmap(width, height, config);
            staging.setPixels(pixels, 0, width, 0, 0, width, height);
            ByteBuffer buffer = ByteBuffer.allocate(staging.getByteCount());
            staging.copyPixelsToBuffer(buffer);
            buffer.rewind();
            bitmap.copyPixelsFromBuffer(buffer);
            staging.recycle();
        }
    }
}
