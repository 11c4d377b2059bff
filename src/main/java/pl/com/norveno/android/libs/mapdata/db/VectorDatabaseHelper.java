package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;
import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The project's vector (SpatiaLite) database: built from the pool's seed scripts, then brought to
 * DATABASE_VERSION by the data converters, each in one transaction that also records the version
 * reached, so a failing step leaves the version as it was.
 */
public final class VectorDatabaseHelper {
    public static final int DATABASE_VERSION = 11;
    private static final String TAG = VectorDatabaseHelper.class.getSimpleName();

    private VectorDatabaseHelper() {
    }

    /**
     * Runs the statement once with the values (texts and whole numbers) bound to its parameters.
     */
    public static void execute(Database db, String sql, Object... values) throws jsqlite.Exception {
        Stmt stmt = db.prepare(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof Integer) {
                    stmt.bind(i + 1, (Integer) values[i]);
                } else {
                    stmt.bind(i + 1, (String) values[i]);
                }
            }
            stmt.step();
        } finally {
            stmt.close();
        }
    }

    /**
     * The map's cache of the vector database is closed, so that it opens again where the
     * database now lies.
     */
    public static void onVectorDbWasMoved(Context context) {
        VectorDatabaseCache.closeDbInstance();
    }

    /**
     * Builds the current project's vector database when it has none, and upgrades an older one.
     */
    public static void createFromAssets(Context context) {
        File file = new File(AppProperties.getInstance().getVectorDbPath());
        Database db = new Database();
        try {
            boolean isNew = !file.exists();
            db.open(file.getPath(), jsqlite.Constants.SQLITE_OPEN_READWRITE | jsqlite.Constants.SQLITE_OPEN_CREATE);
            if (isNew) {
                for (String seed : DbConverterPoolHelper.getInstance().getDbSeedFiles()) {
                    db.exec(readAsset(context, seed), null);
                }
            }
            upgrade(context, db);
        } catch (jsqlite.Exception | IOException e) {
            Log.e(TAG, "Cannot prepare the vector database " + file, e);
        } finally {
            closeQuietly(db);
        }
    }

    static void upgrade(Context context, Database db) throws jsqlite.Exception, IOException {
        int version = getVersion(db);
        if (version >= DATABASE_VERSION) {
            return;
        }
        for (DataDbConverter converter : DbConverterPoolHelper.getInstance().includedDataDbConverters()) {
            if (!converter.matches(version, DATABASE_VERSION)) {
                continue;
            }
            String script;
            try (InputStream in = converter.getConverterFileStream(context.getAssets())) {
                script = StreamHelper.readText(in);
            }
            db.exec("BEGIN", null);
            try {
                db.exec(script, null);
                converter.advancedConverter(db);
                db.exec("COMMIT", null);
            } catch (jsqlite.Exception e) {
                db.exec("ROLLBACK", null);
                throw e;
            }
        }
        db.exec("PRAGMA user_version = " + DATABASE_VERSION, null);
    }

    public static int getVersion(Database db) throws jsqlite.Exception {
        Stmt stmt = db.prepare("PRAGMA user_version");
        try {
            return stmt.step() ? stmt.column_int(0) : 0;
        } finally {
            stmt.close();
        }
    }

    /**
     * Runs the asset script that empties the survey layers of a project made from a template.
     */
    public static void prepareAsNewProject(Context context, AMLDatabase db, String assetSqlPath) {
        try {
            db.exec(readAsset(context, assetSqlPath), null);
        } catch (jsqlite.Exception | IOException e) {
            Log.e(TAG, "Cannot run " + assetSqlPath, e);
        }
    }

    static String readAsset(Context context, String asset) throws IOException {
        try (InputStream in = context.getAssets().open(asset)) {
            return StreamHelper.readText(in);
        }
    }

    private static void closeQuietly(Database db) {
        try {
            db.close();
        } catch (jsqlite.Exception e) {
            Log.w(TAG, "Cannot close the vector database", e);
        }
    }
}
