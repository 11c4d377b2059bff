/*
 * Upgrades a meta database older than version 14. It first adds two text columns to the WMS server
 * table. It then runs one of three SQL scripts from raw resources, chosen by two private queries:
 * one looks up a fixed server name, the other checks whether the bounding box table is empty. The
 * transaction open on entry is committed first, and a new one is opened before returning.
 */
package pl.com.norveno.android.apps.tmap.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;

public class TMapTwelveToFourteenMetaDbConverter extends MetaDbConverter {
    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File helperDbFile, Context context) throws SQLException {
        db.setTransactionSuccessful();
        db.endTransaction();

        SQLRawResourcesTextReader t = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");

        // SQLite rejects adding a column that already exists, so these two statements can run only
        // once per database.
        db.execSQL("ALTER TABLE wms_servers ADD rdlp VARCHAR;");
        db.execSQL("ALTER TABLE wms_servers ADD nadl VARCHAR;");
        List<String> queries = null;

        // Name absent with an empty box table gives script 1; name absent with boxes gives script
        // 3; name present gives script 2.
        if(!hasWmsServers(db, "Us\u0142uga przegl\u0105dania (WMS) cieniowania NMT w siatce 1m x 1m")) {
            if(checkDbState(db)) {
                queries = t.readLines(R.raw.metabase_twelve_to_fourteen_1);
            }
            else {
                queries = t.readLines(R.raw.metabase_twelve_to_fourteen_3);
            }
        }
        else {
            queries = t.readLines(R.raw.metabase_twelve_to_fourteen_2);
        }

        // Each entry read from the resource is run as one statement.
        for(String query : queries) {
            db.execSQL(query);
        }
        db.beginTransaction();
    }

    private boolean hasWmsServers(SQLiteDatabase db, String name) {
        Cursor mCursor = null;
        try {
            mCursor = db.rawQuery("SELECT * FROM wms_servers WHERE name=?", new String[]{name});
            // Answers true as soon as one row has the name; the finally block still closes the
            // cursor on that early return.
            if (mCursor.moveToFirst()) {
                return true;
            }
        }
        finally {
            if(mCursor != null) {
                mCursor.close();
            }
        }

        return false;
    }

    private boolean checkDbState(SQLiteDatabase db) {
        Cursor mCursor = null;
        try {
            mCursor = db.rawQuery("SELECT COUNT(*) FROM wms_server_layer_bounding_box", null);
            if (mCursor.moveToFirst()) {
                // Only a count of exactly zero answers true; a single row in the table answers
                // false.
                if(mCursor.getInt(0) == 0) {
                    return true;
                }
            }
        }
        finally {
            if(mCursor != null) {
                mCursor.close();
            }
        }

        return false;
    }

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        return oldVersion < 14;
    }
}
