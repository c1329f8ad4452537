package com.velrerio.wallpaper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// Stand-in for the device's media store (the "media" provider): lists the images added to it, with their
// orientation (one image at its content URI), and serves each image's PNG file at its content URI. It holds no thumbnails.
public class MediaStoreStandIn extends ContentProvider {
    private final ArrayList<Object[]> images = new ArrayList<Object[]>();

    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    // Writes the bitmap as a PNG file and adds it to the store; returns its id.
    public long addImage(Bitmap image, int orientation) throws IOException {
        long id = images.size() + 1;
        File file = new File(getContext().getCacheDir(), "image" + id + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        images.add(new Object[] { id, orientation, file.getPath() });
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean item = uri.getPath().startsWith(Images.Media.EXTERNAL_CONTENT_URI.getPath() + "/");
        if (!uri.equals(Images.Media.EXTERNAL_CONTENT_URI) && !item)
            return cursor;
        for (Object[] image : images) {
            if (item && (Long) image[0] != ContentUris.parseId(uri))
                continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals(Images.ImageColumns._ID))
                    row[i] = image[0];
                else if (projection[i].equals(Images.ImageColumns.ORIENTATION))
                    row[i] = image[1];
                else if (projection[i].equals(Images.ImageColumns.DATA))
                    row[i] = image[2];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index < 0 || index >= images.size())
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File((String) images.get(index)[2]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
