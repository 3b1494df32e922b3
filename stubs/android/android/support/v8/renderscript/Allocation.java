/*
 * Stand-in for the RenderScript support library's android.support.v8.renderscript.Allocation: a
 * copy of a bitmap's pixels that scripts read and write and copyTo writes back to a bitmap.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.util.Arrays;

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

    /**
     * A bitmap that already holds these pixels is left as it is: it may be immutable, as
     * Bitmap.createBitmap(image) returns an immutable image itself.
     */
    public void copyTo(Bitmap bitmap) {
        int[] current = new int[pixels.length];
        bitmap.getPixels(current, 0, width, 0, 0, width, height);
        if (!Arrays.equals(current, pixels)) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    public void destroy() {
    }
}
