/*
 * Builds a WMS GetMap URL for a tile from the layer's server address, layers, styles, image format
 * and system. The bounding box comes from the map settings, computed from the tile and q. The
 * returned image is stored with the run's GeoPackage flag. Downloading, counting and failure
 * handling come from DownloadTileWorker.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Asks a WMS server for the map of one tile (GetMap over the tile's extent at the resolution q)
 * and keeps it in the tile cache, the GeoPackage run's own when one is made.
 */
public class DownloadWMSWorker extends DownloadTileWorker {
    private final boolean saveAsGeopackage;
    private final LayerWms layerData;
    /**
     * Passed unchanged, with the tile, to the extent calculation.
     */
    private final double q;

    public DownloadWMSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWork, AtomicBoolean allTilesOk, AtomicLong tilePerScaleCounter,
                             int layerId, boolean saveAsGeopackage, LayerWms layerData, TileUrl tile, MapViewSettings mapViewSettings, double q,
                             CountDownLatch latch) {
        super(context, client, doingWork, allTilesOk, tilePerScaleCounter, layerId, tile, mapViewSettings, latch);
        this.saveAsGeopackage = saveAsGeopackage;
        this.layerData = layerData;
        this.q = q;
    }

    @Override
    protected String getTileAddress() {
        // The second argument is the tile's pixel size over the settings' tile size, so a
        // 512-pixel tile with a tile size of 256 passes 2.
        MapExtent extent = mapViewSettings.calculateExtentOfMetaTileForGeopackage2(tile, tile.getPixelSize() / mapViewSettings.tileSize, q);
        String version = layerData.getServer().getVersion();
        // Builds on the server address and keeps any query it already has, and the builder encodes
        // each value. A null style list is sent as an empty STYLES value, so the parameter is
        // still present. The system parameter is named CRS for version 1.3.0 and SRS otherwise, as
        // the WMS versions name it. BBOX uses a dot decimal point through Locale.ENGLISH. WIDTH
        // and HEIGHT are both the tile's pixel size, so the requested image is square.
        return Uri.parse(layerData.getServer().getUrl()).buildUpon()
                .appendQueryParameter("SERVICE", "WMS")
                .appendQueryParameter("REQUEST", "GetMap")
                .appendQueryParameter("VERSION", version)
                .appendQueryParameter("LAYERS", layerData.getWmsLayers())
                .appendQueryParameter("STYLES", layerData.getStyleList() != null ? layerData.getStyleList() : "")
                .appendQueryParameter("FORMAT", layerData.getImgFormat())
                .appendQueryParameter("1.3.0".equals(version) ? "CRS" : "SRS", "EPSG:" + layerData.getCrs())
                .appendQueryParameter("BBOX", String.format(Locale.ENGLISH, "%f,%f,%f,%f", extent.minX, extent.minY, extent.maxX, extent.maxY))
                .appendQueryParameter("WIDTH", String.valueOf(tile.getPixelSize()))
                .appendQueryParameter("HEIGHT", String.valueOf(tile.getPixelSize()))
                .build().toString();
    }

    @Override
    protected void store(byte[] blob) throws IOException {
        // Unlike the TMS worker, this passes the run's GeoPackage flag to the cache.
        WMSDatabaseCache.putBlob(tile, layerId, layerData.getCrs(), saveAsGeopackage, blob);
    }
}
