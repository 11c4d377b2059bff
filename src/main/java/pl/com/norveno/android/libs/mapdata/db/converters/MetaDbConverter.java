package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * One step of the meta database upgrade. convert runs inside the upgrade's open transaction.
 */
public abstract class MetaDbConverter {

    public abstract boolean matches(int oldVersion, int newVersion);

    public abstract void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) throws SQLException;
}
