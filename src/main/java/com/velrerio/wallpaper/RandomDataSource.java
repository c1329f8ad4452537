/*
 * Supplies a slideshow with a randomly chosen cached image, loaded from its content URI with 1024
 * by 1024 size arguments and rotated by its stored orientation.
 */
package com.velrerio.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;

import com.velrerio.cache.CacheService;
import com.velrerio.cache.ImageList;
import com.velrerio.media.UriTexture;
import com.velrerio.media.Util;

import java.io.IOException;
import java.net.URISyntaxException;

public class RandomDataSource implements Slideshow.DataSource {
    @Override
    public Bitmap getBitmapForIndex(Context context, int index) {
        Bitmap retVal = null;
        ImageList images = CacheService.getImageList(context);
        // Without ids nothing is loaded and null is returned.
        if (images.ids != null) {
            double imgSelector = Math.random();
            // Math.random() is below 1, so the index lies in 0 to length - 1; e.g. 0.97 with 5 ids
            // gives 4.
            int imageNum = (int) (imgSelector * images.ids.length);
            long thumbId = images.thumbids[imageNum];
            String url = CacheService.BASE_CONTENT_STRING_IMAGES + images.ids[imageNum];
            try {
                retVal = UriTexture.createFromUri(context, url, 1024, 1024, thumbId, null);
                // rotate the image according to the provided rotation.
                if (retVal != null)
                	retVal = Util.rotate(retVal,images.orientation[imageNum]);
            } catch (OutOfMemoryError ex) {
            } catch (IOException e) {
            } catch (URISyntaxException e) {
            }
        }
        // Null when there are no ids or loading failed; if the error comes during rotation, the
        // unrotated bitmap is returned.
        return retVal;
    }
}
