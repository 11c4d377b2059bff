/*
 * Reads one survey layer definition from XML with a pull parser, walking the start tags in
 * document order. A layer element creates the definition, and each attribute element after it adds
 * one attribute through readAttribute. parse is the entry point that turns every read or parse
 * failure into null, while read lets those failures propagate. The strict flag travels from the
 * caller through read into readAttribute and decides whether missing or unknown values fail or
 * fall back.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Reads a survey layer's XML definition:
 * {@code <layer name="..." crs="2180" encoding="UTF-8"><attribute column="..." name="..." type="STRING" length="50"/></layer>}.
 * In the strict check every attribute needs a known type and the layer its crs and encoding;
 * otherwise an unknown type is read as text.
 */
public final class FastXmlMetaSurveyParser {

    private FastXmlMetaSurveyParser() {
    }

    /**
     * @return the definition, or null when the file cannot be read or fails the check
     */
    public static LayerMetaSurveyData parse(File xmlFile, boolean strict) {
        // RuntimeException is caught too, so a crs or length that is not a whole number (a
        // NumberFormatException from Integer.parseInt) also yields null instead of escaping to the
        // caller.
        try {
            return read(xmlFile, strict);
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            return null;
        }
    }

    public static LayerMetaSurveyData read(File xmlFile, boolean strict) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        LayerMetaSurveyData data = null;
        try (InputStream in = new FileInputStream(xmlFile)) {
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // A later layer element replaces the definition built so far, so attributes read
                // before it are dropped. Attribute tags that come before any layer are ignored
                // because data is still null.
                if ("layer".equals(parser.getName())) {
                    String crs = parser.getAttributeValue(null, "crs");
                    String encoding = parser.getAttributeValue(null, "encoding");
                    if (strict && (crs == null || encoding == null)) {
                        throw new XmlPullParserException("The layer needs crs and encoding");
                    }
                    // A missing crs, which gets this far only when not strict, is stored as -1.
                    data = new LayerMetaSurveyData(parser.getAttributeValue(null, "name"),
                            crs == null ? -1 : Integer.parseInt(crs), encoding);
                } else if ("attribute".equals(parser.getName()) && data != null) {
                    data.attributes.add(readAttribute(parser, strict));
                }
            }
        }
        if (data == null) {
            throw new XmlPullParserException("No layer element in " + xmlFile.getName());
        }
        return data;
    }

    private static LayerVectorAttribute readAttribute(XmlPullParser parser, boolean strict) throws XmlPullParserException {
        String column = parser.getAttributeValue(null, "column");
        String type = parser.getAttributeValue(null, "type");
        String length = parser.getAttributeValue(null, "length");
        // STRING is the fallback kept in lenient mode. valueOf throws NullPointerException when
        // the type is missing and IllegalArgumentException when it is not an exact constant name,
        // so a differently cased type is unknown as well.
        LayerVectorAttributeType typeEnum = LayerVectorAttributeType.STRING;
        try {
            typeEnum = LayerVectorAttributeType.valueOf(type);
        } catch (IllegalArgumentException | NullPointerException e) {
            if (strict) {
                throw new XmlPullParserException("Unknown type " + type + " of " + column);
            }
        }
        // A missing length becomes 0.
        return new LayerVectorAttribute(column, parser.getAttributeValue(null, "name"), typeEnum,
                length == null ? 0 : Integer.parseInt(length));
    }
}
