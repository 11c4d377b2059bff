/*
 * Runs as an IntentService that imports raster files, folders of rasters, shapefiles, folders of
 * shapefiles and DXF files into local jsqlite databases, and records layer metadata through an
 * ORMLite helper. onHandleIntent reads the layer type extra and hands the intent to one import
 * method. The raster and vector paths validate their extras, write the spatial table, then create
 * metabase rows such as LayerRaster, Style and MapLayer entries. DXF import is handed to
 * DxfImporter with this service as its delegate. Results go back only as local broadcasts whose
 * actions and extra keys are the public constants declared here. The metabase helper is opened
 * lazily by getHelper and released at the end of onHandleIntent and again in onDestroy.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import jsqlite.CompressionException;
import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.InvalidShapeExceptionMultigeometry;
import jsqlite.RasterDatabase;
import jsqlite.TileImageType;
import jsqlite.TypeException;
import jsqlite.VectorDatabase;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.dataimport.ShpFileFilter;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.RasterQueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Acts as the ImporterDelegate handed to DxfImporter, exposing getHelper, getContext and the
 * overridden broadcast callbacks.
 */
public class VectorAndRasterImporterService extends IntentService implements ImporterDelegate {

    private static final String TAG = VectorAndRasterImporterService.class.getSimpleName();

    // Constants - broadcasted from importer
    public static final String IMPORT_FINISHED = "importFinished";

    /**
     * Action for the per-file progress broadcasts of a vector group import; the text travels in
     * IMPORT_PROGRESS_KEY.
     */
    public static final String IMPORT_PROGRESS = "importProgressTag";

    public static final String IMPORT_PROGRESS_KEY = "importProgress";

    /**
     * Action sent when the target table already exists; TABLE_NAME_KEY carries the layer name for
     * raster and DXF imports, but the normalized table name for a single vector import.
     */
    public static final String TABLE_EXISTS = "tableAlreadyExists";

    public static final String TABLE_NAME_KEY = "tableName";

    /**
     * Action sent by a raster group import when a table derived from one of its file names is
     * found in any raster database; TABLE_NAME_KEY holds the file name without extension.
     */
    public static final String TABLE_NAME_EXISTS = "tableWithThisNameAlreadyExists";

    /**
     * Used both as the broadcast action and as the int extra holding the number of .tif files
     * found.
     */
    public static final String TOO_MANY_RASTERS_IN_DIRECTORY = "tooManyRastersInDirectory";

    public static final String IMPORT_SUCCESSFUL_KEY = "importSuccessful";

    public static final String IMPORT_ERROR_MESSAGE_KEY = "importErrorMessage";

    public static final String FILENAME_KEY = "fileName";

    /**
     * Read with a default of -1, which the raster, DXF and single vector paths treat as missing.
     */
    public static final String EPSG_KEY = "epsg";

    /**
     * Selects the import path in onHandleIntent; a missing value throws, while an unknown one is
     * only logged.
     */
    public static final String IMPORT_LAYER_TYPE_KEY = "importLayerType";

    public static final String LAYER_TYPE_RASTER = "raster";

    public static final String LAYER_TYPE_GROUP_OF_RASTERS = "rasterGroup";

    public static final String LAYER_TYPE_VECTOR = "vector";

    public static final String LAYER_TYPE_GROUP_OF_VECTOR = "vectorGroup";

    public static final String LAYER_TYPE_DXF = "dxfVector";

    public static final String LAYER_NAME_KEY = "layerName";

    /**
     * Int extra read only by the vector group path, default 1, and passed on to
     * createVectorMetabaseEntries.
     */
    public static final String LAYER_ALTERABLE_KEY = "layerAlterable";

    /**
     * When true, shapefiles go through SurveyImporter; a vector group import requires it, while
     * the single vector path otherwise imports the shapefile directly.
     */
    public static final String LAYER_EDITABLE_KEY = "layerEditable";

    public static final String STYLE_ID_KEY = "styleId";

    public static final String ENCODING_KEY = "encoding";

    /**
     * Private, unlike the other extra keys; both vector paths read it with a default of false and
     * pass it to createVectorMetabaseEntries.
     */
    private static final String IGNORE_XML_DEFINITION = "ignoreXmlDefinition";

    /**
     * Vector group only: a shapefile whose normalized name already exists as a table is skipped
     * instead of being imported under an adjusted name.
     */
    public static final String IGNORE_EXISTING_LAYERS = "ignoreExistingLayers";

    public static final String IS_SURVEY_READ_ONLY = "isSurveyReadOnly";

    /**
     * A folder with more .tif files than this, for example 21, is rejected before any database is
     * opened.
     */
    public static final int RASTER_IMPORT_SIMULTANEOUS_QUANTITY_LIMIT = 20;

