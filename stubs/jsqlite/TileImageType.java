/*
 * Replacement for the jsqlite binding: the image format of the tiles a raster is stored in.
 */
package jsqlite;

public enum TileImageType {
    PNG
}
