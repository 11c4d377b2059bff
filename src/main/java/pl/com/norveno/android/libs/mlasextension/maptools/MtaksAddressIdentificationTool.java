/*
 * Finds the adr_les value of the wydz_pol row whose polygon contains a point, then launches the
 * app of MTAKS_PACKAGE with that value under MTAKS_ADDRESS_EXTRA. Points come from map taps or
 * from showScreenPositionInfo, which converts a view pixel first. No matching polygon, a query
 * error, an invalid point or a package without a launch intent all give the same toast. In every
 * case the tool finishes afterwards when singleShowMode is set.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.widget.Toast;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;

/**
 * Finds the forest address of the subarea (wydz_pol) at the point and opens mTaks on it, with the
 * address under the extra the two apps share. In single show mode the tool ends after one point.
 */
public class MtaksAddressIdentificationTool extends CustomMapToolBase {
    private static final String MTAKS_PACKAGE = "pl.com.taxusit.mtaks";
    private static final String MTAKS_ADDRESS_EXTRA = "mtaks_address_extra";

    private final boolean singleShowMode;

    public MtaksAddressIdentificationTool(boolean singleShowMode) {
        this.singleShowMode = singleShowMode;
    }

    /**
     * Converts a view pixel to a map point and takes the same path as a tap, singleShowMode
     * included.
     */
    public void showScreenPositionInfo(float x, float y) {
        onMapTap(getMapView().getMapComponent().toMapPoint(new PointF(x, y)));
    }

    @Override
    public boolean onMapTap(MapPoint point) {
        Context context = getMapView().getContext();
        // An invalid point skips the query and is handled like a point outside every polygon.
        String address = point.isInvalid() ? null : addressAt(point);
        Intent mtaks = context.getPackageManager().getLaunchIntentForPackage(MTAKS_PACKAGE);
        if (address == null || mtaks == null) {
            Toast.makeText(context, R.string.mtaks_identification_no_subarea, Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(mtaks.putExtra(MTAKS_ADDRESS_EXTRA, address));
        }
        if (singleShowMode) {
            finishTool();
        }
        // The tap counts as handled even when only the toast was shown.
        return true;
    }

    private static String addressAt(MapPoint point) {
        int epsg = AppProperties.getInstance().getProjectEpsg();
        try {
            // The stored geometry is transformed into the project EPSG code so that ST_Contains
            // compares it with a point built in that same code; parameters 1 and 4 both take the
            // EPSG code.
            Stmt stmt = AMLDatabase.getInstance().prepare("SELECT adr_les FROM wydz_pol WHERE ST_Contains(Transform(Geometry, ?), MakePoint(?, ?, ?))");
            try {
                stmt.bind(1, epsg);
                stmt.bind(2, point.x);
                stmt.bind(3, point.y);
                stmt.bind(4, epsg);
                // Only the first matching row is used; no row gives null, which onMapTap turns
                // into the toast.
                return stmt.step() ? stmt.column_string(0) : null;
            } finally {
                // Runs on every path, including a failing bind or step.
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            // A database error is reported to the caller as no match.
            return null;
        }
    }
}