    /**
     * Sidecar files share the shapefile's base name: for parcels.shp they are parcels.sld and
     * parcels.xml in the same folder.
     */
    private static final String SLD_EXTENTION = ".sld";
    private static final String STRUCTURE_EXTENTION = ".xml";

    /**
     * Used with String.matches, so it must cover the whole name; it holds for any name whose first
     * character is a digit.
     */
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

    /**
     * Opened lazily by getHelper and reset to null by cleanup, so it is non-null only between the
     * first metabase access and the end of the current intent.
     */
    private MetaDatabaseHelper metaDatabaseHelper;

    /**
     * IntentService uses this name for its worker thread.
     */
    public VectorAndRasterImporterService() {
        super(TAG);
    }

    @Override
    public MetaDatabaseHelper getHelper() {
        // Only the first call per intent takes a helper from OpenHelperManager, so the single
        // releaseHelper in cleanup balances it.
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper =
                    OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    @Override
    public Context getContext() {
        return this;
    }

    private void cleanup() {
        // The null check keeps releaseHelper from running without a matching getHelper, and
        // resetting the field lets the next intent acquire a new helper.
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Covers the case where onHandleIntent did not reach its own cleanup, such as when it
        // threw.
        cleanup();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, so the import
        // methods may block on disk and database work.
        String importLayerType = intent.getStringExtra(IMPORT_LAYER_TYPE_KEY);
        if(importLayerType != null) {
            if(LAYER_TYPE_RASTER.equals(importLayerType)) {
                importRaster(intent);
            } else if(LAYER_TYPE_GROUP_OF_RASTERS.equals(importLayerType)) {
                importGroupOfRasters(intent);
            } else if(LAYER_TYPE_VECTOR.equals(importLayerType)) {
                importVectorWrapper(intent);
            } else if(LAYER_TYPE_GROUP_OF_VECTOR.equals(importLayerType)) {
                importGroupOfVectors(intent);
            } else if(LAYER_TYPE_DXF.equals(importLayerType)) {
                importDxf(intent);
            } else {
                Log.w(TAG, "Unsupported import layer type: " + importLayerType);
            }
        } else {
            // An intent without a layer type fails with an exception instead of sending any result
            // broadcast.
            throw new IllegalStateException("Invalid work intent!");
        }

        // Releases the metabase helper after each intent that finishes normally; getHelper reopens
        // it for the next one.
        cleanup();
    }

    /**
     * Checks the normalized table name, then leaves the whole load to DxfImporter, passing this
     * service so it can use the delegate callbacks.
     */
    private void importDxf(Intent intent){
        String layerName = intent.getStringExtra(LAYER_NAME_KEY);
        String tableName = intent.getStringExtra(TABLE_NAME_KEY);
        File dxfFile = new File(intent.getStringExtra(FILENAME_KEY));
        int epsg = intent.getIntExtra(EPSG_KEY, -1);

        if (-1 == epsg || layerName == null) {
            throw new IllegalArgumentException("Insufficient data to import DXF");
        }

        String normalizedTableName = normalizeTableName(tableName);
        DxfImporter importer = new DxfImporter();
        // A clash is reported with the layer name, not the table name, through the TABLE_EXISTS
        // broadcast.
        if (importer.tableExists(normalizedTableName)) {
            onTableExists(layerName);
        } else {
            importer.importDxf(this, layerName, normalizedTableName, dxfFile, epsg);
        }
    }

    /**
     * Loads one raster file into a raster database file chosen by index, then records it in the
     * metabase as a LayerRaster, its Layer and a MapLayer of the current map.
     */
    private void importRaster(Intent intent) {
        String tableName = intent.getStringExtra(TABLE_NAME_KEY);
        String layerName = intent.getStringExtra(LAYER_NAME_KEY);
        File rasterFile = new File(intent.getStringExtra(FILENAME_KEY));
        int epsg = intent.getIntExtra(EPSG_KEY, -1);
        int dbIndex;
        if (-1 == epsg || tableName == null || layerName == null) {
            throw new IllegalArgumentException("Insufficient data to import raster");
        }

        RasterDatabase db = new RasterDatabase();

        try {
            // Raster tables are spread over numbered database files; when isFileTooBig reports the
            // current file, getNextDbIndex supplies a new index and openOrCreate opens that file.
            dbIndex = RasterQueryHelper.getCurrentDbIndex(getHelper());
            File rasterFileInModule = new File(AppProperties.getInstance().getRasterDbPath(dbIndex));
            if (RasterDatabase.isFileTooBig(rasterFileInModule)) {
                dbIndex = RasterQueryHelper.getNextDbIndex(getHelper());
                rasterFileInModule = new File(AppProperties.getInstance().getRasterDbPath(dbIndex));
            }

            db.openOrCreate(rasterFileInModule.getAbsolutePath(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
            // An existing table is reported and nothing is loaded; the finally still closes the
            // database.
            if (db.table_exists(tableName)) {
                onTableExists(layerName);
                return;
            } else {
                try {
                    // PNG is passed as the tile image type for every raster, together with the
                    // EPSG code from the intent.
                    db.load_file(rasterFile.getAbsolutePath(), tableName, TileImageType.PNG, epsg);
                } catch (CompressionException e) {
                    Log.e(TAG, e.getMessage());
                    onUnsupportedCompression();
                    return;
                } catch(TypeException e) {
                    Log.e(TAG, e.getMessage());
                    onInvalidFormat();
                    return;
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, e.getMessage());
                    onImportFinished(false);
                    return;
                }
            }

            // if the import was successfull, create layers in metabase
            LayerRaster raster = new LayerRaster();
            // The stored dbIndex is the one actually written to, which records which numbered file
            // holds this table even after the current index moves on.
            raster.setCrs(epsg);
            raster.setDataTableName(tableName);
            raster.setDbIndex(dbIndex);

            // The extent is read back from the loaded table and stored in serialized MapExtent
            // form.
            RasterDatabase.LayerExtent layerExtent = db.getRasterExtent(tableName);
            String extent = layerExtentToString(layerExtent);
            raster.setDataExtent(extent);
            getHelper().getDaoFor(LayerRaster.class).create(raster);

            Layer layerRasterChild = raster.createCorespondingLayer(getHelper(), tableName);

            Map map = QueryHelper.getCurrentMap(getHelper());

            MapLayer mapLayer = new MapLayer();
            mapLayer.setMap(map);
            mapLayer.setName(layerName);
            // prepareFirstOrderKey runs for the current map and the raster layer type before the
            // new map layer is given order key 1.
            QueryHelper.prepareFirstOrderKey(getHelper(), map.getId(), Layer.LayerType.RASTER.toString());
            mapLayer.setOrderKey(1);
            // getDefaultRasterStyle inserts a fresh Style row on each call, so this layer gets its
            // own copy of the default style.
            mapLayer.setStyle(getDefaultRasterStyle());
            mapLayer.setLayer(layerRasterChild);

            getHelper().getDaoFor(MapLayer.class).create(mapLayer);
            // Success is broadcast only after the MapLayer row has been created.
            onImportFinished(true);
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error while imporing raster: " + e.getMessage());
            onImportFinished(false);
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
            onImportFinished(false);
        } finally {
            try {
                // Runs on every exit path, including the early returns above.
                db.close();
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Cannot close the database");
            }
        }
    }

    /**
     * Looks up the DefaultStyle named default_raster and copies its name and SLD XML into a new
     * Style row, returned already persisted; if several rows match, the first is used.
     */
    private Style getDefaultRasterStyle() throws SQLException {
        List<DefaultStyle> defaultStyles = getHelper().getDaoFor(DefaultStyle.class).queryForEq("name", "default_raster");
        if(defaultStyles == null || defaultStyles.isEmpty()) {
            // A missing default is thrown as an unchecked exception, which the raster import catch
            // blocks do not handle.
            throw new IllegalStateException("No default style for raster. MetaDatabase is probably outdated");
        } else {
            Style style = new Style();
            style.setName(defaultStyles.get(0).getName());
            style.setSldXml(defaultStyles.get(0).getSldXml());
            getHelper().getDaoFor(Style.class).create(style);
            return style;
        }

    }

    /**
     * Imports each .tif file directly inside the chosen folder as its own raster layer; all
     * derived table names are checked against every raster database before any file is loaded.
     */
    private void importGroupOfRasters(Intent intent) {
        File rasterSelected = new File(intent.getStringExtra(FILENAME_KEY));
        int epsg = intent.getIntExtra(EPSG_KEY, -1);
        int dbIndex;
        if (-1 == epsg) {
            throw new IllegalArgumentException("Insufficient data to import raster");
        }

        File[] rasterFiles = rasterSelected.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Only the extension is tested, case-insensitively, so MAP.TIF matches too;
                // subfolders are not searched.
                return filename.toLowerCase().endsWith(".tif");
            }
        });

