// Stand-in for MapLibre's native renderer, which cannot run here: same names and signatures as
// org.maplibre.gl:android-sdk 11.8.0 for the members the app calls; it draws nothing and records
// what the app sets in public fields so that a test can read them.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

public class Style {
    /** Record: the style JSON given to the Builder. */
    public final String json;
    /** Record: sources and layers added, in order. */
    public final List<Source> sources = new ArrayList<>();
    public final List<Layer> layers = new ArrayList<>();

    Style(String json) {
        this.json = json;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        String json;

        public Builder fromJson(String styleJson) {
            json = styleJson;
            return this;
        }
    }

    public void addSource(Source source) {
        sources.add(source);
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String sourceId) {
        for (Source source : sources) {
            if (source.getId().equals(sourceId)) {
                return (T) source;
            }
        }
        return null;
    }
}
