package mobi.evvato;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.evvato.tool.GoogleMapMarker;

/**
 * The map screen. Shows the point of the extras `latitude`, `longitude` with its `description`
 * (a location message), or, when started for a result (AcChat 1004), lets the user tap a point and
 * type a description and returns `latitude`, `longitude` (double) and `description`.
 */
public class AcMap extends BaseActivity {
    private MapView mvMap;
    private GoogleMap map;
    private Marker marker;
    private LatLng picked;
    private EditText etDescription;
    private boolean isPicking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_map);
        isPicking = getCallingActivity() != null;

        mvMap = (MapView) findViewById(R.id.mvMap);
        mvMap.onCreate(savedInstanceState);
        etDescription = (EditText) findViewById(R.id.etMapDescription);
        View btDone = findViewById(R.id.btMapDone);

        if (isPicking) {
            btDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (picked == null) {
                        Toast.makeText(AcMap.this, R.string.map_pick_point, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("latitude", picked.latitude);
                    intent.putExtra("longitude", picked.longitude);
                    intent.putExtra("description", etDescription.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            btDone.setVisibility(View.GONE);
            etDescription.setText(getIntent().getStringExtra("description"));
            etDescription.setEnabled(false);
        }

        mvMap.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (getIntent().getBooleanExtra("my_location", false)) {
                    try {
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException e) {
                        App.track(e);
                    }
                }
                if (isPicking) {
                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng point) {
                            picked = point;
                            if (marker != null)
                                marker.remove();
                            marker = GoogleMapMarker.addMarker(map, new MarkerOptions().position(point));
                        }
                    });
                } else {
                    LatLng point = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
                    GoogleMapMarker.addMarker(map, new MarkerOptions().position(point).title(getIntent().getStringExtra("description")));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mvMap.onResume();
    }

    @Override
    protected void onPause() {
        mvMap.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mvMap.onDestroy();
        super.onDestroy();
    }
}
