package pl.com.norveno.android.libs.mapdata.db.cache;

import android.util.Log;

import jsqlite.Database;

/**
 * The open cache database of the current project's map drawing, closed when the project changes.
 */
public final class ARSDatabaseCache {
    private static Database instance;

    private ARSDatabaseCache() {
    }

    public static synchronized void closeDbInstance() {
        if (instance != null) {
            try {
                instance.close();
            } catch (jsqlite.Exception e) {
                Log.w("ARSDatabaseCache", "Cannot close the cache", e);
            }
            instance = null;
        }
    }
}
