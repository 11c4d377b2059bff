package pl.com.norveno.android.libs.mapdata.db;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;

/**
 * Which of the project's raster database files new rasters go to: the one with the highest
 * index that holds rasters, or the first.
 */
public final class RasterQueryHelper {

    private RasterQueryHelper() {
    }

    public static int getCurrentDbIndex(MetaDatabaseHelper helper) throws SQLException {
        String[] max = helper.getDaoFor(LayerRaster.class).queryRaw("SELECT MAX(db_index) FROM layer_raster").getFirstResult();
        return max == null || max[0] == null ? 0 : Integer.parseInt(max[0]);
    }

    public static int getNextDbIndex(MetaDatabaseHelper helper) throws SQLException {
        return getCurrentDbIndex(helper) + 1;
    }
}
