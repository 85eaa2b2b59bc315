// Stand-in for MapLibre's native renderer, which cannot run here: same names and signatures as
// org.maplibre.gl:android-sdk 11.8.0 for the members the app calls; it draws nothing and records
// what the app sets in public fields so that a test can read them.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    /** Record: the MapView built most recently. */
    public static MapView last;

    /** Record: the map handed to every getMapAsync callback. */
    public final MapLibreMap map = new MapLibreMap();

    public MapView(Context context) {
        super(context);
        last = this;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** Calls back at once: there is no engine to wait for. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
