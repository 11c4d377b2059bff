/*
 * Flashes a geometry on the map in the selection style, either a geometry given directly or one
 * read from a table row by its PK_UID. The table path reads the row's geometry as WKT, transformed
 * into the project's EPSG, parses it and hands it to the geometry path. The geometry path puts it
 * on a new temporary memory layer and draws it at once. A background thread then hides it, shows
 * it again and finally removes and recycles the layer, each step after BLINK_MS, for about 900 ms
 * in total.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.commons;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * Makes a geometry blink on the map, in the selection style: shown, hidden and shown again for
 * BLINK_MS each, on a thread of its own, then taken off the map.
 */
public class GeometryBlinker {
    private static final String TAG = GeometryBlinker.class.getSimpleName();
    private static final long BLINK_MS = 300;

    private final MapViewBase mapView;

    public GeometryBlinker(MapViewBase mapView) {
        this.mapView = mapView;
    }

    /**
     * The object of the table with that key, in the project's system.
     */
    public void blink(String tableName, long pkuid) {
        try {
            // The table name is wrapped in double quotes with inner quotes doubled, so a name
            // containing " stays one identifier. The EPSG code and the key are bound as
            // parameters, not concatenated.
            Stmt stmt = AMLDatabase.getInstance().prepare("SELECT AsText(Transform(Geometry, ?)) FROM \"" + tableName.replace("\"", "\"\"")
                    + "\" WHERE PK_UID = ?");
            try {
                stmt.bind(1, AppProperties.getInstance().getProjectEpsg());
                stmt.bind(2, pkuid);
                // When no row matches, or the row's geometry is null, nothing is drawn and nothing
                // is logged.
                if (stmt.step() && stmt.column_string(0) != null) {
                    blink(new WKTReader().read(stmt.column_string(0)));
                }
            } finally {
                // The statement is closed in finally, so it is released even when the WKT fails to
                // parse.
                stmt.close();
            }
        } catch (jsqlite.Exception | ParseException e) {
            // Database and parse errors are only logged, so the caller gets no signal that nothing
            // blinked.
            Log.w(TAG, "Cannot show the object " + pkuid + " of " + tableName, e);
        }
    }

    @SuppressWarnings("unchecked")
    public void blink(Geometry geometry) {
        // The layer returned by the map is cast to a Geometry-keyed memory layer, which is why
        // unchecked warnings are suppressed. The geometry type is computed twice so the layer and
        // its symbolizer match.
        final MemoryMapLayer<Geometry, Object> layer = (MemoryMapLayer<Geometry, Object>) mapView.getTemporalLayers().addMemoryLayer(
                JtsGeometryHelper.getGeometryType(geometry),
                SelectionStyleHolder.getSelectionSymbolizerFor(mapView.getContext(), JtsGeometryHelper.getGeometryType(geometry)));
        layer.addGeometry(geometry);
        mapView.invalidateView();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The values false, then true hide the layer and show it again. Each change is
                    // followed by a redraw so it appears on screen.
                    for (boolean visible : new boolean[]{false, true}) {
                        Thread.sleep(BLINK_MS);
                        layer.setVisible(visible);
                        mapView.invalidateView();
                    }
                    Thread.sleep(BLINK_MS);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Blinking stopped");
                }
                mapView.getTemporalLayers().removeLayer(layer);
                layer.recycle();
                mapView.invalidateView();
            }
        }, TAG).start();
    }
}
