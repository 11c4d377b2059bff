package pl.com.norveno.android.libs.mapdata.db.cache;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jsqlite.Database;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The open cache database of the current project's map drawing, closed when the project changes,
 * and the tiles downloaded from tile and WMS servers, kept in the project's cache folder (a run
 * that makes a GeoPackage keeps its own, removed after the run).
 */
public final class WMSDatabaseCache {
    private static Database instance;

    private WMSDatabaseCache() {
    }

    public static synchronized void closeDbInstance() {
        if (instance != null) {
            try {
                instance.close();
            } catch (jsqlite.Exception e) {
                Log.w("WMSDatabaseCache", "Cannot close the cache", e);
            }
            instance = null;
        }
    }

    public static String getGeoPackageCacheDirPath() {
        return cacheDir("gpkg").getAbsolutePath();
    }

    /**
     * The stored tile, or null when it was not downloaded.
     */
    public static byte[] getBlobFileFromDB(TileUrl tile, int layerId, int crs, boolean geopackageCache) {
        return read(tileFile(geopackageCache ? "gpkg" : "wms", tile, layerId, crs));
    }

    public static void putBlob(TileUrl tile, int layerId, int crs, boolean geopackageCache, byte[] blob) throws IOException {
        write(tileFile(geopackageCache ? "gpkg" : "wms", tile, layerId, crs), blob);
    }

    static File tileFile(String kind, TileUrl tile, int layerId, int crs) {
        return new File(cacheDir(kind), layerId + "_" + crs + File.separator + tile.getZoom() + File.separator + tile.getX() + "_" + tile.getY() + ".tile");
    }

    static byte[] read(File file) {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            Log.w("WMSDatabaseCache", "Cannot read the tile " + file, e);
            return null;
        }
    }

    /**
     * Writes through a temporary file, so a reader never sees half a tile.
     */
    static void write(File file, byte[] blob) throws IOException {
        file.getParentFile().mkdirs();
        File part = File.createTempFile("tile", ".part", file.getParentFile());
        Files.write(part.toPath(), blob);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static File cacheDir(String kind) {
        AppProperties properties = AppProperties.getInstance();
        return new File(new File(new File(properties.getProjectsPath(), properties.getCurrentProjectName()), "cache"), kind);
    }
}
