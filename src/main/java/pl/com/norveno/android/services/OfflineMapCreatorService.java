/*
 * Downloads map tiles over a requested extent for the layers returned by
 * QueryHelper.getVisibleNonVectorNonRasterLayers, for TMS, WMS and WMTS layers, across a range of
 * scale indices. Optionally it writes them into a new raster GeoPackage and registers that file as
 * layers of a map. onHandleIntent loops over scales and layers. For each layer it queues download
 * workers on a thread pool, waits on a CountDownLatch, then reads the tiles back from the local
 * caches; WMTS tiles are recomposed by prepareTile. Static DOING_WORK and TASK_INTERRUPTED flags
 * let stopCreatingMap, called from another thread, stop the loop. Progress and completion go out
 * as local broadcasts.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.SyncHttpClient;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.creator.GeoPackageCreator;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorException;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

/**
 * As an IntentService it handles queued intents one at a time on a single background thread. The
 * static flags are still shared with every caller of stopCreatingMap and isCurrentlyRunning.
 */
public class OfflineMapCreatorService extends IntentService {

    /**
     * The only action onHandleIntent acts on; any other action is logged and ignored.
     */
    public static final String CREATE_OFFLINE_MAP_ACTION = "map:createOfflineMap";

    /**
     * WKT text parsed with WKTReader. It must be present together with the "mapExtent" extra, or
     * the intent is ignored.
     */
    public static final String GEOMETRY_PARAM = "geometyParameter";
    public static final String GEOMETRY_EPSG_PARAM = "geometryEPSG";
    public static final String INIT_SCALE_PARAM = "initScale";
    public static final String END_SCALE_PARAM = "endScale";
    public static final String GEOPACKAGE_PARAM = "geopackage";
    public static final String TEMPORARY_MAP_TO_REMOVE = "temporary_map_TO_REMOVE";
    public static final String PROGRESS_CURRENT_SCALE_PARAM = "currentScale";
    /**
     * Same key string as END_SCALE_PARAM, so the end scale is broadcast under the key it was
     * received with.
     */
    public static final String PROGRESS_END_SCALE_PARAM = "endScale";
    public static final String CREATED_SUCCESSFULLY_PARAM = "createdSuccessfully";
    /**
     * Id of the map that receives the registered layers. When it is absent, -100 is used, and
     * registerLayer then falls back to the current map.
     */
    public static final String GEOPACKAGE_MAP_ID = "geopackageMapId";

    /**
     * Used as both the core and the maximum pool size, so the executor keeps exactly this many
     * threads.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final String TAG = OfflineMapCreatorService.class.getSimpleName();
    /**
     * Static so stopCreatingMap can clear it from any thread. onHandleIntent sets it at start and
     * checks it before each layer; the same object is handed to every download worker.
     */
    private static AtomicBoolean DOING_WORK = new AtomicBoolean(false);
    /**
     * Set only by stopCreatingMap and reset at the start of each run. closeGeopackage reads it to
     * decide between deleting the partial file and registering it.
     */
    private static AtomicBoolean TASK_INTERRUPTED = new AtomicBoolean(false);
    /**
     * One synchronous HTTP client shared by all workers of every run.
     */
    private static SyncHttpClient client = new SyncHttpClient();
    /**
     * The time part uses hyphens, so the name has no colons. Names only resolve to the second, so
     * a second run within the same second reuses the same file name.
     */
    private static final String GEOPACKAGE_DATE_TIME_FORMAT = "yyyy-MM-dd HH-mm-ss";
    private static final String GEOPACKAGE_NAME = "Offline_Map_";
    private static final String GEOPACKAGE_NAME_EXTENTION = ".gpkg";

