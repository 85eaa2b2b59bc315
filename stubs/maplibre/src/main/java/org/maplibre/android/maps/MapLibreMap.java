// Stand-in for MapLibre's native renderer, which cannot run here: same names and signatures as
// org.maplibre.gl:android-sdk 11.8.0 for the members the app calls; it draws nothing and records
// what the app sets in public fields so that a test can read them.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {
    /** Record: the style set last (null before setStyle). */
    public Style style;
    /** Record: camera target and zoom set last by moveCamera or animateCamera. */
    public LatLng cameraTarget;
    public double cameraZoom;
    /** Record: long-click listeners; a test may call them to stand for a long press. */
    public final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();

    MapLibreMap() {
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    /** Builds the style and reports it loaded at once. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = new Style(builder.json);
        callback.onStyleLoaded(style);
    }

    public final void moveCamera(CameraUpdate update) {
        record(update);
    }

    public final void animateCamera(CameraUpdate update) {
        record(update);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    private void record(CameraUpdate update) {
        CameraUpdateFactory.LatLngZoomUpdate u = (CameraUpdateFactory.LatLngZoomUpdate) update;
        cameraTarget = u.target;
        cameraZoom = u.zoom;
    }
}
