package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.com.norveno.android.sld.BaseSymbolizer;

/**
 * A layer the map shows on top of the others from memory, not from a database: its rows, each a
 * geometry with its data, drawn with one style while the layer is visible. Safe to change from
 * another thread than the drawing one.
 */
public class MemoryMapLayer<G extends Geometry, T> {

    public static class Row<G extends Geometry, T> {
        public G geometry;
        public T data;

        Row(G geometry) {
            this.geometry = geometry;
        }
    }

    private final GeometryType geometryType;
    private final BaseSymbolizer symbolizer;
    private final List<Row<G, T>> rows = new CopyOnWriteArrayList<>();
    private volatile boolean visible = true;

    public MemoryMapLayer(GeometryType geometryType, BaseSymbolizer symbolizer) {
        this.geometryType = geometryType;
        this.symbolizer = symbolizer;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public void addGeometry(G geometry) {
        rows.add(new Row<G, T>(geometry));
    }

    public Row<G, T> getRow(int index) {
        return rows.get(index);
    }

    public void setGeometry(int index, G geometry) {
        rows.get(index).geometry = geometry;
    }

    public int getRowsCount() {
        return rows.size();
    }

    public List<Row<G, T>> getRows() {
        return rows;
    }

    public void clear() {
        rows.clear();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Lets go of the rows once the layer is off the map.
     */
    public void recycle() {
        rows.clear();
    }
}
