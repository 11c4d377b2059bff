/*
 * Keeps an attribute-filter record selection in step across RecordSelectionService, the map's
 * SelectionLayerManager and the attributes-filter button on MapViewExtended. handleIntent maps an
 * integer "ACTION" extra to the public operations. tableName and tableTitle are remembered when a
 * non-empty selection is shown or a loaded map reports selection info. showTable later hands them
 * to the StartActivityCallback. The button is set on when a selection is present and off when it
 * is cleared.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.content.Intent;
import android.widget.Toast;

import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.commons.AttributesFilterSelectionStyle;

public class AttributesFilterSelectionHandler {
    private final MapViewExtended mapView;
    private final StartActivityCallback startActivityCallback;
    private final RecordSelectionService selectionService;
    private String tableName;
    private String tableTitle;

    public AttributesFilterSelectionHandler(MapViewExtended mapView, StartActivityCallback startActivityCallback) {
        super();
        this.mapView = mapView;
        this.startActivityCallback = startActivityCallback;
        // The service is taken once from the factory singleton and used for the life of the
        // handler.
        this.selectionService = RecordSelectionServiceFactory.getInstance().getService();
    }

    public void handleIntent(final Intent data) {
        // A missing ACTION gives -1. That value, and any code outside 0 to 6, matches no case, so
        // nothing happens.
        int action = data.getIntExtra("ACTION", -1);
        switch (action) {
            case 0:
                String tableName = data.getStringExtra("TABLE_NAME");
                String tableTitle = data.getStringExtra("TABLE_TITLE");
                selectOnMap(tableName, tableTitle);
                break;
            case 1:
                showTable();
                break;
            case 2:
                zoomToSelection();
                break;
            case 3:
                clearSelection();
                break;
            case 4:
                String selectionColor = data.getStringExtra("SELECTION_COLOR");
                updateSelectionStyle(selectionColor);
                break;
            case 5:
                onSelectionCleared();
                break;
            case 6:
                clearSelectionData();
                break;
        }
    }

    public void selectOnMap(final String tableName, final String tableTitle) {
        try {
            // The table name and title are stored only if the selection turns out non-empty.
            // Otherwise the earlier values and the button state stay as they were.
            boolean showSelectedGeometries = showSelectedGeometries(true);
            if (showSelectedGeometries) {
                this.tableName = tableName;
                this.tableTitle = tableTitle;
                mapView.setAttributesFilterButtonSelected(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mapView.getContext(), R.string.attributes_filter_selection_show_on_map_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void showTable() {
        // The values may be null if no selection has yet been shown or loaded.
        startActivityCallback.startActivity(tableName, tableTitle);
    }

    public void zoomToSelection() {
        showSelectionOnMap();
    }

    public void clearSelection() {
        // Compared with clearSelectionData, this calls clearSelection on the layer manager instead
        // of clearSelectionInfo. Neither method resets tableName or tableTitle.
        selectionService.clearSelection();
        mapView.getMapComponent().getSelectionLayerManager().clearSelection();
        mapView.setAttributesFilterButtonSelected(false);
    }

    public void updateSelectionStyle(final String selectionColor) {
        AttributesFilterSelectionStyle.updateStyle(mapView.getContext(), selectionColor);
        mapView.getMapComponent().getSelectionLayerManager().onSelectionStyleChanged();
    }

    public void onSelectionCleared() {
        // Only the button is reset here. The service and the layer manager are left as they are.
        mapView.setAttributesFilterButtonSelected(false);
    }

    public void clearSelectionData() {
        selectionService.clearSelection();
        mapView.getMapComponent().getSelectionLayerManager().clearSelectionInfo();
        mapView.setAttributesFilterButtonSelected(false);
    }

    public void onMapLoaded(RecordSelectionInfo recordSelectionInfo) {
        if (recordSelectionInfo != null) {
            // The selection info sets the table for a later showTable.
            this.tableName = recordSelectionInfo.referencedTable;
            this.tableTitle = recordSelectionInfo.description;
            mapView.setAttributesFilterButtonSelected(true);
        } else {
            mapView.setAttributesFilterButtonSelected(false);
        }
    }

    public boolean showSelectedGeometries(boolean onLoad) {
        final RecordSelectionInfo selection = selectionService.getSelection();
        MapComponent mapComponent = mapView.getMapComponent();
        SelectionLayerManager selectionLayerManager = mapComponent.getSelectionLayerManager();
        selectionLayerManager.setSelection(selection);
        // The map zooms only on load, and only when the selection is non-empty and has an extent.
        // When onLoad is false, the selection is still pushed to the layer manager.
        if (!selectionLayerManager.isSelectionEmpty() && onLoad && selectionLayerManager.getSelectionExtent() != null) {
            mapComponent.setMapExtent(selectionLayerManager.getSelectionExtent(), -1.0);
            // After the zoom, tracking is turned off, but only while localization is enabled.
            if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
                mapComponent.getGpsComponent().setTrackingEnabled(false);
            }
        }
        // The result comes from the layer manager after setSelection, so it can be true even when
        // no zoom happened because the extent was null.
        return !selectionLayerManager.isSelectionEmpty();
    }

    public void showSelectionOnMap() {
        MapComponent mapComponent = mapView.getMapComponent();
        MapExtent selectionExtent = mapComponent.getSelectionLayerManager().getSelectionExtent();
        // With no selection extent, the map is left as it is.
        if (selectionExtent != null) {
            mapComponent.setMapExtent(selectionExtent, -1.0);
            if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
                mapComponent.getGpsComponent().setTrackingEnabled(false);
            }
        }
    }

    /**
     * This loads the service's selection into the layer manager through the two-argument
     * setSelection, passing false, and does not zoom or change the button. A null selection or a
     * missing map component leaves everything as it was.
     */
    public void prepareSelectionData() {
        final RecordSelectionInfo selection = selectionService.getSelection();
        if (selection != null) {
            MapComponent mapComponent = mapView.getMapComponent();
            if (mapComponent != null)
                mapComponent.getSelectionLayerManager().setSelection(selection, false);
        }
    }

    /**
     * The host opens the table view for the given table name and title.
     */
    public interface StartActivityCallback {
        public void startActivity(String tableName, String tableTitle);
    }
}
