/*
 * Builds the single SLD rule that draws an attribute-filter selection, with polygon, line and
 * point symbolizers all in one colour. The colour is kept in private shared preferences, and
 * getRules reads it only while no symbolizers are cached. Each create method stores what it builds
 * in a static field, and later calls reuse those fields. updateStyle rebuilds all three
 * symbolizers from a new colour and saves it, so the next getRules uses the new style without
 * reading preferences.
 */
package pl.com.norveno.android.mapview.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;

public class AttributesFilterSelectionStyle {

    /**
     * Offered selection colours; the first is the default when no colour has been saved yet.
     */
    public static final List<String> SELECTION_COLORS = Arrays.asList("#f7482d", "#ffa408", "#2961f0");
    public static final String SHARED_PREFERENCES_NAME = "selectionStyle";
    public static final String SELECTION_STYLE_KEY = "attributeFilterSelectionStyle";
    private static final int SELECTION_FILL_OPACITY = 80;
    private static final float SELECTION_LINE_WIDTH = 2f;

    /**
     * Cached symbolizers shared by every rule from getRules; each create method overwrites its own
     * field, and a null POLYGON_SYMBOLIZER is the only test for whether the cache is filled.
     */
    private static PolygonSymbolizer POLYGON_SYMBOLIZER;
    private static LineSymbolizer LINE_SYMBOLIZER;
    private static PointSymbolizer POINT_SYMBOLIZER;

    /**
     * Returns a new Rule on each call, but once the cache is filled its symbolizers are the same
     * static instances, so all returned rules share them.
     */
    public static List<Rule> getRules(Context context) {
        Rule rule = new Rule();
        if (POLYGON_SYMBOLIZER == null) {
            String savedSelectionColor = loadSelectionStyle(context);
            rule.addPolygonSymbolizer(createPolygonSymbolizer(savedSelectionColor));
            rule.addLineSymbolizer(createLineSymbolizer(savedSelectionColor));
            rule.addPointSymbolizer(createPointSymbolizer(savedSelectionColor, context.getResources().getDisplayMetrics()));
        } else {
            rule.addPolygonSymbolizer(POLYGON_SYMBOLIZER);
            rule.addLineSymbolizer(LINE_SYMBOLIZER);
            rule.addPointSymbolizer(POINT_SYMBOLIZER);
        }
        return Collections.singletonList(rule);
    }

    /**
     * The return values are ignored; the create methods are called for their side effect of
     * replacing the cached fields. The colour is saved last, through apply, which writes
     * asynchronously.
     */
    public static void updateStyle(Context context, String sldRgbColorWithNumberSign) {
        createPolygonSymbolizer(sldRgbColorWithNumberSign);
        createLineSymbolizer(sldRgbColorWithNumberSign);
        createPointSymbolizer(sldRgbColorWithNumberSign, context.getResources().getDisplayMetrics());
        saveSelectionStyle(context, sldRgbColorWithNumberSign);
    }

    private static PolygonSymbolizer createPolygonSymbolizer(String sldRgbColorWithNumberSign) {
        POLYGON_SYMBOLIZER = new PolygonSymbolizer(null, 0f, Float.MAX_VALUE);
        Stroke stroke = new Stroke();
        stroke.setStrokeWidth(SELECTION_LINE_WIDTH);
        stroke.setStrokeColor(sldRgbColorWithNumberSign);
        POLYGON_SYMBOLIZER.setStroke(stroke);
        Fill fill = new Fill();
        fill.setFillColor(sldRgbColorWithNumberSign);
        fill.setFillOpacity(SELECTION_FILL_OPACITY);
        POLYGON_SYMBOLIZER.setFill(fill);
        return POLYGON_SYMBOLIZER;
    }

    private static LineSymbolizer createLineSymbolizer(String sldRgbColorWithNumberSign) {
        LINE_SYMBOLIZER = new LineSymbolizer(null, 0f, Float.MAX_VALUE);
        Stroke stroke = new Stroke();
        stroke.setStrokeColor(sldRgbColorWithNumberSign);
        // Lines get a 36-unit stroke rather than SELECTION_LINE_WIDTH, which only outlines
        // polygons.
        stroke.setStrokeWidth(36f);
        stroke.setStrokeOpacity(SELECTION_FILL_OPACITY);
        LINE_SYMBOLIZER.setStroke(stroke);
        return LINE_SYMBOLIZER;
    }

    private static PointSymbolizer createPointSymbolizer(String sldRgbColorWithNumberSign, DisplayMetrics displayMetrics) {
        POINT_SYMBOLIZER = new PointSymbolizer(null, 0f, Float.MAX_VALUE);
        POINT_SYMBOLIZER.setPointColor(sldRgbColorWithNumberSign);
        POINT_SYMBOLIZER.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        POINT_SYMBOLIZER.setPointOpacity(SELECTION_FILL_OPACITY);
        POINT_SYMBOLIZER.setPointSize(30f, displayMetrics);
        return POINT_SYMBOLIZER;
    }

    private static void saveSelectionStyle(Context context, String color) {
        // Uses the same preferences file and key as loadSelectionStyle, so a saved colour is what
        // getRules reads back.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SELECTION_STYLE_KEY, color);
        editor.apply();
    }

    private static String loadSelectionStyle(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(SELECTION_STYLE_KEY, SELECTION_COLORS.get(0));
    }

}
