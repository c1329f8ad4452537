// Stand-in for Google Play services' Maps MapView, which no registry serves. It draws no tiles: a plain
// background with the markers of its GoogleMap as dots (with their titles), placed by a flat projection
// around the camera centre (256 dp for 360 degrees at zoom 0, doubling per zoom level). A tap (touch up)
// at a point reaches the map's OnMapClickListener with that point's LatLng. Only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** Like the real one, calls back later on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private double degreesPerPixel() {
        return 360.0 / (256 * getResources().getDisplayMetrics().density * Math.pow(2, map.zoom));
    }

    private LatLng toLatLng(float x, float y) {
        double lat = map.center.latitude - (y - getHeight() / 2f) * degreesPerPixel();
        double lon = map.center.longitude + (x - getWidth() / 2f) * degreesPerPixel();
        return new LatLng(Math.max(-90, Math.min(90, lat)), lon);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.click(toLatLng(event.getX(), event.getY()));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xe5, 0xe3, 0xdf));
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(14 * density);
        for (Marker marker : map.markers) {
            float x = (float) (getWidth() / 2f + (marker.getPosition().longitude - map.center.longitude) / degreesPerPixel());
            float y = (float) (getHeight() / 2f - (marker.getPosition().latitude - map.center.latitude) / degreesPerPixel());
            paint.setColor(Color.rgb(0xdb, 0x44, 0x37));
            canvas.drawCircle(x, y, 8 * density, paint);
            if (marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), x + 12 * density, y + 5 * density, paint);
            }
        }
    }
}