        // With 21 files and a limit of 20, the count is broadcast and nothing is imported.
        if(rasterFiles.length > RASTER_IMPORT_SIMULTANEOUS_QUANTITY_LIMIT) {
            Log.e(TAG,"Too many files");
            onTooManyRasters(rasterFiles.length);
            return;
        }

        RasterDatabase db = new RasterDatabase();
        try {

            // Each known raster database is opened read-only and searched for every derived table
            // name, so a clash in any of them stops the group.
            List<Integer> dbIndexes = MetaDatabaseHelper.getAllDbIndexes(getHelper());
            for(Integer index : dbIndexes) {
                db.open(new File(AppProperties.getInstance().getRasterDbPath(index)).getAbsolutePath(), jsqlite.Constants.SQLITE_OPEN_READONLY);
                for(File rasterFile : rasterFiles) {
                    String rasterName = FileHelper.getFileWithoutExtension(rasterFile).getName();
                    // The table name is the normalized file name, while the map layer keeps the
                    // raw file name; for example, a name starting with a digit gets the r prefix
                    // only in the table.
                    String tableName = normalizeRasterTableName(rasterName);
                    if(db.table_exists(tableName)) {
                        // nothing of the group is imported; the finally closes the database
                        onTableNameExists(rasterName);
                        return;
                    }

                }
                // Closed per index so the same RasterDatabase object can open the next database
                // file.
                db.close();
            }

            for(File rasterFile : rasterFiles) {
                String rasterName = FileHelper.getFileWithoutExtension(rasterFile).getName();
                String tableName = normalizeRasterTableName(rasterName);

                // The database index is chosen again for each file, so one group can spread over
                // two database files when the current one fills up midway.
                dbIndex = RasterQueryHelper.getCurrentDbIndex(getHelper());
                File rasterFileInModule = new File(AppProperties.getInstance().getRasterDbPath(dbIndex));
                if (RasterDatabase.isFileTooBig(rasterFileInModule)) {
                    dbIndex = RasterQueryHelper.getNextDbIndex(getHelper());
                    rasterFileInModule = new File(AppProperties.getInstance().getRasterDbPath(dbIndex));
                }

                db.openOrCreate(rasterFileInModule.getAbsolutePath(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
                try {
                    db.load_file(rasterFile.getAbsolutePath(), tableName, TileImageType.PNG, epsg);
                } catch (CompressionException e) {
                    Log.e(TAG, e.getMessage());
                    onUnsupportedCompression();
                    return;
                } catch (TypeException e) {
                    Log.e(TAG, e.getMessage());
                    onInvalidFormat();
                    return;
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, e.getMessage());
                    onImportFinished(false);
                    return;
                }

                LayerRaster raster = new LayerRaster();
                raster.setCrs(epsg);
                raster.setDataTableName(tableName);
                raster.setDbIndex(dbIndex);

                RasterDatabase.LayerExtent layerExtent = db.getRasterExtent(tableName);
                String extent = layerExtentToString(layerExtent);
                raster.setDataExtent(extent);
                getHelper().getDaoFor(LayerRaster.class).create(raster);

                Layer layerRasterChild = raster.createCorespondingLayer(getHelper(), tableName);
                Map map = QueryHelper.getCurrentMap(getHelper());
                MapLayer mapLayer = new MapLayer();
                mapLayer.setMap(map);
                // The map layer is named after the file, not after the normalized table name.
                mapLayer.setName(rasterName);
                mapLayer.setStyle(getDefaultRasterStyle());

                QueryHelper.prepareFirstOrderKey(getHelper(), map.getId(), Layer.LayerType.RASTER.toString());
                mapLayer.setOrderKey(1);
                mapLayer.setLayer(layerRasterChild);
                getHelper().getDaoFor(MapLayer.class).create(mapLayer);
            }
            // One success broadcast covers the whole group and is sent after the last file.
            onImportFinished(true);
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error while imporing raster: " + e.getMessage());
            onImportFinished(false);
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
            onImportFinished(false);
        } finally {
            try {
                db.close();
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Cannot close the database");
            }
        }

    }

