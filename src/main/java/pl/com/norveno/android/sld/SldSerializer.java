/*
 * Turns a titled list of rules into one SLD document string. serialize opens the nested
 * StyledLayerDescriptor, NamedLayer, UserStyle and FeatureTypeStyle elements and hands each rule
 * to writeRule. writeRule writes the rule's name, title and optional equality filter, then its
 * polygon, line and point symbolizers in that order. Fill and stroke blocks go through writeFill
 * and writeStroke as CssParameter elements, with colours formatted by color and numbers by number.
 * The static helpers colorWithAlpha, alpha and parse convert between packed colour ints, opacities
 * and their string forms.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

/**
 * Writes rules as an SLD 1.0 document. Sizes and widths are stored in density-independent pixels,
 * so a style looks the same on screens of any density.
 */
public class SldSerializer {
    static final String SLD = "http://www.opengis.net/sld";
    static final String OGC = "http://www.opengis.net/ogc";

    /**
     * Screen density in dots per inch; toDp divides by it, so it must be non-zero for a finite
     * size.
     */
    private final int densityDpi;

    public SldSerializer(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public String serialize(String title, List<Rule> rules) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter out = new StringWriter();
        xml.setOutput(out);
        xml.startDocument("UTF-8", null);
        // Prefixes are bound before the root tag starts, so both namespace declarations land on
        // StyledLayerDescriptor and SLD elements are written without a prefix.
        xml.setPrefix("", SLD);
        xml.setPrefix("ogc", OGC);
        xml.startTag(SLD, "StyledLayerDescriptor").attribute(null, "version", "1.0.0");
        xml.startTag(SLD, "NamedLayer");
        text(xml, "Name", title);
        xml.startTag(SLD, "UserStyle");
        text(xml, "Title", title);
        xml.startTag(SLD, "FeatureTypeStyle");
        for (Rule rule : rules) {
            writeRule(xml, rule);
        }
        xml.endTag(SLD, "FeatureTypeStyle");
        xml.endTag(SLD, "UserStyle");
        xml.endTag(SLD, "NamedLayer");
        xml.endTag(SLD, "StyledLayerDescriptor");
        xml.endDocument();
        return out.toString();
    }

    private void writeRule(XmlSerializer xml, Rule rule) throws IOException {
        xml.startTag(SLD, "Rule");
        if (rule.getName() != null) {
            text(xml, "Name", rule.getName());
        }
        if (rule.getTitle() != null) {
            text(xml, "Title", rule.getTitle());
        }
        if (rule.getFilterAttribute() != null) {
            // The filter matches features whose attribute equals the rule's value, written as an
            // OGC PropertyIsEqualTo.
            xml.startTag(OGC, "Filter").startTag(OGC, "PropertyIsEqualTo");
            xml.startTag(OGC, "PropertyName").text(rule.getFilterAttribute()).endTag(OGC, "PropertyName");
            xml.startTag(OGC, "Literal").text(rule.getFilterValue()).endTag(OGC, "Literal");
            xml.endTag(OGC, "PropertyIsEqualTo").endTag(OGC, "Filter");
        }
        for (PolygonSymbolizer symbolizer : rule.getPolygonSymbolizers()) {
            xml.startTag(SLD, "PolygonSymbolizer");
            if (symbolizer.getFill() != null) {
                writeFill(xml, symbolizer.getFill().getFillColor(), symbolizer.getFill().getFillOpacity());
            }
            if (symbolizer.getStroke() != null) {
                writeStroke(xml, symbolizer.getStroke());
            }
            xml.endTag(SLD, "PolygonSymbolizer");
        }
        for (LineSymbolizer symbolizer : rule.getLineSymbolizers()) {
            xml.startTag(SLD, "LineSymbolizer");
            writeStroke(xml, symbolizer.getStroke());
            xml.endTag(SLD, "LineSymbolizer");
        }
        for (PointSymbolizer symbolizer : rule.getPointSymbolizers()) {
            xml.startTag(SLD, "PointSymbolizer").startTag(SLD, "Graphic").startTag(SLD, "Mark");
            // A point with no style is drawn as CIRCLE_WITH_FILL.
            PointSymbolizer.Marks mark = symbolizer.getPointStyle() == null ? PointSymbolizer.Marks.CIRCLE_WITH_FILL : symbolizer.getPointStyle();
            text(xml, "WellKnownName", mark == PointSymbolizer.Marks.FONT
                    ? "ttf://" + symbolizer.getPointFontName() + "#" + symbolizer.getPointFontNumber()
                    : PointSymbolizer.Marks.getNormalizedName(mark));
            if (mark.hasFill) {
                writeFill(xml, symbolizer.getPointColor(), symbolizer.getPointOpacity());
            }
            // The mark's border is a fresh Stroke, so its width 1 and opacity 255 are the defaults
            // and only the colour comes from the symbolizer; passing through color() drops that
            // colour's alpha.
            Stroke border = new Stroke();
            border.setStrokeColor(color(symbolizer.getMarkStrokeColor()));
            writeStroke(xml, border);
            xml.endTag(SLD, "Mark");
            // The point size goes out in dp: at 320 dpi a size of 20 px becomes 20 * 160 / 320 =
            // 10.
            text(xml, "Size", number(toDp(symbolizer.getPointSize())));
            xml.endTag(SLD, "Graphic").endTag(SLD, "PointSymbolizer");
        }
        xml.endTag(SLD, "Rule");
    }

