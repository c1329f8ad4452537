package com.velrerio.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;

import java.util.HashMap;

// Reads the images the media store holds on the device (ids, thumbnail ids, orientations).
public final class CacheService {
    // An image's content URI is this string followed by its id.
    public static final String BASE_CONTENT_STRING_IMAGES = Images.Media.EXTERNAL_CONTENT_URI.toString() + "/";

    private static final String[] IMAGE_PROJECTION = new String[] {
            Images.ImageColumns._ID, Images.ImageColumns.ORIENTATION };
    private static final String[] THUMB_PROJECTION = new String[] {
            Images.Thumbnails._ID, Images.Thumbnails.IMAGE_ID };

    public static ImageList getImageList(Context context) {
        ImageList list = new ImageList();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null,
                Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cursor == null)
            return list;
        try {
            int count = cursor.getCount();
            if (count == 0)
                return list;
            HashMap<Long, Long> thumbs = getThumbnailIds(cr);
            list.ids = new long[count];
            list.thumbids = new long[count];
            list.orientation = new int[count];
            for (int i = 0; cursor.moveToNext(); i++) {
                long id = cursor.getLong(0);
                Long thumbId = thumbs.get(id);
                list.ids[i] = id;
                list.thumbids[i] = thumbId != null ? thumbId : 0;
                list.orientation[i] = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // Image id to the id of its mini thumbnail, for the images that have one.
    private static HashMap<Long, Long> getThumbnailIds(ContentResolver cr) {
        HashMap<Long, Long> thumbs = new HashMap<Long, Long>();
        Cursor cursor = cr.query(Images.Thumbnails.EXTERNAL_CONTENT_URI, THUMB_PROJECTION,
                Images.Thumbnails.KIND + "=" + Images.Thumbnails.MINI_KIND, null, null);
        if (cursor == null)
            return thumbs;
        try {
            while (cursor.moveToNext())
                thumbs.put(cursor.getLong(1), cursor.getLong(0));
        } finally {
            cursor.close();
        }
        return thumbs;
    }
}
