/*
 * Builds a new symbolizer on each call for highlighting a selected geometry. It uses the app's
 * selection color with its alpha dropped and one width constant. Points get a dot three times
 * WIDTH in size, lines get a stroke of WIDTH, and every other type gets a filled polygon outlined
 * with the same stroke.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.commons;

import android.content.Context;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * The style in which the map highlights selected objects of each kind of geometry.
 */
public final class SelectionStyleHolder {
    private static final float WIDTH = 4;

    private SelectionStyleHolder() {
    }

    public static BaseSymbolizer getSelectionSymbolizerFor(Context context, GeometryType type) {
        // Masking with 0xFFFFFF drops the alpha byte before formatting as #RRGGBB. A color of
        // 0xFF00FF00, for example, becomes "#00FF00".
        String color = String.format("#%06X", context.getResources().getColor(R.color.selection) & 0xFFFFFF);
        Stroke stroke = new Stroke();
        stroke.setStrokeColor(color);
        stroke.setStrokeWidth(WIDTH);
        if (type == GeometryType.POINT) {
            PointSymbolizer point = new PointSymbolizer(null, 0, Float.MAX_VALUE);
            point.setPointColor(color);
            // The size is WIDTH * 3 = 12, and it is scaled with the display metrics passed in.
            point.setPointSize(WIDTH * 3, context.getResources().getDisplayMetrics());
            return point;
        } else if (type == GeometryType.LINESTRING) {
            LineSymbolizer line = new LineSymbolizer(null, 0, Float.MAX_VALUE);
            line.setStroke(stroke);
            return line;
        }
        // Every type other than POINT and LINESTRING ends up here, including a null type, so
        // polygons and any other kind share this style.
        PolygonSymbolizer polygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
        Fill fill = new Fill();
        fill.setFillColor(color);
        fill.setFillOpacity(40);
        polygon.setFill(fill);
        polygon.setStroke(stroke);
        return polygon;
    }
}
