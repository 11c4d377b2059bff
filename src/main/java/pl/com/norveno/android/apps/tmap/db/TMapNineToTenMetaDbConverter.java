/*
 * Upgrades a meta database older than version 10. It compacts the file and, when no private map is
 * found under the preview map name, adds a private preview map row and one layer row linked to it.
 * All of this runs outside the transaction that is open on entry.
 */
package pl.com.norveno.android.apps.tmap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.utils.PrivateMapHelper;

public class TMapNineToTenMetaDbConverter extends MetaDbConverter {
    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File helperDbFile, Context context) throws SQLException {
        // SQLite refuses VACUUM inside a transaction, so the open one is committed and closed
        // first.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.execSQL("VACUUM");

        if (PrivateMapHelper.getPrivateMapWithName(helper, context.getString(R.string.tcloud_osm_preview_map_name)) == null)
        {
            ContentValues cv = new ContentValues();
            cv.put("name", "tcloudOSMpreview");
            cv.put("crs", "3857");
            cv.put("alterable", "0");
            cv.put("order_key", "-1");
            cv.put("private", "1");
            // The row id returned here becomes the map_id of the layer row inserted below.
            long map_id = db.insert("map", null, cv);
            cv = new ContentValues();
            cv.put("map_id", map_id);
            cv.put("layer_id", 95);
            cv.put("alterable", 0);
            cv.put("name", "tCloud OSM preview");
            cv.put("visible", 1);
            cv.put("opacity", 100);
            cv.put("order_key", -1);

            db.insert("map_layer", null, cv);
        }

        // Reopens a transaction so the caller again finds one open, as it was on entry.
        db.beginTransaction();
    }

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Any old version below 10 matches, whatever the new version: 9 does, 10 does not.
        return oldVersion < 10;
    }
}
