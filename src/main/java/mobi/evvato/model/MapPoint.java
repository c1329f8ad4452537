/*
 * Reads a map point from the compact JSON keys "lt", "lg" and "t" and places it on a Google map as
 * an azure marker through GoogleMapMarker.
 */
package mobi.evvato.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.evvato.App;
import mobi.evvato.tool.GoogleMapMarker;

import org.json.JSONObject;

public class MapPoint {
    private double lat;
    private double lon;

    private String label;

    /**
     * Absent keys leave latitude and longitude at 0.0 and the label null.
     */
    public MapPoint(JSONObject json) {
        if(json.has("lt"))lat=json.optDouble("lt");
        if(json.has("lg"))lon=json.optDouble("lg");
        if(json.has("t"))label=json.optString("t");
    }
    public void setToMap(GoogleMap mMap){
        LatLng current = new LatLng(lat,lon);
        GoogleMapMarker.addMarker(mMap, new MarkerOptions()
                .position(current)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                .title(label));
        App.log("marker "+current+" added");
    }

}
