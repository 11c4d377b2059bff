package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Adds the survey layers' sync date. With fillSyncDates, layers that exist already are stamped
 * with the time of the upgrade, so their rows are not taken for new ones at the next sync.
 */
public class FifteenToSixteenMetaDbConverter extends MetaDbConverter {
    private final boolean fillSyncDates;

    public FifteenToSixteenMetaDbConverter(boolean fillSyncDates) {
        this.fillSyncDates = fillSyncDates;
    }

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        return oldVersion < 16;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) {
        db.execSQL("ALTER TABLE layer_vector ADD sync_date BIGINT");
        if (fillSyncDates) {
            db.execSQL("UPDATE layer_vector SET sync_date = ?", new Object[]{System.currentTimeMillis()});
        }
    }
}