    /**
     * Shared with the workers, which can clear it. It is not reset at the start of onHandleIntent,
     * so a false value carries over to later intents handled by the same instance.
     */
    private AtomicBoolean allTilesDownloadedOk = new AtomicBoolean(true);
    private AtomicLong currentTileNo = new AtomicLong(0);
    /**
     * Passed to every worker as a shared counter and zeroed at the start of each scale.
     */
    private AtomicLong currentTilePerScaleNo = new AtomicLong(0);
    /**
     * Filled lazily by getHelper and released once in onDestroy. registerLayer reads this field
     * directly, so it relies on getHelper having already been called during the run.
     */
    private MetaDatabaseHelper metaDatabaseHelper;


    public OfflineMapCreatorService() {
        super(TAG);
    }

    /**
     * Caches the helper, so the service acquires it from OpenHelperManager once; onDestroy makes
     * the matching single release.
     */
    private MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    @Override
    public void onDestroy() {
        // The release runs only if a helper was acquired, which keeps acquire and release paired.
        // The notification is removed inside the same branch.
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
            NotificationHelper.deleteNotification(this, NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O, a service started in the background must call startForeground with a
        // notification. Here it does so as soon as the service is created, before any intent is
        // handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the notification of the download, in its channel
            startForeground(NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL.getChannelID(),
                    NotificationHelper.createNotification(this, NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL,
                    R.string.offline_map_downloading,
                    R.string.offline_map_downloading,
                    null,
                    R.drawable.ic_launcher));
        }
    }

