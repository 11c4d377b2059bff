/*
 * Reads a DXF file as pairs of lines, a group code and then its value, and turns each LINE,
 * LWPOLYLINE and POLYLINE entity with at least two points into a WKT line string tagged with its
 * DXF layer. It then creates a new table with a MULTILINESTRING geometry column in the given EPSG
 * and inserts every line inside one transaction. Finally it registers the table through
 * ImporterServiceHelper and tells the delegate whether the import worked. tableExists lets a
 * caller check the chosen table name first, because CREATE TABLE fails on a name already taken.
 */
package pl.com.norveno.android.services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Imports the lines of a DXF drawing (LINE, LWPOLYLINE and POLYLINE entities) into a new line
 * table of the vector database, each with the name of its DXF layer, and adds it to the map.
 */
public class DxfImporter {
    private static final String TAG = DxfImporter.class.getSimpleName();

    /**
     * A failure to open or read the database is logged and returns false, the same as a missing
     * table.
     */
    public boolean tableExists(String table) {
        VectorDatabase db = new VectorDatabase();
        try {
            try {
                db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
                return db.table_exists(table);
            } finally {
                db.close();
            }
        } catch (jsqlite.Exception | SQLException e) {
            Log.e(TAG, "Cannot read the vector database", e);
            return false;
        }
    }

    /**
     * The table name goes into the SQL text as given, so it must be a valid identifier not yet in
     * use. epsg is bound both to the geometry column and to every inserted geometry.
     */
    public void importDxf(ImporterDelegate delegate, String layerName, String table, File dxfFile, int epsg) {
        List<String[]> lines;
        try {
            lines = readLines(dxfFile);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + dxfFile, e);
            delegate.onImportFinished(false);
            return;
        }
        // With no usable line the import fails before the database is opened, so no empty table is
        // left behind.
        if (lines.isEmpty()) {
            delegate.onImportFinished(false);
            return;
        }
        VectorDatabase db = new VectorDatabase();
        try {
            try {
                db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
                // Creating the table, adding the geometry column and index, and inserting the rows
                // share this transaction, so a failure in any of them rolls them back together.
                db.beginTransaction();
                db.exec("CREATE TABLE " + table + " (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, layer TEXT)", null);
                // AddGeometryColumn and CreateSpatialIndex are SpatiaLite functions, reached
                // through a SELECT with bound arguments.
                VectorDatabaseHelper.execute(db, "SELECT AddGeometryColumn(?, 'Geometry', ?, 'MULTILINESTRING', 'XY')", table, epsg);
                VectorDatabaseHelper.execute(db, "SELECT CreateSpatialIndex(?, 'Geometry')", table);
                // CastToMulti wraps each LINESTRING so it fits the MULTILINESTRING column. One
                // prepared statement serves every row.
                Stmt insert = db.prepare("INSERT INTO " + table + " (layer, Geometry) VALUES (?, CastToMulti(GeomFromText(?, ?)))");
                try {
                    for (String[] line : lines) {
                        insert.bind(1, line[0]);
                        insert.bind(2, line[1]);
                        insert.bind(3, epsg);
                        insert.step();
                        // Reset clears the step state so the next row's binds can run.
                        insert.reset();
                    }
                } finally {
                    insert.close();
                }
                // The layer is registered as not editable and not read-only, with no structure or
                // style file, and the XML definition is ignored.
                ImporterServiceHelper.createVectorMetabaseEntries(db, table, layerName, false, false, epsg,
                        delegate.getHelper(), null, null, true);
                db.commitTransaction();
                delegate.onImportFinished(true);
            } catch (jsqlite.Exception | SQLException e) {
                Log.e(TAG, "Cannot import " + dxfFile, e);
                // Undoes the table and the rows inserted so far before failure is reported.
                db.rollbackTransaction();
                delegate.onImportFinished(false);
            } finally {
                db.close();
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Cannot close the vector database", e);
        }
    }

    /**
     * The drawing's lines as pairs of their DXF layer and their WKT.
     */
    private static List<String[]> readLines(File dxfFile) throws IOException {
        // Collects [layer, WKT] pairs. The layer can be null when the entity has no code 8.
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dxfFile), StandardCharsets.UTF_8))) {
            String entity = null;
            String record = null;
            String layer = null;
            boolean closed = false;
            List<String> points = new ArrayList<>();
            String x = null;
            // Two lines are read per step, code then value. A trailing code with no value ends the
            // loop.
            for (String code = reader.readLine(), value = reader.readLine(); code != null && value != null;
                 code = reader.readLine(), value = reader.readLine()) {
                code = code.trim();
                value = value.trim();
                // Code 0 starts a new record. A VERTEX inside a POLYLINE keeps adding to the same
                // entity, while any other record closes the previous entity.
                if (code.equals("0")) {
                    if (!("POLYLINE".equals(entity) && value.equals("VERTEX"))) {
                        // Only a finished entity of one of the three types with two or more points
                        // becomes a line. The last entity is written only when a later code 0,
                        // such as ENDSEC, arrives.
                        if (("LINE".equals(entity) || "LWPOLYLINE".equals(entity) || "POLYLINE".equals(entity)) && points.size() > 1) {
                            if (closed) {
                                // A closed entity repeats its first point. For example, points
                                // (0,0), (1,0), (1,1) with flag 70=1 become LINESTRING(0.0 0.0,
                                // 1.0 0.0, 1.0 1.0, 0.0 0.0).
                                points.add(points.get(0));
                            }
                            lines.add(new String[]{layer, "LINESTRING(" + String.join(", ", points) + ")"});
                        }
                        entity = value;
                        layer = null;
                        closed = false;
                        points.clear();
                    }
                    // record follows every code 0 value, VERTEX included, so the layer and flags
                    // below are taken only from the entity's own record and never from its
                    // vertices.
                    record = value;
                } else if (code.equals("8") && value.length() > 0 && record.equals(entity)) {
                    layer = value;
                } else if (code.equals("70") && record.equals(entity)) {
                    // Bit 1 of the flags marks a closed polyline. For example, 129 & 1 = 1 gives
                    // closed.
                    closed = (Integer.parseInt(value) & 1) != 0;
                } else if (code.equals("10") || code.equals("11")) {
                    // Codes 10 and 11 give X. A LINE gives its start in 10/20 and its end in
                    // 11/21, which makes two points.
                    x = value;
                } else if ((code.equals("20") || code.equals("21")) && x != null && !record.equals("POLYLINE")) {
                    // Each coordinate goes through Double.parseDouble, so "5" becomes "5.0" in the
                    // WKT. A value that is not a number throws NumberFormatException out of
                    // readLines.
                    points.add(Double.parseDouble(x) + " " + Double.parseDouble(value));
                    x = null;
                }
            }
        }
        return lines;
    }
}
