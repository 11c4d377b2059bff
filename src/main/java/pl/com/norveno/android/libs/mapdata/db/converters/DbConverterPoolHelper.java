package pl.com.norveno.android.libs.mapdata.db.converters;

import java.util.List;

/**
 * Holds the app's pool of database converters and seed scripts.
 */
public final class DbConverterPoolHelper {
    private static DbConverterPool instance;

    private DbConverterPoolHelper() {
    }

    public static void initInstance(DbConverterPool pool) {
        instance = pool;
    }

    public static DbConverterPool getInstance() {
        return instance;
    }

    public abstract static class DbConverterPool {

        public abstract List<MetaDbConverter> includedMetaDbConverters();

        public abstract List<DataDbConverter> includedDataDbConverters();

        /**
         * Asset scripts that build a new data database.
         */
        public abstract String[] getDbSeedFiles();
    }
}
