package pl.com.norveno.android.geo;

import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The selection that the map highlights: its records and their extent.
 */
public class SelectionLayerManager {
    private RecordSelectionInfo selection;

    public void setSelection(RecordSelectionInfo selection) {
        setSelection(selection, true);
    }

    /**
     * With refresh the map is drawn again.
     */
    public void setSelection(RecordSelectionInfo selection, boolean refresh) {
        this.selection = selection;
        if (refresh) {
            onSelectionStyleChanged();
        }
    }

    public boolean isSelectionEmpty() {
        return selection == null || selection.keys == null || selection.keys.isEmpty();
    }

    /**
     * The extent of the selected records, null without any.
     */
    public MapExtent getSelectionExtent() {
        if (isSelectionEmpty()) {
            return null;
        }
        String[] keys = new String[selection.keys.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = String.valueOf(selection.keys.get(i));
        }
        try {
            return AMLDatabase.getInstance().getExtent(selection.referencedTable,
                    "PK_UID IN (" + TextUtils.join(",", Collections.nCopies(keys.length, "?")) + ")", keys);
        } catch (jsqlite.Exception e) {
            Log.w(SelectionLayerManager.class.getSimpleName(), "Cannot read the selection's extent", e);
            return null;
        }
    }

    /**
     * Drops the selection and draws the map without it.
     */
    public void clearSelection() {
        setSelection(null, true);
    }

    /**
     * Drops what is known of the selection, without drawing.
     */
    public void clearSelectionInfo() {
        selection = null;
    }

    /**
     * Draws the selection again, in its new style.
     */
    public void onSelectionStyleChanged() {
        MapComponent.getInstance().invalidateMapView();
    }
}
