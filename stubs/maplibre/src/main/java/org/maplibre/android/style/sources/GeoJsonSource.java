// Stand-in for MapLibre's native renderer, which cannot run here: same names and signatures as
// org.maplibre.gl:android-sdk 11.8.0 for the members the app calls; it draws nothing and records
// what the app sets in public fields so that a test can read them.
package org.maplibre.android.style.sources;

public final class GeoJsonSource extends Source {
    /** Record: the GeoJSON set last. */
    public String geoJson;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        this.geoJson = geoJson;
    }

    public final void setGeoJson(String json) {
        geoJson = json;
    }
}
