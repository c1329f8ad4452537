package com.velrerio.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;

// Bitmap helpers of the gallery.
public final class Util {

    // Turns the bitmap clockwise by the given degrees; the bitmap passed in is recycled when a new one is made.
    public static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
            Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (rotated != b) {
                b.recycle();
                b = rotated;
            }
        }
        return b;
    }
}
