/*
 * Builds the toolbar item lists for the map screen through a shared singleton instance. Each list
 * depends on the orientation value: 2 gives a short two-item list, and any other value gives the
 * full tool set. The context list adds the mTaks identification item only when the
 * "pl.com.taxusit.mtaks" package is installed. That check queries the PackageManager on every
 * call, so an install or removal shows up the next time the list is built. No forest tools are
 * provided, and every call returns new item instances.
 */
package pl.com.norveno.android.apps.tmap.toolbar;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.mlas.toolbar.ExtentPickerToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureAreaToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.MeasureLineToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.PrintMapToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToFullExtentToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ZoomToOneKmExtentToolbarItem;
import pl.com.norveno.android.libs.mlasextension.toolbar.LayerMeasurementToolbarItem;
import pl.com.norveno.android.libs.mlasextension.toolbar.MtaksIdentificationToolbarItem;
import pl.com.norveno.android.libs.mlasextension.toolbar.ObjectIdentificationToolbarItem;
import pl.com.norveno.android.libs.mlasextension.toolbar.SearchToolbarItem;

public class TMapToolbarItemListFactory extends ToolbarItemListFactory {

    /**
     * All callers share this instance; it holds no state, so the lists it returns are independent.
     */
    public static final TMapToolbarItemListFactory INSTANCE = new TMapToolbarItemListFactory();
    private static final String MTAKS_PACKAGE = "pl.com.taxusit.mtaks";

    @Override
    public List<ToolbarItem> getContextToolbarItems(int orientation, Context context) {
        // Lists built with Arrays.asList have a fixed size, so callers can replace entries but
        // cannot add or remove them.
        if (2 == orientation) {
            return Arrays.asList(new ExtentPickerToolbarItem(), new ZoomToOneKmExtentToolbarItem());
        } else {
            if (!isMTaksItemVisible(context)) {
                return Arrays.asList(new MeasureLineToolbarItem(), new MeasureAreaToolbarItem(),
                        new ObjectIdentificationToolbarItem(), new GotoPointToolbarItem(), new ZoomToOneKmExtentToolbarItem());
            } else {
                // The only difference from the branch above is the MtaksIdentificationToolbarItem
                // after object identification.
                return Arrays.asList(new MeasureLineToolbarItem(), new MeasureAreaToolbarItem(),
                        new ObjectIdentificationToolbarItem(), new MtaksIdentificationToolbarItem(),
                        new GotoPointToolbarItem(), new ZoomToOneKmExtentToolbarItem());
            }
        }
    }

    @Override
    protected List<ToolbarItem> getMapToolbarItems(int orientation, Context context) {
        if (2 == orientation) {
            return Arrays.asList(new ExtentPickerToolbarItem(), new ZoomToFullExtentToolbarItem());
        } else {
            // TMapCoordinateToolbasItem appears only here, not in the context list, even though it
            // also implements ContextToolStarter.
            return Arrays.asList(
                    new SearchToolbarItem(),
                    new LayerMeasurementToolbarItem(),
                    new TMapCoordinateToolbasItem(),
                    new MeasureLineToolbarItem(),
                    new MeasureAreaToolbarItem(),
                    new GotoPointToolbarItem(),
                    new PrintMapToolbarItem(),
                    new ObjectIdentificationToolbarItem(),
                    new ZoomToFullExtentToolbarItem()
            );
        }
    }

    @Override
    protected List<ToolbarItem> getForestToolbarItems(int orientation) {
        // A new, empty, modifiable list is returned, so no forest tools are shown.
        return new ArrayList<ToolbarItem>();
    }

    private boolean isMTaksItemVisible(Context context) {
        return isPackageInstalled(MTAKS_PACKAGE, context.getPackageManager());
    }

    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flag 0 requests no extra package details; the call only needs to throw
            // NameNotFoundException when the package is absent.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