    private void writeFill(XmlSerializer xml, int color, int opacity) throws IOException {
        xml.startTag(SLD, "Fill");
        css(xml, "fill", color(color));
        // Opacity 0 to 255 is scaled to 0 to 1, so 128 gives 0.50196, written as 0.502.
        css(xml, "fill-opacity", number(opacity / 255f));
        xml.endTag(SLD, "Fill");
    }

    private void writeStroke(XmlSerializer xml, Stroke stroke) throws IOException {
        xml.startTag(SLD, "Stroke");
        css(xml, "stroke", color(stroke.getStrokeColor()));
        css(xml, "stroke-width", number(stroke.getStrokeWidth()));
        css(xml, "stroke-opacity", number(stroke.getStrokeOpacity() / 255f));
        xml.endTag(SLD, "Stroke");
    }

    private float toDp(float px) {
        return px * DisplayMetrics.DENSITY_DEFAULT / densityDpi;
    }

    private static void css(XmlSerializer xml, String name, String value) throws IOException {
        xml.startTag(SLD, "CssParameter").attribute(null, "name", name).text(value).endTag(SLD, "CssParameter");
    }

    private static void text(XmlSerializer xml, String tag, String value) throws IOException {
        xml.startTag(SLD, tag).text(value).endTag(SLD, tag);
    }

    static String color(int color) {
        // Only the low 24 bits are kept, so alpha is dropped: 0x80336699 gives #336699.
        return String.format(Locale.ENGLISH, "#%06X", color & 0xFFFFFF);
    }

    private static String number(float value) {
        // Three decimals are kept, then trailing zeros and a bare trailing dot are stripped: 0.5
        // gives 0.500 and then 0.5, and 1 gives 1.000, then 1., and finally 1.
        return String.format(Locale.ENGLISH, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * The colour with its alpha, as Color.parseColor reads it: "#AARRGGBB".
     */
    static String colorWithAlpha(int color, int alpha) {
        // Alpha 0x80 and colour 0xFF336699 give #80336699; the colour's own alpha is ignored.
        return String.format(Locale.ENGLISH, "#%02X%06X", alpha & 0xFF, color & 0xFFFFFF);
    }

    static int alpha(String opacity) {
        // Maps a 0 to 1 opacity string to 0 to 255 with rounding: 0.5 gives 127.5, which rounds to
        // 128. A non-numeric string throws NumberFormatException.
        return Math.round(Float.parseFloat(opacity) * 255);
    }

    static int parse(String color) {
        // Color.parseColor throws IllegalArgumentException on an unknown colour string.
        return Color.parseColor(color);
    }
}
