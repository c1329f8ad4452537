package com.velrerio.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

// Decodes the image behind a content URI into a bitmap no larger than the bounds asked for.
public final class UriTexture {

    // cacheId is the caller's id for the image (its thumbnail's id in the media store); the image is read
    // straight from its URI, so it is not needed here. options: decode options to start from, or null.
    public static Bitmap createFromUri(Context context, String uri, int maxResolutionX, int maxResolutionY,
            long cacheId, BitmapFactory.Options options) throws IOException, URISyntaxException {
        // the string must be a well-formed URI
        new URI(uri);
        Uri contentUri = Uri.parse(uri);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(contentUri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0)
            return null;

        // the scale that fits the image in the bounds; never above 1
        float scale = Math.min(1f, Math.min((float) maxResolutionX / width, (float) maxResolutionY / height));
        // the largest power of two that still decodes at least the fitted size
        int sampleSize = 1;
        while (sampleSize * 2 * scale <= 1f)
            sampleSize *= 2;

        if (options == null)
            options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        in = context.getContentResolver().openInputStream(contentUri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null)
            return null;

        int fitWidth = Math.max(1, Math.round(width * scale));
        int fitHeight = Math.max(1, Math.round(height * scale));
        if (bitmap.getWidth() > fitWidth || bitmap.getHeight() > fitHeight) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, fitWidth, fitHeight, true);
            if (scaled != bitmap)
                bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }
}
