/*
 * Saves the survey in progress as an XML file in the current project's folder and reads it back
 * into a SurveyState. write builds a survey element carrying the layer, object and mode as
 * attributes, with one point child per point and one attribute child per attribute value; read
 * walks the pull parser's start tags and fills the state in file order. The file's path is taken
 * from the current project on every call, so write, read and deleteBackup refer to the same file
 * only while the same project is current. A null value is left out on write and comes back as null
 * on read.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.vividsolutions.jts.geom.Coordinate;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The survey under way, kept in an XML file of the project after each change, so that it can be
 * taken up again after the app was closed: its layer, object, points with their GPS readings and
 * the attribute values typed so far.
 */
public final class SurveyToolXmlFileBackup {
    private static final String TAG = SurveyToolXmlFileBackup.class.getSimpleName();
    /**
     * One backup per project folder; each write replaces the earlier one.
     */
    private static final String BACKUP_FILE = "survey_backup.xml";

    /**
     * What a backup holds.
     */
    public static class SurveyState {
        public String tableName;
        /**
         * pkuid and uuid may be null, as write leaves out absent values.
         */
        public Long pkuid;
        public String uuid;
        public boolean editMode;
        public ListOfSurveyCoordinatesWithMeta coordinates = new ListOfSurveyCoordinatesWithMeta();
        /**
         * Each entry is a pair of attribute name and typed text, the text possibly null.
         */
        public List<String[]> attributeValues = new ArrayList<>();
    }

    private SurveyToolXmlFileBackup() {
    }

    public static File getBackupFile() {
        return new File(AppProperties.getInstance().getCurrentProjectPath(), BACKUP_FILE);
    }

    public static boolean backupFileExists() {
        return getBackupFile().isFile();
    }

    public static void deleteBackup() {
        // The result is ignored, so a missing file is no error.
        getBackupFile().delete();
    }

    public static void write(String tableName, Long pkuid, String uuid, boolean editMode, ListOfSurveyCoordinatesWithMeta coordinates,
                             List<LayerAttributeValue> attributes) {
        // The whole file is rewritten on each call; an I/O failure is only logged, so the caller
        // is not told.
        try (OutputStream out = new FileOutputStream(getBackupFile())) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "survey");
            attribute(xml, "table", tableName);
            attribute(xml, "pkuid", pkuid);
            attribute(xml, "uuid", uuid);
            attribute(xml, "edit", editMode);
            for (SurveyCoordinateWithMeta point : coordinates.getList()) {
                xml.startTag(null, "point");
                // Coordinates are kept in their own system with their srid, not transformed.
                attribute(xml, "x", point.getCoordinate().x);
                attribute(xml, "y", point.getCoordinate().y);
                attribute(xml, "srid", point.getCoordinateSrid());
                attribute(xml, "methods", TextUtils.join(",", point.getSurveyMethods()));
                // The status is written as its toString text and handed back as text to
                // setGpsStatus on read.
                attribute(xml, "status", point.getGpsStatus());
                attribute(xml, "amsl", point.getHeightAboveSeaLevel());
                attribute(xml, "geoid", point.getHeightOfGeoid());
                attribute(xml, "pdop", point.getPdop());
                attribute(xml, "hrms", point.getHrms());
                attribute(xml, "vrms", point.getVrms());
                attribute(xml, "sats", point.getFixedSats());
                xml.endTag(null, "point");
            }
            for (LayerAttributeValue value : attributes) {
                xml.startTag(null, "attribute");
                attribute(xml, "name", value.getAttrName());
                attribute(xml, "value", value.getAttrTextValue());
                xml.endTag(null, "attribute");
            }
            xml.endTag(null, "survey");
            xml.endDocument();
        } catch (IOException e) {
            Log.w(TAG, "Cannot back up the survey", e);
        }
    }

    /**
     * Leaving out null values makes getAttributeValue return null for them on read, which read
     * turns back into null fields.
     */
    private static void attribute(XmlSerializer xml, String name, Object value) throws IOException {
        if (value != null) {
            xml.attribute(null, name, value.toString());
        }
    }

    /**
     * The survey of a backup file; its points are in the project's system.
     */
    public static SurveyState read(File backup) throws IOException {
        SurveyState state = new SurveyState();
        int projectSrid = AppProperties.getInstance().getProjectEpsg();
        try (InputStream in = new FileInputStream(backup)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Every start tag is visited whatever its nesting; tags other than survey, point and
            // attribute are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("survey".equals(parser.getName())) {
                    state.tableName = parser.getAttributeValue(null, "table");
                    String pkuid = parser.getAttributeValue(null, "pkuid");
                    // A missing pkuid gives null; text that is not a number ends in the
                    // IOException below.
                    state.pkuid = pkuid == null ? null : Long.valueOf(pkuid);
                    state.uuid = parser.getAttributeValue(null, "uuid");
                    // parseBoolean gives false when the attribute is missing or is anything other
                    // than "true" in any case.
                    state.editMode = Boolean.parseBoolean(parser.getAttributeValue(null, "edit"));
                } else if ("point".equals(parser.getName())) {
                    SurveyCoordinateWithMeta point = new SurveyCoordinateWithMeta(new Coordinate(number(parser, "x"), number(parser, "y")),
                            (int) number(parser, "srid"), projectSrid);
                    point.setSurveyMethods(parser.getAttributeValue(null, "methods"));
                    point.setGpsStatus(parser.getAttributeValue(null, "status"));
                    point.setHeightAboveSeaLevel(decimal(parser, "amsl"));
                    point.setHeightOfGeoid(decimal(parser, "geoid"));
                    point.setPdop(decimal(parser, "pdop"));
                    point.setHrms(decimal(parser, "hrms"));
                    point.setVrms(decimal(parser, "vrms"));
                    String sats = parser.getAttributeValue(null, "sats");
                    point.setFixedSats(sats == null ? null : Integer.valueOf(sats));
                    state.coordinates.add(point);
                } else if ("attribute".equals(parser.getName())) {
                    state.attributeValues.add(new String[]{parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value")});
                }
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new IOException("Not a survey backup: " + backup, e);
        }
        return state;
    }

    /**
     * For x, y and srid, which write always sets.
     */
    private static double number(XmlPullParser parser, String name) {
        return Double.parseDouble(parser.getAttributeValue(null, name));
    }

    /**
     * An absent reading gives null rather than zero.
     */
    private static Float decimal(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? null : Float.valueOf(value);
    }
}