    /**
     * Returns the same bound that the scale loop in onHandleIntent runs up to.
     */
    private int getMaxWmsZoomLevel(MapReferenceSystem mapReferenceSystem) {
        return mapReferenceSystem.getMaxScaleIndex();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both the geometry and the "mapExtent" extras are required. Without them no state is
        // touched and nothing is broadcast.
        if (CREATE_OFFLINE_MAP_ACTION.equals(intent.getAction())) {
            if (intent.hasExtra(GEOMETRY_PARAM) && intent.hasExtra("mapExtent")) {
                // Resets the run state. The stop flag is cleared, so a stop requested before this
                // point has no effect on the new run.
                DOING_WORK.set(true);
                TASK_INTERRUPTED.set(false);
                currentTileNo.set(0);
                GeoPackageCreator gpkgCreator = null;

                MapComponent mapComponent = MapComponent.getInstance();
                MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
                MapReferenceSystem mapReferenceSystem = mapViewSettings.getMapReferenceSystem();

                // Both scales default to index 0. The loop starts at initScale, and each layer
                // branch skips scales above endScale.
                int initScale = intent.getIntExtra(INIT_SCALE_PARAM, 0);
                int endScale = intent.getIntExtra(END_SCALE_PARAM, 0);
                publishTileCountingProgress(initScale, endScale);

                boolean saveAsGeopackage = intent.getBooleanExtra(GEOPACKAGE_PARAM, false);
                AppProperties appProperties = AppProperties.getInstance();
                MapExtent mapOriginalExtent = intent.getParcelableExtra("mapExtent");
                // Geopackage will always contain metatiles
                int tileSize = mapViewSettings.tileSize;
                // Always true, so every (metawms ? 2 : 1) and metawms ? 2 * tileSize : tileSize
                // choice picks the doubled size. For example, a tileSize of 256 gives 512-pixel
                // metatiles, the size prepareTile hard-codes.
                boolean metawms = true;
                // Computed once, at initScale, with the metatile size, and then passed to every
                // putTile call whatever the current scale.
                MapExtent outlineExtent = mapViewSettings.calculateTilesOutlineExtent(mapOriginalExtent, initScale, (metawms ? 2 : 1) * tileSize);
                // If no EPSG code was sent, the geometry is taken to be in the currently selected
                // map CRS.
                int originalGeometryEpsg = intent.getIntExtra(GEOMETRY_EPSG_PARAM, AppProperties.getInstance().getSelectedMapCrs());
                File geoPackage = null;

                try {
                    WKTReader reader = new WKTReader();

                    Geometry geometry = reader.read(intent.getStringExtra(GEOMETRY_PARAM));
                    List<MapLayer> mapLayers = QueryHelper.getVisibleNonVectorNonRasterLayers(getHelper());
                    // One pool per run. The queue is unbounded, so execute never rejects a task;
                    // shutdownNow ends the pool at the end or when work is dropped.
                    final ExecutorService executor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                    // Indexed by i - initScale below. For example, with initScale 3, scale 5 reads
                    // entry 2, so the array must reach the last scale the loop visits.
                    double[] mapResolutionsForInitScale = mapViewSettings.getMapSystem().getLinearScaleResolutions(initScale);

                    if (saveAsGeopackage) {
                        // The file is named GEOPACKAGE_NAME + timestamp + ".gpkg" and placed in
                        // the current project's folder under the projects path.
                        String geopackageCurrentDate = new SimpleDateFormat(GEOPACKAGE_DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date());
                        String geopackagePath = appProperties.getProjectsPath();
                        String geopackageProjectName = AppProperties.getInstance().getCurrentProjectName();
                        File geopackageWhere = new File(geopackagePath, geopackageProjectName);
                        String geopackageName = GEOPACKAGE_NAME + geopackageCurrentDate + GEOPACKAGE_NAME_EXTENTION;
                        geoPackage = new File(geopackageWhere, geopackageName);
                        // An existing file of the same name is deleted, so the new package always
                        // starts empty.
                        if (geoPackage.exists()) {
                            geoPackage.delete();
                        }
                        geoPackage.createNewFile();
                        // createEmptyGeoPackage must run before any putTile call in the loop.
                        gpkgCreator = new GeoPackageCreator(this, geoPackage, GeoPackageType.RASTER, 2);
                        gpkgCreator.createEmptyGeoPackage();
                    }

                    // Runs up to the reference system's maximum scale index, not endScale. Scales
                    // above endScale only broadcast progress, because every branch skips them.
                    for (int i = initScale; i <= mapReferenceSystem.getMaxScaleIndex(); i++) {
                        publishScaleProgress(i, endScale);
                        currentTilePerScaleNo.set(0);
                        Iterator<MapLayer> it = mapLayers.iterator();

                        while (it.hasNext()) {
                            // Checked only between layers. A stop during a latch wait takes effect
                            // after that layer's downloads finish. The early return still runs the
                            // finally block, which deletes the partial GeoPackage.
                            if (!DOING_WORK.get()) {
                                Log.d(TAG, "Dropping work!");
                                executor.shutdownNow();
                                return;
                            }

                            MapLayer layer = it.next();

                            // A broken tile only skips the current layer
                            try {
                                // getLayerData loads the layer's type-specific data into the
                                // layer, and it is then cast to the class that matches the type
                                // string.
                                if (Layer.LayerType.TMS.toString().equals(layer.getLayer().getType())) {
                                    QueryHelper.getLayerData(getHelper(), layer.getLayer());
                                    LayerTms layerData = (LayerTms) layer.getLayer().getData();
                                    // Skips scales beyond the TMS layer's own maximum zoom or
                                    // beyond the requested end scale.
                                    if (i > layerData.getZoomMax() || i > endScale) {
                                        continue;
                                    }

                                    // TMS tiles cover the whole extent at scale i; the geometry is
                                    // not used in this branch.
                                    List<TileUrl> visibleTiles = mapViewSettings.calculateTileUrlsForExtentAndScale(mapOriginalExtent, i);

                                    // The latch is sized to the tile count, so await returns only
                                    // after each worker has counted down once. An empty list skips
                                    // the layer before anything is queued.
                                    CountDownLatch latch = new CountDownLatch(visibleTiles.size());
                                    int processedTiles = 0;
                                    if (visibleTiles.isEmpty())
                                        continue;
                                    for (TileUrl visibleTile : visibleTiles) {
                                        executor.execute(new DownloadTMSWorker(this, client, DOING_WORK,
                                                allTilesDownloadedOk, currentTilePerScaleNo, layer.getLayer().getId(), layerData, visibleTile, mapViewSettings, latch));
                                    }
                                    try {
                                        // If the wait is interrupted, the run is only marked as
                                        // failed. The tiles are still read back, including ones
                                        // that may not have arrived.
                                        latch.await();
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, "Error while waiting for " + layer.getName() + " to download");
                                        allTilesDownloadedOk.set(false);
                                    }
                                    // The tiles are read back from the cache once their downloads are done.
                                    for (TileUrl visibleTile : visibleTiles) {
                                        if (saveAsGeopackage) {
                                            // TMS tiles are read from the WMS cache table with the
                                            // flag false. Every tile is stored with a pixel size
                                            // of tileSize * 2.
                                            byte[] tile = WMSDatabaseCache.getBlobFileFromDB(visibleTile, layer.getLayer().getId(), layerData.getCrs(), false);
                                            gpkgCreator.putTile(layer.getName(), visibleTile, tileSize * 2, tile, outlineExtent, i, initScale, layerData.getCrs());
                                            processedTiles++;
                                            publishProcesOfAddingTileToGeopackage(processedTiles, visibleTiles.size());
                                        }
                                    }
                                } else if (Layer.LayerType.WMS.toString().equals(layer.getLayer().getType())) {
                                    // The first check compares against the loop's own upper bound,
                                    // so only the endScale check can skip a WMS scale.
                                    final int wmsMaxScale = getMaxWmsZoomLevel(mapReferenceSystem);
                                    if (i > wmsMaxScale)
                                        continue;
                                    if (i > endScale)
                                        continue;
                                    QueryHelper.getLayerData(getHelper(), layer.getLayer());
                                    LayerWms layerData = (LayerWms) layer.getLayer().getData();

                                    // Metatile URLs are clipped by the geometry, which is given in
                                    // originalGeometryEpsg, against the map CRS. saveAsGeopackage
                                    // and initScale are also passed to the URL calculation.
                                    List<TileUrl> visibleTiles = mapViewSettings.calculateMetaTileUrlsForExtentAndScale(geometry,
                                            originalGeometryEpsg,
                                            layer.getMap().getCrs(),
                                            mapOriginalExtent,
                                            i,
                                            metawms ? 2 * tileSize : tileSize,
                                            saveAsGeopackage,
                                            initScale);
                                    if (visibleTiles.isEmpty())
                                        continue;

                                    CountDownLatch latch = new CountDownLatch(visibleTiles.size());
                                    for (TileUrl visibleTile : visibleTiles) {
                                        // The same resolution for scale i is used for every tile.
                                        // It comes from the map system's resolutions for
                                        // initScale.
                                        double q = mapResolutionsForInitScale[i - initScale];
                                        executor.execute(new DownloadWMSWorker(this, client, DOING_WORK,
                                                allTilesDownloadedOk, currentTilePerScaleNo, layer.getLayer().getId(), saveAsGeopackage, layerData, visibleTile, mapViewSettings, q, latch));
                                    }
                                    try {
                                        latch.await();
                                        if (saveAsGeopackage) {
                                            int processedTiles = 0;
                                            for (TileUrl visibleTile : visibleTiles) {
                                                // Unlike the TMS branch, the cache read passes
                                                // saveAsGeopackage, which is true here.
                                                byte[] blob = WMSDatabaseCache.getBlobFileFromDB(visibleTile, layer.getLayer().getId(), layerData.getCrs(), saveAsGeopackage);
                                                gpkgCreator.putTile(layer.getName(), visibleTile, tileSize * 2, blob, outlineExtent, i, initScale, layerData
                                                        .getCrs());
                                                processedTiles++;
                                                publishProcesOfAddingTileToGeopackage(processedTiles, visibleTiles.size());
                                            }
                                        }
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, "Error while waiting for " + layer.getName() + " to download");
                                        allTilesDownloadedOk.set(false);
                                    }
                                } else if (Layer.LayerType.WMTS.toString().equals(layer.getLayer().getType())) {
                                    QueryHelper.getLayerData(getHelper(), layer.getLayer());
                                    LayerWmts layerData = (LayerWmts) layer.getLayer().getData();
                                    if (i > layerData.getZoomMax()) {
                                        continue;
                                    }
                                    if (i > endScale) {
                                        continue;
                                    }

                                    // The resolution comes from the WMTS layer's own CRS reference
                                    // system, not from the map system used for WMS.
                                    MapReferenceSystem wmtsMapReferenceSystem = MapViewSettings.getMapReferenceSystem(layerData.getCrs());
                                    double q = wmtsMapReferenceSystem.getLinearScaleResolutions(initScale)[i - initScale];

                                    // This is the set of tiles to download. The tiles actually
                                    // stored are a second set, computed after the wait, and each
                                    // of them is built from the downloaded tiles that overlap it.
                                    List<TileUrl> visibleTiles = mapViewSettings.calculateTileUrlsForExtentAndScaleAndMagic(geometry,
                                            originalGeometryEpsg,
                                            layer.getMap().getCrs(),
                                            mapOriginalExtent,
                                            i,
                                            metawms ? 2 * tileSize : tileSize,
                                            false,
                                            initScale);

                                    if (visibleTiles.isEmpty())
                                        continue;
                                    CountDownLatch latch = new CountDownLatch(visibleTiles.size());
                                    for (TileUrl visibleTile : visibleTiles) {
                                        executor.execute(new DownloadWMTSWorker(this, client, DOING_WORK,
                                                allTilesDownloadedOk, currentTilePerScaleNo, layer.getLayer().getId(), layerData, visibleTile, mapViewSettings, latch));
                                    }
                                    try {
                                        latch.await();
                                        List<TileUrl> outputTiles = mapViewSettings.calculateTileUrlsForExtentAndScaleAndMagic2(geometry,
                                                originalGeometryEpsg,
                                                layer.getMap().getCrs(),
                                                mapOriginalExtent,
                                                i,
                                                metawms ? 2 * tileSize : tileSize,
                                                false,
                                                initScale);
                                        int processedTiles = 0;
                                        for (TileUrl visibleTile : outputTiles) {
                                            // prepareTile runs for every output tile even when no
                                            // GeoPackage is being written; the resulting blob is
                                            // then not stored.
                                            byte[] blob = prepareTile(mapViewSettings, visibleTile, visibleTiles, q, layer.getLayer().getId(), layerData
                                                    .getCrs());
                                            if (saveAsGeopackage) {
                                                gpkgCreator.putTile(layer.getName(), visibleTile, tileSize * 2, blob, outlineExtent, i, initScale, layerData
                                                        .getCrs());
                                                processedTiles++;
                                                publishProcesOfAddingTileToGeopackage(processedTiles, outputTiles.size());
                                            }
                                        }
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, "Error while waiting for " + layer.getName() + " to download");
                                        allTilesDownloadedOk.set(false);
                                    }
                                }
                            } catch (GpkgContentInvalidException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // By this point each layer's latch has been awaited, so no queued tasks
                    // remain, except after an interrupted wait.
                    executor.shutdownNow();
                    // No completion broadcast is sent after a stop, since stopCreatingMap cleared
                    // the flag.
                    if (DOING_WORK.get()) {
                        publishFinish(allTilesDownloadedOk.get());
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Error while reading geometry");
                } catch (SQLException e) {
                    Log.e(TAG, "Error retrieving layers to download");
                } catch (GpkgCreatorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success, on a caught exception and on the early return after a stop.
                    // It does nothing if the creator was never built.
                    if (saveAsGeopackage && gpkgCreator != null) {
                        closeGeopackage(gpkgCreator, geoPackage, intent);
                    }
                }
                // Not reached after the early return, but by then stopCreatingMap has already
                // cleared the flag.
                DOING_WORK.set(false);
            } else {
                Log.w(TAG, "Requred params missing, ignoring");
            }
        }
        else {
            Log.w(TAG, "Invalid intent action, ignoring");
        }
    }

    private void closeGeopackage(GeoPackageCreator gpkgCreator, File geoPackage, Intent intent) {
        // The database is closed first, so the file is released before it is deleted or reopened
        // by registerLayer.
        gpkgCreator.closeDb();
        if (TASK_INTERRUPTED.get()) {
            String geoPackagePath = geoPackage.getAbsolutePath();
            File file = new File(geoPackagePath);
            if (file.exists()) {
                file.delete();
            }
            // A SQLite rollback journal may sit next to the database file, so it is removed as
            // well.
            String journalPath = geoPackage.getAbsolutePath() + "-journal";
            File journalFile = new File(journalPath);
            if (journalFile.exists()) {
                journalFile.delete();
            }
        } else {
            // Strips the five-character ".gpkg" extension, so "Offline_Map_X.gpkg" becomes the
            // display name "Offline_Map_X". A missing map id arrives as -100.
            registerLayer(geoPackage.getAbsolutePath(), geoPackage.getName().substring(0, geoPackage.getName().length() - 5), intent.getIntExtra(GEOPACKAGE_MAP_ID, -100));
        }
        // The GeoPackage tile cache directory is removed whether the package was kept or deleted.
        deleteGeopackageDirectory();
    }

    private void publishProcesOfAddingTileToGeopackage(long idx, long total) {
        Intent intent = new Intent("map:offlineMapProgressTileGpkg");
        intent.putExtra("currentTile", idx);
        intent.putExtra("totalTiles", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds one output WMTS tile from the downloaded tiles that overlap it. If the downloaded
     * tiles' zoom resolution matches q, the cached tile is returned as is; otherwise the
     * overlapping tiles are scaled and drawn onto a 512-pixel canvas and encoded as PNG.
     */
    private byte[] prepareTile(MapViewSettings mapViewSettings, TileUrl visibleTile, List<TileUrl> visibleTiles, double q, int layerId, int crs) throws IOException {
        final int metatileMagicSize = 2;
        final int tilePixelSize = 512;
        // The target tile's extent, computed at resolution q with a 2x metatile factor.
        MapExtent visibleTileExtent = mapViewSettings.calculateExtentOfMetaTileForGeopackage2(visibleTile, metatileMagicSize, q);
        List<TileUrl> involvedTiles = new ArrayList<>();

        MapExtent setupExtent = null;

        // Collects every downloaded tile whose metatile extent intersects the target and unions
        // their extents.
        for (TileUrl t1 : visibleTiles) {
            MapExtent visibleSetupTileExtent = mapViewSettings.calculateExtentOfMetaTile(t1, metatileMagicSize);
            if (MapExtent.intersects(visibleTileExtent, visibleSetupTileExtent)) {
                involvedTiles.add(t1);
                if (setupExtent == null) {
                    setupExtent = new MapExtent(visibleSetupTileExtent);
                } else {
                    MapExtent mapExtent = new MapExtent();
                    setupExtent = mapExtent.union(visibleSetupTileExtent, setupExtent);
                }
            }
        }

        // The resolution of the first overlapping tile's zoom. If none overlap, the list is empty
        // and get(0) throws.
        double finalQ = mapViewSettings.getMapReferenceSystem().getScaleResolution(involvedTiles.get(0).getZoom());
        // The tolerance absorbs floating-point noise, so near-equal resolutions take the direct
        // cache path.
        if (Math.abs(finalQ - q) > 0.00001) {

            // The *100 and /100 cancel, so scale is finalQ / q. For example, finalQ 2.0 and q 1.0
            // give scale 2, a scaledTilePixelSize of 1024 and a finalScale of 2.0, so each source
            // tile is drawn at double size.
            double scale = (finalQ * 100) / q / 100;
            int scaledTilePixelSize = (int) Math.ceil(tilePixelSize * scale);
            // Both bitmaps come from a shared pool and are pushed back in the finally block,
            // whether encoding succeeds or not.
            Bitmap bitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tilePixelSize, tilePixelSize);
            Bitmap tmp = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tilePixelSize, tilePixelSize);
            Canvas tilesCanvas = new Canvas(bitmap);

            for (TileUrl ti : involvedTiles) {
                MapExtent tileExtent = mapViewSettings.calculateExtentOfMetaTile(ti, metatileMagicSize);
                // The source tile's offset from the target's upper-left corner, in target pixels
                // at resolution q.
                PointF upperLeftCornerPoint = calcDrawnTileCoords(visibleTileExtent, tileExtent, q);

                float finalScale = (float) scaledTilePixelSize / tilePixelSize;
                // The cached tile is decoded into the reused tmp bitmap, which is then drawn onto
                // the canvas.
                WMTSDatabaseCache.getInstance().getTileFromDB(ti, layerId, crs, tmp);
                if (tmp != null) {
                    Matrix matrix = new Matrix();
                    matrix.setScale(finalScale, finalScale);
                    // Scaling is applied first and the translation after it, so the tile grows
                    // from its own corner and is then placed at the offset.
                    matrix.postTranslate(upperLeftCornerPoint.x, upperLeftCornerPoint.y);
                    tilesCanvas.drawBitmap(tmp, matrix, null);
                }
            }

            ByteArrayOutputStream tileOutputStream = null;
            byte[] out;
            try {
                tileOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, tileOutputStream);
                out = tileOutputStream.toByteArray();
            } finally {
                if (tileOutputStream != null) {
                    tileOutputStream.close();
                }
                if (bitmap != null) {
                    TemporaryBitmapPool.getInstance().pushBitmap(bitmap);
                }
                if (tmp != null) {
                    TemporaryBitmapPool.getInstance().pushBitmap(tmp);
                }
            }
            return out;
        } else {
            return WMTSDatabaseCache.getBlobFileFromDB(layerId, crs, visibleTile);
        }
    }

