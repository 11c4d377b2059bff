package pl.com.norveno.android.services;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.FastXmlMetaSurveyParser;
import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.LayerMetaSurveyData;

/**
 * Reads the encoding, the reference system and the name shown from a layer's XML definition; the
 * name is the one of the file read last.
 */
public final class LayerVectorParser {
    private static LayerMetaSurveyData lastRead;

    private LayerVectorParser() {
    }

    public static String readEncoding(File xmlFile) throws IOException, XmlPullParserException {
        lastRead = FastXmlMetaSurveyParser.read(xmlFile, false);
        return lastRead.encoding;
    }

    /**
     * @return the EPSG code, or null when the definition gives none
     */
    public static Integer readEpsg(File xmlFile) throws IOException, XmlPullParserException {
        lastRead = FastXmlMetaSurveyParser.read(xmlFile, false);
        return lastRead.crs < 0 ? null : lastRead.crs;
    }

    public static String getVisibleName() {
        return lastRead == null ? null : lastRead.name;
    }
}
