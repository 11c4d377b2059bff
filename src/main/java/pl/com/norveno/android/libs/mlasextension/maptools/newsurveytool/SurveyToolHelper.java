/*
 * Turns surveyed points into one geometry in the layer's system and writes it, with the attribute
 * values and one GPS row per point, to the layer table and its _meta table inside a single
 * transaction, and separately fits the map view to a set of coordinates. saveSurvey first builds
 * the geometry and the parallel column and value lists, then prepares either an UPDATE or an
 * INSERT whose first three parameters are always mod_date, geometry text and srid, binds the
 * values from position 4 on, and lastly replaces the object's meta rows through saveSurveyMeta
 * before committing. zoomToGeometry shares no state with the saving path.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.text.TextUtils;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Writes a surveyed object into its survey layer, and shows surveyed places on the map.
 */
public final class SurveyToolHelper {
    private static final String TAG = SurveyToolHelper.class.getSimpleName();
    /**
     * Formatted with Locale.ENGLISH so the stamp does not follow the device's locale; the same
     * text serves as mod_date and, on insert, as add_date.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Half the side, in metres, of the square shown around a single point.
     */
    private static final double POINT_ZOOM_METRES = 50;

    private SurveyToolHelper() {
    }

    /**
     * Inserts the object (or, in edit mode, updates the one of that uuid) with its attribute
     * values, its geometry in the layer's system and the GPS readings of its points in the layer's
     * _meta table, in one transaction. False when the points make no geometry or the database
     * refuses.
     */
    public static boolean saveSurvey(OperationMode mode, String table, String uuid, ArrayList<LayerAttributeValue> attributes,
                                     ListOfSurveyCoordinatesWithMeta coordinates, int srid, boolean editMode) {
        // Each point is moved from its own system to the layer's srid, so points gathered in
        // different systems end up in one geometry.
        List<Coordinate> points = new ArrayList<>();
        for (SurveyCoordinateWithMeta point : coordinates.getList()) {
            points.add(SurveyGeometryHelper.transformCoordinate(point.getCoordinate(), point.getCoordinateSrid(), srid));
        }
        // The mode decides the kind of geometry; a null result stops the save before the database
        // is touched.
        Geometry geometry = SurveyGeometryHelper.prepareGeometry(mode, points, false, srid);
        if (geometry == null) {
            return false;
        }
        // A given uuid is kept, whatever the mode; only a null one gets a fresh random UUID.
        String guid = uuid != null ? uuid : UUID.randomUUID().toString();
        String now = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).format(new Date());
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // Only visible attributes are written, and columns and values stay parallel lists: entry i
        // of one belongs to entry i of the other. Empty text is stored as SQL NULL rather than an
        // empty string.
        for (LayerAttributeValue attribute : attributes) {
            if (attribute.isVisible()) {
                columns.add(attribute.getAttrName());
                values.add(TextUtils.isEmpty(attribute.getAttrTextValue()) ? null : attribute.getAttrTextValue());
            }
        }
        AMLDatabase db = AMLDatabase.getInstance();
        try {
            db.beginTransaction();
            Stmt stmt;
            if (editMode) {
                StringBuilder sql = new StringBuilder("UPDATE " + table + " SET mod_date = ?, Geometry = GeomFromText(?, ?)");
                for (String column : columns) {
                    sql.append(", ").append(column).append(" = ?");
                }
                // guid is added last to values so that it lands on the WHERE placeholder; with two
                // columns, positions 4 and 5 take the columns and position 6 the guid.
                stmt = db.prepare(sql.append(" WHERE guid = ?").toString());
                values.add(guid);
            } else {
                // guid and add_date join the column list so that they get placeholders too;
                // nCopies then writes one ", ?" per column, so three visible attributes give five
                // columns and eight placeholders in all.
                columns.add("guid");
                columns.add("add_date");
                values.add(guid);
                values.add(now);
                stmt = db.prepare("INSERT INTO " + table + " (mod_date, Geometry, " + TextUtils.join(", ", columns) + ") VALUES (?, GeomFromText(?, ?)"
                        + TextUtils.join("", Collections.nCopies(columns.size(), ", ?")) + ")");
            }
            stmt.bind(1, now);
            stmt.bind(2, geometry.toText());
            stmt.bind(3, srid);
            // Value i goes to position i + 4, after the three fixed ones; a null value is bound as
            // SQL NULL.
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) == null) {
                    stmt.bind(i + 4);
                } else {
                    stmt.bind(i + 4, values.get(i));
                }
            }
            stmt.step();
            stmt.close();
            // Old meta rows of the guid are removed before the new ones go in, so an edit replaces
            // the point readings instead of adding a second set, all within the same transaction.
            db.removeSurveyMeta(table, guid);
            saveSurveyMeta(db, table, guid, coordinates);
            db.commitTransaction();
            return true;
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Cannot save the survey in " + table, e);
            try {
                db.rollbackTransaction();
            } catch (jsqlite.Exception rollback) {
                Log.w(TAG, "Cannot roll back", rollback);
            }
            return false;
        }
    }

    /**
     * Writes one row per point, with vector_idx the point's index in list order starting at 0. One
     * prepared statement is reused for all rows and closed at the end; errors go to the caller so
     * its transaction can roll back.
     */
    private static void saveSurveyMeta(AMLDatabase db, String table, String guid, ListOfSurveyCoordinatesWithMeta coordinates) throws jsqlite.Exception {
        Stmt stmt = db.prepare("INSERT INTO " + table + "_meta (guid, vector_idx, survey_method, height_amsl, height_geoid, x_project, y_project,"
                + " longitude, latitude, pdop, hrms, vrms, fixed_sats, gps_status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        try {
            for (int i = 0; i < coordinates.size(); i++) {
                SurveyCoordinateWithMeta point = coordinates.get(i);
                stmt.bind(1, guid);
                stmt.bind(2, i);
                stmt.bind(3, TextUtils.join(",", point.getSurveyMethods()));
                bind(stmt, 4, point.getHeightAboveSeaLevel());
                bind(stmt, 5, point.getHeightOfGeoid());
                stmt.bind(6, point.getxProject());
                stmt.bind(7, point.getyProject());
                stmt.bind(8, point.getLongitude());
                stmt.bind(9, point.getLatitude());
                bind(stmt, 10, point.getPdop());
                bind(stmt, 11, point.getHrms());
                bind(stmt, 12, point.getVrms());
                bind(stmt, 13, point.getFixedSats());
                // The GPS status is stored as its fix quality; a point without a status gets NULL.
                bind(stmt, 14, point.getGpsStatus() == null ? null : point.getGpsStatus().fixQuality);
                stmt.step();
                // reset lets the same statement run again; all fourteen positions are bound anew
                // for each point.
                stmt.reset();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Binds null as SQL NULL, an Integer as an int and any other Number as a double, so a Long of
     * 5 is stored as 5.0.
     */
    private static void bind(Stmt stmt, int position, Number value) throws jsqlite.Exception {
        if (value == null) {
            stmt.bind(position);
        } else if (value instanceof Integer) {
            stmt.bind(position, value.intValue());
        } else {
            stmt.bind(position, value.doubleValue());
        }
    }

    /**
     * Shows the coordinates (the map's system) on the map: their extent, or the square around a
     * single point.
     */
    public static void zoomToGeometry(MapComponent mapComponent, List<Coordinate> coordinates) {
        Envelope envelope = new Envelope();
        for (Coordinate coordinate : coordinates) {
            envelope.expandToInclude(coordinate);
        }
        try {
            // Zero width and height mean every coordinate falls on one spot, which gets a square
            // of POINT_ZOOM_METRES around it; a line along one axis has only one zero side and
            // takes the extent path.
            if (envelope.getWidth() == 0 && envelope.getHeight() == 0) {
                mapComponent.zoomAround(new MapPoint(envelope.getMinX(), envelope.getMinY()), POINT_ZOOM_METRES);
            } else {
                mapComponent.zoomToExtent(new MapExtent(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY()));
            }
        } catch (InvalidExtentException e) {
            Log.w(TAG, "Cannot show the surveyed place", e);
        }
    }
}
