/*
 * shift reads the chosen datum, asks steps for the chain of transforms to the project's datum and
 * runs the position through it. steps caches that chain under a key made of both codes and
 * rebuilds it through findSteps only when either code changes. findSteps loads every transf_params
 * row as a Link, whose two proj4j systems do the conversion, and searches for a path of one or two
 * links.
 */
package pl.com.norveno.android.libs.mlasextension.datum;

import android.util.Log;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.gps.DatumShiftDelegate;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Shifts GPS positions from the datum chosen in the GPS settings ("gpsDatumEpsg") to the datum of
 * the project's reference system, with the seven-parameter transformations (transf_params) and
 * the ellipsoids (datums) of the vector database, directly or through one datum between them.
 */
public class DatumShifter implements DatumShiftDelegate {
    private static final String TAG = DatumShifter.class.getSimpleName();
    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();

    /**
     * stepsKey and steps are read and written only inside the synchronized steps method, so
     * concurrent shift calls always see a matching pair.
     */
    private String stepsKey;
    private List<CoordinateTransform> steps = Collections.emptyList();

    @Override
    public GpsPacketData shift(GpsPacketData position) {
        int datum = GpsProperties.getInstance().getIntPreference("gpsDatumEpsg", 0);
        // A preference of zero or below means no datum was chosen, and a packet without a position
        // has nothing to shift; both are returned as they came.
        if (datum <= 0 || !position.hasPosition()) {
            return position;
        }
        // A NaN altitude is shifted as height 0. Only longitude and latitude are taken from the
        // result, and the packet keeps its own altitude.
        ProjCoordinate point = new ProjCoordinate(position.longitude, position.latitude,
                Double.isNaN(position.altitude) ? 0 : position.altitude);
        for (CoordinateTransform step : steps(datum, AppProperties.getInstance().getProjectEpsg())) {
            point = step.transform(point, new ProjCoordinate());
        }
        return new GpsPacketData(point.y, point.x, position.altitude, position.fixQuality, position.satellites, position.hdop,
                position.pdop, position.hrms, position.vrms, position.correctionAge, position.time);
    }

    private synchronized List<CoordinateTransform> steps(int datum, int projectEpsg) {
        // For example, datum 10 and project 20 give the key "10>20".
        String key = datum + ">" + projectEpsg;
        if (!key.equals(stepsKey)) {
            stepsKey = key;
            try {
                steps = findSteps(datum, DatumHelper.getDatumEpsgForCrs(projectEpsg, AMLDatabase.getInstance()));
            } catch (DatumHelper.NoDatumForCrsException | jsqlite.Exception e) {
                Log.w(TAG, "GPS positions are not shifted: " + e.getMessage());
                steps = Collections.emptyList();
            }
        }
        return steps;
    }

    /**
     * The transformations from one datum to the other: none for the same datum, or when no
     * transformation links them.
     */
    private static List<CoordinateTransform> findSteps(int from, int to) throws jsqlite.Exception {
        if (from == to) {
            return Collections.emptyList();
        }
        List<Link> links = new ArrayList<>();
        // The inner joins drop any row whose datum has no datums entry. Columns 2 to 8 are dx, dy,
        // dz, rx, ry, rz and ds in that order, and 9 and 10 are the two ellipsoids.
        Stmt stmt = AMLDatabase.getInstance().prepare("SELECT t.from_epsg, t.to_epsg, t.dx, t.dy, t.dz, t.rx, t.ry, t.rz, t.ds,"
                + " f.ellps, o.ellps FROM transf_params t JOIN datums f ON f.epsg = t.from_epsg JOIN datums o ON o.epsg = t.to_epsg");
        try {
            while (stmt.step()) {
                double[] parameters = new double[7];
                for (int i = 0; i < parameters.length; i++) {
                    parameters[i] = stmt.column_double(2 + i);
                }
                links.add(new Link(stmt.column_int(0), stmt.column_int(1), parameters, stmt.column_string(9), stmt.column_string(10)));
            }
        } finally {
            stmt.close();
        }
        for (Link link : links) {
            // A direct link may be used in either direction, since otherEnd matches both ends.
            if (Integer.valueOf(to).equals(link.otherEnd(from))) {
                return Collections.singletonList(link.step(from));
            }
        }
        // Otherwise two different links meet at one middle datum. With rows 10→30 and 20→30 and a
        // shift from 10 to 20, the first link reaches 30 and the second is run backward from 30 to
        // 20. The first pair in row order wins, and longer paths give an empty chain.
        for (Link first : links) {
            Integer between = first.otherEnd(from);
            for (Link second : links) {
                if (between != null && second != first && Integer.valueOf(to).equals(second.otherEnd(between))) {
                    return Arrays.asList(first.step(from), second.step(between));
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * A row of transf_params: its parameters take positions of the first datum to the second.
     */
    private static class Link {
        final int from;
        final int to;
        final CoordinateReferenceSystem fromSystem;
        final CoordinateReferenceSystem toSystem;

        Link(int from, int to, double[] parameters, String fromEllipsoid, String toEllipsoid) {
            this.from = from;
            this.to = to;
            // Joins the seven parameters with commas, as in 1.0,2.0,3.0,0.0,0.0,0.0,0.0.
            StringBuilder towgs84 = new StringBuilder();
            for (double parameter : parameters) {
                towgs84.append(towgs84.length() == 0 ? "" : ",").append(parameter);
            }
            fromSystem = CRS_FACTORY.createFromParameters(null, "+proj=longlat +ellps=" + fromEllipsoid + " +towgs84=" + towgs84);
            // The target's towgs84 is all zeros, so a transform from fromSystem to toSystem
            // applies this row's seven parameters alone; step uses the reverse transform to go the
            // other way.
            toSystem = CRS_FACTORY.createFromParameters(null, "+proj=longlat +ellps=" + toEllipsoid + " +towgs84=0,0,0,0,0,0,0");
        }

        Integer otherEnd(int datum) {
            return datum == from ? Integer.valueOf(to) : datum == to ? Integer.valueOf(from) : null;
        }

        CoordinateTransform step(int start) {
            return start == from ? TRANSFORM_FACTORY.createTransform(fromSystem, toSystem)
                    : TRANSFORM_FACTORY.createTransform(toSystem, fromSystem);
        }
    }
}
