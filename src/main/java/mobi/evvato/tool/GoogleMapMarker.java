package mobi.evvato.tool;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** Puts a marker on a map that may not be ready yet (null). */
public class GoogleMapMarker {

    public static Marker addMarker(GoogleMap map, MarkerOptions options) {
        if (map == null)
            return null;
        return map.addMarker(options);
    }
}
