// Stand-in for MapLibre's native renderer, which cannot run here: same names and signatures as
// org.maplibre.gl:android-sdk 11.8.0 for the members the app calls; it draws nothing and records
// what the app sets in public fields so that a test can read them.
package org.maplibre.android.geometry;

public final class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }
}