    /**
     * Builds a MapExtent from the raster bounds in min X, min Y, max X, max Y order and returns
     * its serialized form.
     */
    private static String layerExtentToString(RasterDatabase.LayerExtent extent) {
        MapExtent mapExtent = new MapExtent(extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY());
        return mapExtent.serialize();
    }

    /**
     * Imports all shapefiles in the selected folder inside one metabase transaction, so a
     * SQLException from importVectors rolls back every metabase row written for the group.
     */
    private void importGroupOfVectors(Intent intent) {

        final File filesSelected = new File(intent.getStringExtra(FILENAME_KEY));
        final String encoding = intent.getStringExtra(ENCODING_KEY);
        final int sourceEpsg = intent.getIntExtra(EPSG_KEY, -1);
        final boolean isEditable = intent.getBooleanExtra(LAYER_EDITABLE_KEY, false);
        final boolean importAsReadOnly = intent.getBooleanExtra(IS_SURVEY_READ_ONLY, false);
        final boolean ignoreXmlDefinition = intent.getBooleanExtra(IGNORE_XML_DEFINITION, false);
        final boolean ignoreExistingLayers = intent.getBooleanExtra(IGNORE_EXISTING_LAYERS, false);
        final int alterable = intent.getIntExtra(LAYER_ALTERABLE_KEY, 1);
        // Only the folder's existence is checked here; encoding and EPSG may be absent, because
        // importVectors falls back to them only when a structure file gives no value.
        if (!filesSelected.exists()) {
            throw new IllegalArgumentException("Insufficient data to import vector");
        }

        final File[] shpFileList = filesSelected.listFiles(new ShpFileFilter());

        for(File shapeFile : shpFileList) {
            // Reserved names are checked on the sanitized base name, so road-2.shp is checked as
            // road_2, before any table is created; one reserved name stops the whole group.
            String tableNameTmp = FileHelper.getFileWithoutExtension(shapeFile.getName()).replaceAll("[^A-Za-z0-9_]", "_");
            if(tableNameReserved(tableNameTmp)) {
                onReservedTableName(tableNameTmp);
                return;
            }
        }
        try {
            // TransactionManager commits when the callable returns and rolls back when it throws;
            // importVectors throws after any failure to trigger that rollback.
            TransactionManager.callInTransaction(getHelper().getConnectionSource(),
                    new Callable<Void>() {
                        @Override public Void call() throws SQLException {
                            VectorDatabase db = new VectorDatabase();
                            importVectors(db, shpFileList, encoding, sourceEpsg, isEditable, importAsReadOnly, ignoreXmlDefinition, ignoreExistingLayers, alterable);
                            return null;
                        }
                    });
        } catch (SQLException e) {
            // Failures that importVectors has already broadcast, such as encoding errors, also
            // lead to this second IMPORT_FINISHED broadcast.
            Log.e(TAG, "Error while creating vector layer: " + e.getMessage());
            onImportFinished(false);
        }
    }

