// Stand-in for MapLibre's native renderer, which cannot run here: same names and signatures as
// org.maplibre.gl:android-sdk 11.8.0 for the members the app calls; it draws nothing and records
// what the app sets in public fields so that a test can read them.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return new LatLngZoomUpdate(latLng, zoom);
    }

    /** Stand-in only: what newLatLngZoom was given. */
    public static final class LatLngZoomUpdate implements CameraUpdate {
        public final LatLng target;
        public final double zoom;

        LatLngZoomUpdate(LatLng target, double zoom) {
            this.target = target;
            this.zoom = zoom;
        }
    }
}
