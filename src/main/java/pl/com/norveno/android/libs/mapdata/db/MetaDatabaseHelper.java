package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.osm.FontResourceImporter;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The project's meta database (maps, layers, styles) through ORMLite over Android's SQLite. A new
 * database is built from the schema script in the assets; an older one is upgraded by the meta
 * converters of the registered pool, in their order. A converter that fails aborts the upgrade and
 * leaves the version as it was.
 */
public class MetaDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final int DATABASE_VERSION = 19;
    private static final String SCHEMA_ASSET = "sql/metabase_schema.sql";

    private final Context context;
    private final File dbFile;

    public MetaDatabaseHelper(Context context) {
        this(context, AppProperties.getInstance().getMetaDbPath());
    }

    public MetaDatabaseHelper(Context context, String dbPath) {
        super(context, dbPath, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
        this.dbFile = new File(dbPath);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try (InputStream in = context.getAssets().open(SCHEMA_ASSET)) {
            for (String sql : SQLRawResourcesTextReader.splitStatements(StreamHelper.readText(in))) {
                db.execSQL(sql);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SCHEMA_ASSET, e);
        }
        SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
        insertDefaultStyle(db, reader, R.raw.metabase_eighteen_to_nineteen_1, R.raw.default_raster_style);
        insertDefaultStyle(db, reader, R.raw.metabase_eighteen_to_nineteen_2, R.raw.default_wms_style);
        // the symbols' fonts, which an upgraded project holds too
        try {
            new FontResourceImporter("forest").importAssetFont(context, "MapNum.ttf", this);
            new FontResourceImporter("osm").importAssetFont(context, "osm.ttf", this);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Cannot import the symbols' fonts", e);
        }
    }

    private static void insertDefaultStyle(SQLiteDatabase db, SQLRawResourcesTextReader reader, int insertScript, int style) {
        String sld = reader.readText(style).replace("{opacityValue}", "1.0");
        for (String sql : reader.readLines(insertScript)) {
            db.execSQL(sql, new String[]{sld});
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (MetaDbConverter converter : DbConverterPoolHelper.getInstance().includedMetaDbConverters()) {
                if (converter.matches(oldVersion, newVersion)) {
                    converter.convert(this, db, dbFile.getParentFile(), context);
                }
            }
            // the measurement layers' attributes, which a new project's schema holds as well
            TableUtils.createTableIfNotExists(connectionSource, LayerVectorAttribute.class);
        } catch (SQLException e) {
            throw new IllegalStateException("Meta database upgrade from " + oldVersion + " failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T, ID> Dao<T, ID> getDaoFor(Class<T> clazz) throws SQLException {
        return (Dao<T, ID>) getDao(clazz);
    }

    /**
     * The indexes of the raster database files that hold the project's rasters.
     */
    public static List<Integer> getAllDbIndexes(MetaDatabaseHelper helper) throws SQLException {
        List<Integer> indexes = new ArrayList<>();
        for (String[] row : helper.getDaoFor(LayerRaster.class).queryRaw("SELECT DISTINCT db_index FROM layer_raster")) {
            indexes.add(Integer.valueOf(row[0]));
        }
        return indexes;
    }

    public Context getContext() {
        return context;
    }

    public File getDbFile() {
        return dbFile;
    }

    /**
     * Builds the meta database of the current project when it has none.
     */
    public static void createFromAssets(Context context) {
        if (!new File(AppProperties.getInstance().getMetaDbPath()).exists()) {
            createFromAssetsAsNewProject(context);
        }
    }

    /**
     * Replaces the current project's meta database with a new one.
     */
    public static void createFromAssetsAsNewProject(Context context) {
        File file = new File(AppProperties.getInstance().getMetaDbPath());
        file.delete();
        new File(file.getPath() + "-journal").delete();
        MetaDatabaseHelper helper = new MetaDatabaseHelper(context, file.getPath());
        helper.getWritableDatabase();
        helper.close();
    }

}
