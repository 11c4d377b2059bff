/*
 * Builds the GetTile address for one tile of a WMTS layer and saves the downloaded bytes in the
 * WMTS database cache. The two overrides give the address and the storage step to the
 * DownloadTileWorker it extends. The request, the shared flags, the counter and the latch are all
 * handed to that superclass unchanged.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Downloads a tile of a WMTS layer with a GetTile request (key-value encoding).
 */
public class DownloadWMTSWorker extends DownloadTileWorker {
    /**
     * The layer's WMTS settings: base address, layer names, tile matrix set, optional tile matrix
     * template and reference system.
     */
    private final LayerWmts layerData;

    public DownloadWMTSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWork, AtomicBoolean allTilesOk, AtomicLong tilePerScaleCounter,
                              int layerId, LayerWmts layerData, TileUrl tile, MapViewSettings mapViewSettings, CountDownLatch latch) {
        super(context, client, doingWork, allTilesOk, tilePerScaleCounter, layerId, tile, mapViewSettings, latch);
        // Kept for both overrides; nothing else here reads it.
        this.layerData = layerData;
    }

    @Override
    protected String getTileAddress() {
        // With a template, the tile fills it to give the matrix identifier. Without one, the zoom
        // is sent as a plain number, so zoom 7 gives TILEMATRIX=7.
        String tileMatrix = layerData.getTileMatrixTemplate() != null ? tile.fill(layerData.getTileMatrixTemplate()) : String.valueOf(tile.getZoom());
        // Uri.Builder percent-encodes each appended value. The row is the tile's Y and the column
        // its X, so a tile x=3, y=5 gives TILEROW=5&TILECOL=3. Style, format and version are
        // fixed, so every tile is asked for as PNG.
        return Uri.parse(layerData.getBaseUrl()).buildUpon()
                .appendQueryParameter("SERVICE", "WMTS")
                .appendQueryParameter("REQUEST", "GetTile")
                .appendQueryParameter("VERSION", "1.0.0")
                .appendQueryParameter("LAYER", layerData.getWmtsLayers())
                .appendQueryParameter("STYLE", "default")
                .appendQueryParameter("FORMAT", "image/png")
                .appendQueryParameter("TILEMATRIXSET", layerData.getTileMatrixSet())
                .appendQueryParameter("TILEMATRIX", tileMatrix)
                .appendQueryParameter("TILEROW", String.valueOf(tile.getY()))
                .appendQueryParameter("TILECOL", String.valueOf(tile.getX()))
                .build().toString();
    }

    @Override
    protected void store(byte[] blob) throws IOException {
        // The layer id, the layer's reference system and the tile are all passed as the cache key
        // for the blob.
        WMTSDatabaseCache.putBlob(layerId, layerData.getCrs(), tile, blob);
    }
}
