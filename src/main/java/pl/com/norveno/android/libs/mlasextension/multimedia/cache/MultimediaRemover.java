/*
 * Deletes the multimedia files named by the objects of a survey table, either every object's or
 * the one object with a given guid. Both public entry points reach remove, and null stands for all
 * objects. remove walks every layer record of the table and each of its multimedia attributes,
 * reading the names from that column. It deletes the files in MultimediaStorage's folder, so
 * MultimediaStorage.registerInstance must have run first, because getInstance returns null until
 * then. The names come from the table rows, so a call must come before those rows are deleted.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Deletes the multimedia files that a survey layer's objects (or one of them) name in their
 * multimedia attributes.
 */
public final class MultimediaRemover {
    /**
     * Log tag used when reading a column fails.
     */
    private static final String TAG = MultimediaRemover.class.getSimpleName();

    private MultimediaRemover() {
    }

    public static void removeAllMultimedia(AMLDatabase db, MetaDatabaseHelper helper, String table) throws SQLException {
        remove(db, helper, table, null);
    }

    /**
     * Deletes the multimedia of the one survey object with this guid.
     */
    public static void removeMultimediaByObject(AMLDatabase db, MetaDatabaseHelper helper, String table, String guid) throws SQLException {
        remove(db, helper, table, guid);
    }

    /**
     * A missing file is not an error, because the result of delete is ignored and the loop goes
     * on.
     */
    private static void remove(AMLDatabase db, MetaDatabaseHelper helper, String table, String guid) throws SQLException {
        for (LayerVector layer : helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", table)) {
            for (LayerVectorAttribute attribute : layer.getAttributes()) {
                if (LayerVectorAttributeType.isMultimediaAttribute(attribute.getTypeEnum())) {
                    for (String fileName : readFileNames(db, table, attribute.getColumnName(), guid)) {
                        new File(MultimediaStorage.getInstance().getMultimediaDir(), fileName).delete();
                    }
                }
            }
        }
    }

    /**
     * With guid null every non-NULL cell is read; otherwise only the row with that guid is read,
     * through a bound parameter. The cell "a.jpg; ;b.jpg" yields a.jpg and b.jpg, since pieces are
     * trimmed and blanks are dropped. A jsqlite failure is logged and rethrown as SQLException.
     */
    private static List<String> readFileNames(AMLDatabase db, String table, String column, String guid) throws SQLException {
        List<String> names = new ArrayList<>();
        try {
            // Skipping NULL cells keeps column_string from handing a null to the splitter.
            Stmt stmt = db.prepare("SELECT " + column + " FROM " + table + " WHERE " + column + " IS NOT NULL"
                    + (guid == null ? "" : " AND guid = ?"));
            if (guid != null) {
                stmt.bind(1, guid);
            }
            try {
                while (stmt.step()) {
                    for (String name : StringUtils.splitStringByChar(stmt.column_string(0), ';')) {
                        if (!name.trim().isEmpty()) {
                            names.add(name.trim());
                        }
                    }
                }
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Cannot read " + table + "." + column, e);
            throw new SQLException(e);
        }
        return names;
    }
}