    /**
     * Finds a free vector table name by bumping a numeric suffix: if roads exists, it tries
     * roads_1; if roads_1 exists, the last part 1 is numeric, so roads_2 is next; for my_roads the
     * last part is not numeric, giving my_roads_1.
     */
    private String adjustTableName(String tableName, VectorDatabase db) throws SQLException {
        int tryCount = 0;
        String currentName = tableName;
        String nextName = null;
        // The loop stops after 100 renames, so a long run of taken names cannot keep it going
        // indefinitely.
        while((db.table_exists(currentName)) && tryCount < 100) {
            if(currentName.contains("_")) {
                String[] tabNameSplittedByUnderscore = currentName.split("_");

                if(tabNameSplittedByUnderscore[tabNameSplittedByUnderscore.length - 1] != null && tabNameSplittedByUnderscore[tabNameSplittedByUnderscore.length - 1].matches("^\\d+$")) {
                    // The parts before the number are joined back with underscores, so underscores
                    // inside the name survive the bump.
                    String[] tabNameWithoutNumber = Arrays.copyOf(tabNameSplittedByUnderscore, tabNameSplittedByUnderscore.length - 1);
                    Integer suffix = Integer.valueOf(tabNameSplittedByUnderscore[tabNameSplittedByUnderscore.length - 1]);
                    nextName = StringUtils.mergeItemsWithChar(tabNameWithoutNumber, '_') + "_" + String.valueOf(suffix+1);
                } else {
                    nextName = currentName + "_" + "1";
                }
            } else {
                nextName = currentName + "_" + "1";
            }
            tryCount++;
            currentName = nextName;
        }
        // After 100 renames the last candidate is dropped, even if it is free, and a random name
        // is used instead.
        if(tryCount >= 100) {
            // Takes eight characters of the UUID starting at index 5, which include its first
            // hyphen, turned into an underscore here; normalizeTableName then prefixes v if the
            // result starts with a digit.
            String tempName = UUID.randomUUID().toString();
            tempName = tempName.substring(5,13);
            tempName = tempName.replaceAll("-", "_");
            currentName = normalizeTableName(tempName);
        }
        return currentName;
    }

