/*
 * Builds SLD rules that draw vector features in random colours, either one rule per geometry type
 * or one per attribute value. Every rule comes from the private rule helper. That helper picks a
 * single random colour and puts it on a point, line or polygon symbolizer. The per-value builder
 * also gives each rule a filter on the attribute. One static unseeded Random serves all calls, so
 * colours vary from rule to rule and from run to run.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;

/**
 * Styles in random colours: one rule for a whole layer, or one rule per value of an attribute.
 */
public class StyleRandomizer {
    private static final Random RANDOM = new Random();
    private static final float POINT_SIZE_DP = 8f;
    private static final float LINE_WIDTH = 2f;
    private static final int POLYGON_FILL_OPACITY = 128;

    public static class IllegalNumberOfUniqueValuesException extends Exception {
        public IllegalNumberOfUniqueValuesException(String message) {
            super(message);
        }
    }

    private static String randomColor() {
        // Hue is a whole degree from 0 to 359, saturation runs from 0.6 and value from 0.5 up to
        // 0.9, so colours are never grey or near-black.
        float[] hsv = {RANDOM.nextInt(360), 0.6f + RANDOM.nextFloat() * 0.4f, 0.5f + RANDOM.nextFloat() * 0.4f};
        // Masking drops the alpha byte, so the text always has six hex digits; for example,
        // 0xFF3366CC becomes #3366CC.
        return String.format("#%06X", Color.HSVToColor(hsv) & 0xFFFFFF);
    }

    private static Rule rule(String title, LayerVector.LayerVectorType type) {
        Rule rule = new Rule();
        rule.setName(title);
        rule.setTitle(title);
        String color = randomColor();
        Stroke stroke = new Stroke();
        stroke.setStrokeColor(color);
        stroke.setStrokeWidth(LINE_WIDTH);
        // Points get a circle filled with the colour and outlined in black, and the point size is
        // given in dp.
        if (type == LayerVector.LayerVectorType.POINT) {
            PointSymbolizer point = new PointSymbolizer(title, 0, Float.MAX_VALUE);
            point.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
            point.setPointColor(color);
            point.setMarkStrokeColor("#000000");
            point.setPointSize(POINT_SIZE_DP, null);
            rule.addPointSymbolizer(point);
        } else if (type == LayerVector.LayerVectorType.LINE) {
            LineSymbolizer line = new LineSymbolizer(title, 0, Float.MAX_VALUE);
            line.setStroke(stroke);
            rule.addLineSymbolizer(line);
        } else {
            PolygonSymbolizer polygon = new PolygonSymbolizer(title, 0, Float.MAX_VALUE);
            Fill fill = new Fill();
            fill.setFillColor(color);
            fill.setFillOpacity(POLYGON_FILL_OPACITY);
            polygon.setFill(fill);
            polygon.setStroke(stroke);
            rule.addPolygonSymbolizer(polygon);
        }
        return rule;
    }

    public Rule generateRandomPointStyle() {
        return rule("point", LayerVector.LayerVectorType.POINT);
    }

    public Rule generateRandomLineStyle() {
        return rule("line", LayerVector.LayerVectorType.LINE);
    }

    public Rule generateRandomPolygonStyle() {
        return rule("polygon", LayerVector.LayerVectorType.POLYGON);
    }

    /**
     * One rule per value, each drawing the features whose attribute equals it. With a default
     * label, the empty value's rule is titled with it.
     */
    public static List<Rule> generateRandomUniqueValuesStyle(Context context, String attribute, List<String> values,
                                                             LayerVector.LayerVectorType type, boolean hasDefaultLabel)
            throws IllegalNumberOfUniqueValuesException {
        // An empty list is rejected with a message that names the attribute, so a normal return
        // always holds at least one rule.
        if (values.isEmpty()) {
            throw new IllegalNumberOfUniqueValuesException(context.getString(R.string.style_no_unique_values, attribute));
        }
        List<Rule> rules = new ArrayList<>(values.size());
        for (String value : values) {
            // Only with hasDefaultLabel do null and empty values take the empty-value string as
            // their title; otherwise the raw value is the title, even when it is null.
            String title = hasDefaultLabel && (value == null || value.isEmpty()) ? context.getString(R.string.style_empty_value) : value;
            Rule rule = rule(title, type);
            // A null value goes into the filter as the empty string. Duplicate values are not
            // merged, so each one gets its own rule and its own colour.
            rule.setFilter(attribute, value == null ? "" : value);
            rules.add(rule);
        }
        return rules;
    }
}
