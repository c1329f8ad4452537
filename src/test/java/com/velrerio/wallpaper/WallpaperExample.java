package com.velrerio.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Puts two pictures in the media store and asks the wallpaper's data source for one.
// Run: mvn -q test -Dtest=WallpaperExample
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaStoreStandIn store = MediaStoreStandIn.install();
        // a 3000x2000 photo taken with the camera turned a quarter, and a 640x480 one
        store.addImage(picture(3000, 2000, Color.GREEN), 90);
        store.addImage(picture(640, 480, Color.BLUE), 0);

        Bitmap wallpaper = new RandomDataSource().getBitmapForIndex(context, 0);
        System.out.println("wallpaper bitmap: " + wallpaper.getWidth() + "x" + wallpaper.getHeight());
    }

    private static Bitmap picture(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }
}