    /**
     * Imports one shapefile under the table name from the intent; all listed extras must be
     * present and the file must exist, otherwise IllegalArgumentException is thrown.
     */
    private void importVectorWrapper(Intent intent){
        String tableName = intent.getStringExtra(TABLE_NAME_KEY);
        final String layerName = intent.getStringExtra(LAYER_NAME_KEY);
        final File selectedFile = new File(intent.getStringExtra(FILENAME_KEY));
        final String encoding = intent.getStringExtra(ENCODING_KEY);
        final int sourceEpsg = intent.getIntExtra(EPSG_KEY, -1);
        final boolean isEditable = intent.getBooleanExtra(LAYER_EDITABLE_KEY, false);
        final boolean ignoreXmlDefinition = intent.getBooleanExtra(IGNORE_XML_DEFINITION, false);
        final boolean importAsReadOnly = intent.getBooleanExtra(IS_SURVEY_READ_ONLY, false);
        if (tableName == null || layerName == null ||  encoding == null || -1 == sourceEpsg || !selectedFile.exists()) {
            throw new IllegalArgumentException("Insufficient data to import vector");
        }
        // The normalized name is used for both the reserved check and the import, but the
        // reserved-name broadcast shows the name as given.
        final String normalizedTableName = normalizeTableName(tableName);
        if(tableNameReserved(normalizedTableName)) {
            onReservedTableName(tableName);
            return;
        }
        try {
            // The metabase rows created by importVector commit together, and roll back together
            // when it throws SQLException.
            TransactionManager.callInTransaction(getHelper().getConnectionSource(),
                    new Callable<Void>() {
                        @Override public Void call() throws SQLException {
                            VectorDatabase db = new VectorDatabase();
                            importVector(db, normalizedTableName, layerName, sourceEpsg, encoding, selectedFile, isEditable, importAsReadOnly, ignoreXmlDefinition);
                            return null;
                        }
                    });
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating vector layer: " + e.getMessage());
            onImportFinished(false);
        }
    }

    /**
     * Imports one shapefile into the vector database and, on success, creates its metabase
     * entries; encoding and shape errors are broadcast and swallowed, while other database errors
     * drop the geometry table and leave as SQLException.
     */
    private void importVector(VectorDatabase db, String tableName, String layerName, int sourceEpsg, String encoding, File selectedFile,
                              boolean isEditable, boolean importAsReadOnly, boolean ignoreXmlDefinition) throws SQLException {
        // true only while the shapefile transaction is open and must be rolled back on failure
        boolean transactionStarted = false;
        try {
            try {
                db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
                // An existing table is reported and left untouched; the finally closes the
                // database.
                if (db.table_exists(tableName)) {
                    onTableExists(tableName);
                    return;
                }
                boolean importSucessful;
                // Editable layers go through SurveyImporter, which also receives the project EPSG;
                // in the other branch isEditable is false, so both flag arguments of
                // importShapefile are false.
                if(isEditable) {
                    SurveyImporter surveyImporter = new SurveyImporter(getContext(), db, null);
                    importSucessful = surveyImporter.importNewSurveyLayer(selectedFile, tableName,
                            sourceEpsg, AppProperties.getInstance().getProjectEpsg(), encoding);
                } else {
                    // The plain shapefile load runs in its own vector database transaction,
                    // separate from the metabase transaction around this method.
                    db.beginTransaction();
                    transactionStarted = true;
                    importSucessful = db.importShapefile(selectedFile, tableName, sourceEpsg, encoding,
                            isEditable, isEditable);
                    if(importSucessful) {
                        db.commitTransaction();
                    } else {
                        db.rollbackTransaction();
                    }
                    // Cleared after the commit or rollback, so the catch blocks below never roll
                    // back a second time.
                    transactionStarted = false;
                }

                if(importSucessful) {
                    // The sidecar definition files are looked up next to the shapefile; handling
                    // of their absence is left to createVectorMetabaseEntries.
                    File structureDefinitionFile = new File (selectedFile.getParentFile(), FilenameUtils.removeExtension(selectedFile.getName()) + STRUCTURE_EXTENTION);
                    File styleDefinitionFile = new File (selectedFile.getParentFile(), FilenameUtils.removeExtension(selectedFile.getName()) + SLD_EXTENTION);
                    ImporterServiceHelper.createVectorMetabaseEntries(db, tableName, layerName, isEditable, importAsReadOnly, sourceEpsg,
                            getHelper(), structureDefinitionFile, styleDefinitionFile, ignoreXmlDefinition);

                    onImportFinished(true);
                } else {
                    onImportFinished(false);
                }
            } catch (EncodingException e) {
                if(transactionStarted) {
                    db.rollbackTransaction();
                }
                onEncodingError();
            } catch (InvalidShapeExceptionMultigeometry e) {
                if(transactionStarted) {
                    db.rollbackTransaction();
                }
                onInvalidShapeMultigeometryError();
            } catch (InvalidShapeException e) {
                if(transactionStarted) {
                    db.rollbackTransaction();
                }
                onInvalidShapeError();
            } catch (jsqlite.Exception e) {
                if(transactionStarted) {
                    db.rollbackTransaction();
                }
                // Drops the geometry table for this name before the error is rethrown.
                db.drop_geometry_table(tableName, "Geometry");
                throw e;
            } catch (SQLException e) {
                if(transactionStarted) {
                    db.rollbackTransaction();
                }
                db.drop_geometry_table(tableName, "Geometry");
                throw e;
            } finally {
                db.close();
            }
        } catch (jsqlite.Exception e) {
            // Wraps jsqlite errors, including ones from close or drop_geometry_table, so the
            // transaction callable can throw SQLException and trigger the rollback.
            throw new SQLException(e);
        }
    }

