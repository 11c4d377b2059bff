package pl.com.norveno.android.geo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.com.norveno.android.sld.BaseSymbolizer;

/**
 * The memory layers that the map's tools show on top of the map while they run.
 */
public class TemporalMapLayerCollection {
    private final List<MemoryMapLayer<?, ?>> layers = new CopyOnWriteArrayList<>();

    public MemoryMapLayer<?, ?> addMemoryLayer(GeometryType geometryType, BaseSymbolizer symbolizer) {
        MemoryMapLayer<?, ?> layer = new MemoryMapLayer<>(geometryType, symbolizer);
        layers.add(layer);
        return layer;
    }

    public void removeLayer(MemoryMapLayer<?, ?> layer) {
        layers.remove(layer);
    }
}
