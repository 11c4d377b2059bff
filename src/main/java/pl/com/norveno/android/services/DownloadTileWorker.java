/*
 * Each worker is one task of a tile download run. run checks the shared stop flag, lets the
 * subclass build the address, fetches it with the synchronous client and lets the subclass store
 * the bytes. The atomic flags, the counter and the latch are passed in from outside and can be
 * shared by the workers of one run.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Downloads one tile of a layer into the tile cache, unless the work was stopped. A failed
 * download marks the run as not all right; the latch counts down once whatever happens.
 */
abstract class DownloadTileWorker implements Runnable {
    private static final String TAG = DownloadTileWorker.class.getSimpleName();

    private final Context context;
    private final SyncHttpClient client;
    private final AtomicBoolean doingWork;
    private final AtomicBoolean allTilesOk;
    /**
     * Counts only the tiles that were both downloaded and stored.
     */
    private final AtomicLong tilePerScaleCounter;
    private final CountDownLatch latch;
    protected final int layerId;
    protected final TileUrl tile;
    protected final MapViewSettings mapViewSettings;

    DownloadTileWorker(Context context, SyncHttpClient client, AtomicBoolean doingWork, AtomicBoolean allTilesOk, AtomicLong tilePerScaleCounter,
                       int layerId, TileUrl tile, MapViewSettings mapViewSettings, CountDownLatch latch) {
        this.context = context;
        this.client = client;
        this.doingWork = doingWork;
        this.allTilesOk = allTilesOk;
        this.tilePerScaleCounter = tilePerScaleCounter;
        this.layerId = layerId;
        this.tile = tile;
        this.mapViewSettings = mapViewSettings;
        this.latch = latch;
    }

    protected abstract String getTileAddress();

    protected abstract void store(byte[] blob) throws IOException;

    @Override
    public void run() {
        try {
            // A stopped run returns at once, but the finally block still counts the latch down, so
            // a thread awaiting the latch is not left one short.
            if (!doingWork.get()) {
                return;
            }
            final String address = getTileAddress();
            // SyncHttpClient runs the request and its callbacks on this thread, so the handler has
            // finished before the latch counts down.
            client.get(context, address, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    try {
                        store(binaryData);
                        tilePerScaleCounter.incrementAndGet();
                    } catch (IOException e) {
                        // A storage failure goes through onFailure, so it is logged and clears
                        // allTilesOk like a failed download, and the counter is not incremented.
                        onFailure(statusCode, headers, binaryData, e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    Log.w(TAG, "Cannot download the tile " + address + " (" + statusCode + ")", error);
                    // This worker only clears the flag and never sets it back, so one failed tile
                    // marks the whole shared result as not all right.
                    allTilesOk.set(false);
                }
            });
        } finally {
            latch.countDown();
        }
    }
}