    /**
     * Map y grows upward while pixel y grows downward, so y is measured down from the background's
     * top edge. For example, a background with minX 1000 and maxY 5000, a tile with minX 1100 and
     * maxY 4900, and q 0.5 give (200, 200).
     */
    public PointF calcDrawnTileCoords(MapExtent backgroundTileExtent, MapExtent t1, double q) {
        float x = (float) ((t1.getMinX() - backgroundTileExtent.getMinX()) / q);
        float y = (float) ((backgroundTileExtent.getMaxY() - t1.getMaxY()) / q);
        return new PointF(x, y);
    }

    private void deleteGeopackageDirectory() {
        File file = new File(WMSDatabaseCache.getGeoPackageCacheDirPath());
        deleteRecursive(file);
    }

    /**
     * Deletes children before the directory itself, because File.delete does not remove a
     * non-empty directory.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Opens the written GeoPackage and adds, for each entry in its contents table, a raster
     * GeoPackage layer with its own style to the chosen map.
     */
    public void registerLayer(String path, String layerDisplayName, Integer mapId) {
        GeoPackageDatabase geo = new GeoPackageDatabase();
        geo.openDb(path);

        try {
            Map map;
            // -100 stands for "no map given", the current map is used then
            if (mapId == null || mapId == -100) {
                map = QueryHelper.getCurrentMap(metaDatabaseHelper);
            } else {
                map = QueryHelper.getMap(metaDatabaseHelper, mapId);
            }

            // Inside the current project folder only the file name is stored, so the record stays
            // relative to the project.
            if (new File(path).getParentFile().getAbsolutePath().equalsIgnoreCase(new File(AppProperties.getInstance().getProjectsPath(),
                    AppProperties.getInstance().getCurrentProjectName()).getAbsolutePath())) {
                path = new File(path).getName();
            }

            // Reuses an existing GeoPackage row with the same db_name; a new row is created only
            // if none exists.
            GeoPackage gpkg = getHelper().getDaoFor(GeoPackage.class).queryBuilder().selectColumns("id").where().eq("db_name", path).queryForFirst();
            if (gpkg == null) {
                gpkg = new GeoPackage();
                gpkg.setDbName(path);
                getHelper().getDaoFor(GeoPackage.class).create(gpkg);
            }

            List<GpkgContents> list = geo.getAllContents();
            for (GpkgContents gpkgContents : list) {
                LayerRasterGeoPackage data = new LayerRasterGeoPackage();
                // Each layer takes the map's CRS as its own.
                data.setCrs(map.getCrs());
                data.setDataTableName(gpkgContents.tableName);
                data.setDb(gpkg);
                data.setDataExtent(geo.getLayerExtent(gpkgContents.tableName).serialize());
                getHelper().getDaoFor(LayerRasterGeoPackage.class).create(data);
                Layer l = data.createCorespondingLayer(getHelper(), gpkgContents.tableName);

                MapLayer ml = new MapLayer();
                ml.setMap(map);
                ml.setName(layerDisplayName);
                // A style named "default_raster" must exist. Each layer gets a fresh copy of that
                // style's name and SLD rather than a shared row.
                List<DefaultStyle> def_styles = getHelper().getDaoFor(DefaultStyle.class).queryForEq("name", "default_raster");
                Style dStyle = new Style();
                dStyle.setName(def_styles.get(0).getName());
                dStyle.setSldXml(def_styles.get(0).getSldXml());
                getHelper().getDaoFor(Style.class).create(dStyle);
                ml.setStyle(dStyle);
                // Called before the new map layer takes order key 1.
                QueryHelper.prepareFirstOrderKey(getHelper(), map.getId(), Layer.LayerType.GP_RASTER.toString());
                ml.setOrderKey(1);
                ml.setLayer(l);
                getHelper().getDaoFor(MapLayer.class).create(ml);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
        } finally {
            // The GeoPackage is closed whether or not registration succeeds.
            geo.closeDb();
        }
    }

    private void publishFinish(boolean allTilesOk) {
        // Reports whether every tile was downloaded; it is sent only when the run was not stopped.
        Intent intent = new Intent("map:offlineMapCreated");
        intent.putExtra(CREATED_SUCCESSFULLY_PARAM, allTilesOk);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void publishScaleProgress(long currentScale, int endScale) {
        // Sent once for each scale index the loop visits, including scales above endScale.
        Intent intent = new Intent("map:offlineMapProgressScale");
        intent.putExtra(PROGRESS_CURRENT_SCALE_PARAM, currentScale);
        intent.putExtra(PROGRESS_END_SCALE_PARAM, endScale);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void publishTileCountingProgress(long currentScale, int endScale) {
        // Sent once at the start of a run, with the initial and end scale.
        Intent intent = new Intent("map:offlineMapProgressCounting");
        intent.putExtra(PROGRESS_CURRENT_SCALE_PARAM, currentScale);
        intent.putExtra(PROGRESS_END_SCALE_PARAM, endScale);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Clears DOING_WORK so the loop stops at its next layer check. Setting TASK_INTERRUPTED makes
     * closeGeopackage delete the partial file instead of registering it.
     */
    public static void stopCreatingMap() {
        DOING_WORK.set(false);
        TASK_INTERRUPTED.set(true);
    }

    /**
     * Reflects the shared static flag, so it is true from the start of a run until it ends or
     * stopCreatingMap is called.
     */
    public static boolean isCurrentlyRunning() {
        return DOING_WORK.get();
    }
}
