/*
 * Streams an SLD document with a namespace-aware pull parser and adds one Rule to the given list
 * for each Rule element. The parser state lives in locals: the open element, the symbolizer, the
 * Fill or Stroke section, the CSS parameter name and the scale range. Start tags set that state,
 * text events fill fields, and end tags build the line and polygon symbolizers and finish rules. A
 * scale denominator counts only for symbolizers built after it has been read within the same rule.
 */
package pl.com.norveno.android.sld;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the rules of an SLD 1.0 document: equality filters, scale ranges and the polygon, line
 * and point symbolizers the app draws; other elements are skipped.
 */
public class SldParser {

    /**
     * Rules are added to the list, which is not cleared first. styleName is the title for rules
     * that have none. A null input encoding lets the parser take it from the document.
     */
    public void parserStyle(Context context, InputStream in, String styleName, List<Rule> rules, DisplayMetrics metrics)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName gives local names such as "Rule" whatever the prefix
        // is.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        Rule rule = null;
        float minScale = 0;
        // Together these defaults mean no scale limit; they are reset for every rule.
        float maxScale = Float.MAX_VALUE;
        String symbolizer = null;
        String cssName = null;
        String section = null;
        Fill fill = null;
        Stroke stroke = null;
        PointSymbolizer point = null;
        String propertyName = null;
        // The name of the innermost open element. Every end tag clears it, so text after a nested
        // element closes is not given to the parent.
        String current = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                current = tag;
                switch (tag) {
                    case "Rule":
                        rule = new Rule();
                        minScale = 0;
                        maxScale = Float.MAX_VALUE;
                        break;
                    case "PolygonSymbolizer":
                    case "LineSymbolizer":
                    case "PointSymbolizer":
                        symbolizer = tag;
                        fill = null;
                        stroke = null;
                        // A point symbolizer is made here because its mark and size arrive as text
                        // inside it, and it takes the scale range at this moment. Denominators
                        // read later in the rule reach polygon and line symbolizers, which are
                        // built at their end tags, but not the point one.
                        point = "PointSymbolizer".equals(tag) && rule != null ? new PointSymbolizer(rule.getName(), minScale, maxScale) : null;
                        break;
                    case "Fill":
                        fill = new Fill();
                        section = tag;
                        break;
                    case "Stroke":
                        stroke = new Stroke();
                        section = tag;
                        break;
                    case "CssParameter":
                    case "SvgParameter":
                        // The name attribute, such as "fill" or "stroke-width", picks which field
                        // the text fills.
                        cssName = parser.getAttributeValue(null, "name");
                        break;
                    case "Literal":
                        // an empty literal has no text of its own
                        if (rule != null) {
                            // Set first so that a Literal with text replaces it when the text
                            // event follows.
                            rule.setFilter(propertyName, "");
                        }
                        break;
                    default:
                        break;
                }
            } else if (event == XmlPullParser.TEXT && rule != null && !parser.isWhitespace()) {
                String text = parser.getText().trim();
                String parent = current;
                if (cssName != null) {
                    // A CSS value reaches the fill only inside Fill and the stroke only inside
                    // Stroke. For example, stroke-width with the text 2 inside Stroke sets a width
                    // of 2.0.
                    applyCss(cssName, text, "Fill".equals(section) ? fill : null, "Stroke".equals(section) ? stroke : null);
                }
                if (parent == null) {
                    continue;
                }
                switch (parent) {
                    case "Name":
                        // A Name inside a symbolizer does not rename the rule; only a Name outside
                        // symbolizers sets it.
                        if (symbolizer == null) {
                            rule.setName(text);
                        }
                        break;
                    case "Title":
                        rule.setTitle(text);
                        break;
                    case "PropertyName":
                        propertyName = text;
                        break;
                    case "Literal":
                        rule.setFilter(propertyName, text);
                        break;
                    case "MinScaleDenominator":
                        // A non-numeric denominator throws NumberFormatException out of
                        // parserStyle.
                        minScale = Float.parseFloat(text);
                        break;
                    case "MaxScaleDenominator":
                        maxScale = Float.parseFloat(text);
                        break;
                    case "WellKnownName":
                        setMark(point, text);
                        break;
                    case "Size":
                        if (point != null) {
                            point.setPointSize(Float.parseFloat(text), metrics);
                        }
                        break;
                    default:
                        break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                // Clears the open element so the text between tags is not taken as its content.
                current = null;
                switch (tag) {
                    case "CssParameter":
                    case "SvgParameter":
                        cssName = null;
                        break;
                    case "Fill":
                    case "Stroke":
                        section = null;
                        break;
                    case "PolygonSymbolizer":
                        // Built at its end tag, so it gets the rule's scale range as read so far
                        // and the fill and stroke gathered inside it.
                        PolygonSymbolizer polygon = new PolygonSymbolizer(rule.getName(), minScale, maxScale);
                        polygon.setFill(fill);
                        polygon.setStroke(stroke);
                        rule.addPolygonSymbolizer(polygon);
                        symbolizer = null;
                        break;
                    case "LineSymbolizer":
                        LineSymbolizer line = new LineSymbolizer(rule.getName(), minScale, maxScale);
                        line.setStroke(stroke);
                        rule.addLineSymbolizer(line);
                        symbolizer = null;
                        break;
                    case "PointSymbolizer":
                        if (fill != null) {
                            // The point colour combines the fill colour and opacity; from the
                            // stroke only the colour is taken.
                            point.setPointColor(SldSerializer.colorWithAlpha(fill.getFillColor(), fill.getFillOpacity()));
                        }
                        if (stroke != null) {
                            point.setMarkStrokeColor(stroke.getStrokeColor());
                        }
                        rule.addPointSymbolizer(point);
                        symbolizer = null;
                        break;
                    case "Rule":
                        // A rule with no Title takes the style name.
                        if (rule.getTitle() == null) {
                            rule.setTitle(styleName);
                        }
                        rules.add(rule);
                        rule = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void setMark(PointSymbolizer point, String name) {
        if (point == null) {
            return;
        }
        if (name.startsWith("ttf://")) {
            String[] fontAndNumber = name.substring("ttf://".length()).split("#");
            point.setPointStyle(PointSymbolizer.Marks.FONT);
            point.setPointFontName(fontAndNumber[0], null);
            point.setPointFontNumber(fontAndNumber.length > 1 ? Integer.decode(fontAndNumber[1]) : 0);
        } else if ("circle".equals(name)) {
            point.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        } else {
            for (PointSymbolizer.Marks mark : PointSymbolizer.Marks.values()) {
                if (PointSymbolizer.Marks.getNormalizedName(mark).equals(name)) {
                    point.setPointStyle(mark);
                }
            }
        }
    }

    /**
     * Only these five parameter names are used; all others are ignored. Opacities go through
     * SldSerializer.alpha before they are stored.
     */
    private static void applyCss(String name, String value, Fill fill, Stroke stroke) {
        switch (name) {
            case "fill":
                if (fill != null) {
                    fill.setFillColor(value);
                }
                break;
            case "fill-opacity":
                if (fill != null) {
                    fill.setFillOpacity(SldSerializer.alpha(value));
                }
                break;
            case "stroke":
                if (stroke != null) {
                    stroke.setStrokeColor(value);
                }
                break;
            case "stroke-width":
                if (stroke != null) {
                    // The width is parsed as a float, so "1.5" is accepted; a non-numeric width
                    // throws NumberFormatException.
                    stroke.setStrokeWidth(Float.parseFloat(value));
                }
                break;
            case "stroke-opacity":
                if (stroke != null) {
                    stroke.setStrokeOpacity(SldSerializer.alpha(value));
                }
                break;
            default:
                break;
        }
    }
}
