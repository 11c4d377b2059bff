/*
 * Looks up a reference system's datum code in the vector database and turns every failure into
 * NoDatumForCrsException, so callers handle a single case.
 */
package pl.com.norveno.android.libs.mlasextension.datum;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;

public final class DatumHelper {

    private DatumHelper() {
    }

    public static class NoDatumForCrsException extends Exception {
        public NoDatumForCrsException(int crsEpsg) {
            super("No datum for EPSG:" + crsEpsg);
        }
    }

    /**
     * The datum of a reference system, from the crs_datums table of the vector database.
     */
    public static int getDatumEpsgForCrs(int crsEpsg, AMLDatabase db) throws NoDatumForCrsException {
        // With no database there is no lookup, and the same exception as for a missing row is
        // thrown.
        if (db == null) {
            throw new NoDatumForCrsException(crsEpsg);
        }
        try {
            Stmt stmt = db.prepare("SELECT datum_epsg FROM crs_datums WHERE crs_epsg = ?");
            try {
                stmt.bind(1, crsEpsg);
                // Only the first matching row is used; with none, control falls through to the
                // throw below.
                if (stmt.step()) {
                    return stmt.column_int(0);
                }
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            // reported as no datum below
        }
        throw new NoDatumForCrsException(crsEpsg);
    }
}
