package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;

import java.util.List;

/**
 * Builds the items of the map's toolbars; the app registers its own at start.
 */
public abstract class ToolbarItemListFactory {
    private static ToolbarItemListFactory instance;

    public static void registerInstance(ToolbarItemListFactory factory) {
        instance = factory;
    }

    public static ToolbarItemListFactory getInstance() {
        return instance;
    }

    public abstract List<ToolbarItem> getContextToolbarItems(int orientation, Context context);

    protected abstract List<ToolbarItem> getMapToolbarItems(int orientation, Context context);

    protected abstract List<ToolbarItem> getForestToolbarItems(int orientation);
}
