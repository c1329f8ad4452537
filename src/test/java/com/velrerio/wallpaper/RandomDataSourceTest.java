package com.velrerio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RandomDataSourceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RandomDataSource source = new RandomDataSource();
    private MediaStoreStandIn store;

    @Before
    public void setUp() {
        store = MediaStoreStandIn.install();
    }

    // A width x height image, red in its top half and blue in its bottom half.
    private static Bitmap halves(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        canvas.drawRect(0, 0, width, height / 2, red);
        return b;
    }

    @Test
    public void givesOneOfTheStoresImagesTurnedByItsOrientationWithinTheBounds() throws Exception {
        // fits at 1024x512, then turned a quarter clockwise: 512x1024 with the red half on the right
        store.addImage(halves(2000, 1000), 90);
        // decoded at a quarter (1025x150), then scaled to fit: 1024x150, red on top
        store.addImage(halves(4100, 600), 0);

        HashSet<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 20; i++) {
            Bitmap b = source.getBitmapForIndex(context, i);
            assertNotNull(b);
            if (b.getWidth() == 512) {
                assertEquals(1024, b.getHeight());
                assertEquals(Color.RED, b.getPixel(400, 512));
                assertEquals(Color.BLUE, b.getPixel(100, 512));
            } else {
                assertEquals(1024, b.getWidth());
                assertEquals(150, b.getHeight());
                assertEquals(Color.RED, b.getPixel(512, 30));
                assertEquals(Color.BLUE, b.getPixel(512, 120));
            }
            seen.add(b.getWidth());
        }
        assertTrue("both images picked: " + seen, seen.size() == 2);
    }

    @Test
    public void givesNullWhenNoImageCanBeHad() throws Exception {
        assertNull(source.getBitmapForIndex(context, 0));

        // the store lists an image whose file is gone
        store.addImage(halves(100, 100), 0);
        assertTrue(new File(context.getCacheDir(), "image1.png").delete());
        assertNull(source.getBitmapForIndex(context, 0));
    }
}
