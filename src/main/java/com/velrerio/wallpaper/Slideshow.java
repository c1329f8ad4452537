package com.velrerio.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;

// The wallpaper slideshow: it shows the bitmaps its data source hands it, one index after another.
public class Slideshow {
    public interface DataSource {
        Bitmap getBitmapForIndex(Context context, int index);
    }
}
