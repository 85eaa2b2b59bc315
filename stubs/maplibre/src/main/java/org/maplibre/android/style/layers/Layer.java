// Stand-in for MapLibre's native renderer, which cannot run here: same names and signatures as
// org.maplibre.gl:android-sdk 11.8.0 for the members the app calls; it draws nothing and records
// what the app sets in public fields so that a test can read them.
package org.maplibre.android.style.layers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Layer {
    /** Record: layer id, source id and the properties set. */
    public final String id;
    public final String sourceId;
    public final List<PropertyValue<?>> properties = new ArrayList<>();

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    void add(PropertyValue<?>[] values) {
        properties.addAll(Arrays.asList(values));
    }
}
