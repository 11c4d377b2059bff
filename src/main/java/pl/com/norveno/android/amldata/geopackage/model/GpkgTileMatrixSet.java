package pl.com.norveno.android.amldata.geopackage.model;

/**
 * A row of gpkg_tile_matrix_set: a tile table's reference system and bounds.
 */
public class GpkgTileMatrixSet {
    public String tableName;
    public Integer srsId;
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;
}