    /**
     * Imports a list of shapefiles as survey layers and records created tables in tablesAdded, so
     * every failure path can drop them; any failure ends in a SQLException, so the metabase
     * transaction rolls back as well.
     */
    private void importVectors(VectorDatabase db, File[] shpFileList, String encoding, int sourceEpsg,
                               boolean isEditable,
                               boolean importAsReadOnly, boolean ignoreXmlDefinition, boolean ignoreExistingLayers, int alterable) throws SQLException {
        boolean importSucessful = true;
        List<String> tablesAdded = new ArrayList<String>();
        try {
            try {
                db.openOrCreate(AppProperties.getInstance().getVectorDbPath(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
                int vectorQuantity = shpFileList.length;
                for(int index = 0; index < vectorQuantity; index++) {
                    File shapeFile = shpFileList[index];

                    // The table name is the file's base name with each character outside letters,
                    // digits and underscore turned into an underscore; normalizeTableName then
                    // adds a v prefix before a leading digit.
                    String tempTableName = FileHelper.getFileWithoutExtension(shapeFile.getName()).replaceAll("[^A-Za-z0-9_]", "_");
                    tempTableName = normalizeTableName(tempTableName);
                    // adjustTableName returns the first free variant, while the check below uses
                    // the unadjusted name.
                    String tableName = adjustTableName(tempTableName, db);
                    if (db.table_exists(tempTableName)) {
                        // With ignoreExistingLayers, a file whose base table already exists is
                        // skipped; otherwise it is imported under the adjusted name, such as
                        // roads_1.
                        if(ignoreExistingLayers) {
                            continue;
                        }
                    }

                    int currentEpsg = sourceEpsg;
                    Integer epsg = null;

                    String shapefileEncoding = null;
                    String layerName = null;

                    File structureDefinitionFile = new File (shapeFile.getParentFile(), FilenameUtils.removeExtension(shapeFile.getName()) + STRUCTURE_EXTENTION);
                    if(structureDefinitionFile.exists()) {
                        //read epsg & encoding
                        try {
                            // getVisibleName takes no file, so it is called right after the two
                            // reads of the same structure file; a parse failure is only printed,
                            // and the intent values stay in use.
                            shapefileEncoding = LayerVectorParser.readEncoding(structureDefinitionFile);
                            epsg = LayerVectorParser.readEpsg(structureDefinitionFile);
                            layerName = LayerVectorParser.getVisibleName();
                        } catch (IOException|XmlPullParserException e) {
                            e.printStackTrace();
                        }
                    }

                    // Values from the structure file take precedence; the intent's encoding and
                    // EPSG, and the table name as the layer name, are the fallbacks.
                    if(shapefileEncoding == null) {
                        shapefileEncoding = encoding;
                    }

                    if(epsg != null) {
                        currentEpsg = epsg;
                    }

                    if(layerName == null) {
                        layerName = tableName;
                    }

                    // Broadcasts the localized progress text before each file is imported.
                    onProgressChange(getString(R.string.importing_vector_file_progress, layerName));

                    if(isEditable) {
                        SurveyImporter surveyImporter = new SurveyImporter(getContext(), db, null);
                        importSucessful = surveyImporter.importNewSurveyLayer(shapeFile, tableName,
                                currentEpsg, AppProperties.getInstance().getProjectEpsg(), shapefileEncoding);
                    } else {
                        // Thrown as unchecked; the catch for Exception below drops the tables
                        // already added, and the outer catch turns it into SQLException, rolling
                        // back the metabase.
                        throw new IllegalStateException("Importing underlays from zip is not supported");
                    }
                    if(importSucessful) {
                        // Only tables that were actually created are tracked for cleanup.
                        tablesAdded.add(tableName);
                    }
                    if(importSucessful) {
                        File styleDefinitionFile = new File (shapeFile.getParentFile(), FilenameUtils.removeExtension(shapeFile.getName()) + SLD_EXTENTION);
                        ImporterServiceHelper.createVectorMetabaseEntries(db, tableName, layerName, isEditable, importAsReadOnly, currentEpsg,
                                getHelper(), structureDefinitionFile, styleDefinitionFile, ignoreXmlDefinition, alterable);
                    } else {
                        // A false result from SurveyImporter ends the loop; the finally drops the
                        // tables added so far, the method then throws, and the caller broadcasts
                        // false a second time.
                        onImportFinished(false);
                        break;
                    }
                }
            } catch (EncodingException e) {
                // Each error type gets its own broadcast and is then rethrown, so the metabase
                // transaction rolls back as well.
                for(String table : tablesAdded) {
                    db.drop_geometry_table(table, "Geometry");
                }
                onEncodingError();
                throw e;
            } catch (InvalidShapeExceptionMultigeometry e) {
                for(String table : tablesAdded) {
                    db.drop_geometry_table(table, "Geometry");
                }
                onInvalidShapeMultigeometryError();
                throw e;
            } catch (InvalidShapeException e) {
                for(String table : tablesAdded) {
                    db.drop_geometry_table(table, "Geometry");
                }
                onInvalidShapeError();
                throw e;
            } catch (jsqlite.Exception e) {
                for(String table : tablesAdded) {
                    db.drop_geometry_table(table, "Geometry");
                }
                throw e;
            } catch (SQLException e) {
                for(String table : tablesAdded) {
                    db.drop_geometry_table(table, "Geometry");
                }
                throw e;
            } catch (Exception e) {
                for(String table : tablesAdded) {
                    db.drop_geometry_table(table, "Geometry");
                }
                throw e;
            } finally {
                // Covers the break above, where no exception is in flight to reach the catch
                // blocks.
                if(!importSucessful) {
                    for(String table : tablesAdded) {
                        db.drop_geometry_table(table, "Geometry");
                    }
                }
                db.close();
            }
        } catch (Exception e) {
            // Every failure, including unchecked ones, leaves as SQLException, which the
            // transaction callable is allowed to throw.
            throw new SQLException(e);
        }
        if(!importSucessful) {
            // Forces the metabase rollback after the break path, which otherwise ends without an
            // exception.
            throw new SQLException("Something went wrong - exception needed for rollback metabase. True cause of failure is somewhere above");
        }
        // Success is broadcast from inside the transaction callable, before the metabase
        // transaction commits.
        onImportFinished(true);
    }

    /**
     * Prefixes v to a name that starts with a digit, so 2020roads becomes v2020roads; other names
     * are returned unchanged.
     */
    private static String normalizeTableName(String tableName) {
        if(tableName.matches(STARTS_WITH_DIGIT_PATTERN)) {
            tableName = "v" + tableName;
        }
        return tableName;
    }

    /**
     * Passes the name through the StringUtils diacritics and whitespace-and-capitalization
     * helpers, then prefixes r when the result starts with a digit.
     */
    private static String normalizeRasterTableName(String rasterName) {
        rasterName = StringUtils.removeDiacriticalMarks(rasterName);
        rasterName = StringUtils.normalizeWhitespaceAndCapitalization(rasterName);
        if(rasterName.matches(STARTS_WITH_DIGIT_PATTERN)) {
            rasterName = "r" + rasterName;
        }
        return rasterName;
    }

    /**
     * Compares the normalized name exactly, with case sensitivity, against the string array
     * R.array.forest_num_layers.
     */
    private boolean tableNameReserved(String tableName) {
        String[] terminationList = getResources().getStringArray(R.array.forest_num_layers);
        String normalizedTableName = normalizeTableName(tableName);

        List<String> terminations = Arrays.asList(terminationList);
        if(terminations.contains(normalizedTableName)) {
            return true;
        }
        return false;
    }

    /**
     * This and the failure methods below send IMPORT_FINISHED with success set to false and a
     * localized message, so receivers handle them like any other finished import.
     */
    private void onUnsupportedCompression() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(VectorAndRasterImporterService.this);
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_raster_unsupported_compression));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void onReservedTableName(String tableName) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(VectorAndRasterImporterService.this);
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        // The reserved-name message is a format string filled with the given name in the default
        // locale.
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, String.format(Locale.getDefault(), getString(R.string.layer_name_reserved), tableName));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void onInvalidFormat() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(VectorAndRasterImporterService.this);
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_raster_invalid_format));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void onEncodingError() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(VectorAndRasterImporterService.this);
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_encoding_error));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void onInvalidShapeError() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(VectorAndRasterImporterService.this);
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_shape_error));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void onInvalidShapeMultigeometryError() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(VectorAndRasterImporterService.this);
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_shape_error_multigeometry));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void onProgressChange(String progress) {
        // Sent with its own action, separate from the result broadcasts.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(VectorAndRasterImporterService.this);
        Intent intent = new Intent(IMPORT_PROGRESS);
        intent.putExtra(IMPORT_PROGRESS_KEY, progress);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onImportFinished(boolean successful) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, successful);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTableExists(String tableName) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent(TABLE_EXISTS);
        intent.putExtra(TABLE_NAME_KEY, tableName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTableNameExists(String tableName) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent(TABLE_NAME_EXISTS);
        intent.putExtra(TABLE_NAME_KEY, tableName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTooManyRasters(int rastersQuantity) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent(TOO_MANY_RASTERS_IN_DIRECTORY);
        // The action string doubles as the extra key for the file count.
        intent.putExtra(TOO_MANY_RASTERS_IN_DIRECTORY, rastersQuantity);
        localBroadcastManager.sendBroadcast(intent);
    }

}
