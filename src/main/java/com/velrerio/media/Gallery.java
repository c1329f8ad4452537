package com.velrerio.media;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * A plain image picker over MediaStore images, the fallback when no app answers ACTION_PICK:
 * a grid of thumbnails; the tapped image's content Uri is returned in the result's getData().
 */
public class Gallery extends Activity {
    private long[] ids = new long[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIds();

        final int size = (int) (100 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ids.length;
            }

            @Override
            public Object getItem(int position) {
                return ids[position];
            }

            @Override
            public long getItemId(int position) {
                return ids[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView iv = (ImageView) convertView;
                if (iv == null) {
                    iv = new ImageView(Gallery.this);
                    iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                iv.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), ids[position],
                        MediaStore.Images.Thumbnails.MINI_KIND, null));
                return iv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ids[position]);
                setResult(RESULT_OK, new Intent().setData(uri));
                finish();
            }
        });
        setContentView(grid);
    }

    private void loadIds() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor == null)
            return;
        try {
            ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++)
                ids[i] = cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
