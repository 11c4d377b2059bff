/*
 * Fills the layer's base URL template with the tile to get the download address, and stores the
 * downloaded bytes in the tile cache under the layer's id and system. Running, counting and error
 * handling come from DownloadTileWorker.
 */
package pl.com.norveno.android.services;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Downloads a tile of a tile service layer from its address template.
 */
public class DownloadTMSWorker extends DownloadTileWorker {
    private final LayerTms layerData;

    public DownloadTMSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWork, AtomicBoolean allTilesOk, AtomicLong tilePerScaleCounter,
                             int layerId, LayerTms layerData, TileUrl tile, MapViewSettings mapViewSettings, CountDownLatch latch) {
        super(context, client, doingWork, allTilesOk, tilePerScaleCounter, layerId, tile, mapViewSettings, latch);
        this.layerData = layerData;
    }

    @Override
    protected String getTileAddress() {
        return tile.fill(layerData.getBaseUrl());
    }

    @Override
    protected void store(byte[] blob) throws IOException {
        // The GeoPackage flag is always false for these tiles, whereas the WMS worker passes the
        // run's flag.
        WMSDatabaseCache.putBlob(tile, layerId, layerData.getCrs(), false, blob);
    }
}
