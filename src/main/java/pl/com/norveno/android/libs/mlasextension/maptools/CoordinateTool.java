/*
 * Reacts to each broadcast by taking the pixel in the intent's CENTER_POINT_EXTRA, or the centre
 * of the visible extent when there is none, as a map point in the project EPSG code. It then
 * transforms that point to WGS 84 and shows both positions in two info panels. The two panel
 * fields record whether each panel was added yet, so the first valid broadcast adds the panels and
 * later ones update them in place. An invalid point returns before either panel changes.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.infopanels.InfoPanelManager;
import pl.com.norveno.android.mapview.infopanels.models.CoordsMapInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.CoordsWgsInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

/**
 * Answers "mapView:startCoordinateTool": the info panels show the coordinates of the map's centre,
 * or of the pixel the action names, in the project's system and in WGS 84.
 */
public class CoordinateTool extends BroadcastReceiver {
    /**
     * Manager that owns both panels; every add and update goes through it.
     */
    private final InfoPanelManager panels;
    /**
     * Null until the first valid broadcast; afterwards the model last shown in the project-system
     * panel, which tells show to update rather than add.
     */
    private InfoModel mapPanel;
    private InfoModel wgsPanel;

    public CoordinateTool(InfoPanelManager panels) {
        this.panels = panels;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MapComponent map = MapComponent.getInstance();
        PointF pixel = intent.getParcelableExtra(ToolbarItem.CENTER_POINT_EXTRA);
        // With no pixel extra, the visible centre is reported, so a broadcast carrying no point
        // still gives coordinates.
        MapPoint point = pixel == null ? map.getVisibleExtent().getCenter() : map.toMapPoint(pixel);
        if (point.isInvalid()) {
            return;
        }
        // The project EPSG code is both the format argument of the first panel's title and the
        // source system of the transformation.
        int epsg = AppProperties.getInstance().getProjectEpsg();
        // The result's x is longitude and y latitude, which is why the second panel lists wgs.y
        // under φ and wgs.x under λ.
        MapPoint wgs = new SRSTransformation(epsg, MapComponent.WGS84).transform(point);
        String mapTitle = context.getString(R.string.coordinate_tool_map_title, epsg);
        String wgsTitle = context.getString(R.string.coordinate_tool_wgs_title);
        // Locale.ENGLISH keeps a dot as decimal separator on any device; X and Y get two decimals,
        // so 512345.678 becomes "X: 512345.68", while the degrees below get six.
        mapPanel = show(mapPanel, new CoordsMapInfoModel(mapTitle, mapTitle,
                String.format(Locale.ENGLISH, "X: %.2f", point.x), String.format(Locale.ENGLISH, "Y: %.2f", point.y)));
        wgsPanel = show(wgsPanel, new CoordsWgsInfoModel(wgsTitle, wgsTitle,
                String.format(Locale.ENGLISH, "φ: %.6f°", wgs.y), String.format(Locale.ENGLISH, "λ: %.6f°", wgs.x)));
    }

    /**
     * When shown is null the panel is added and the manager's returned model is kept; otherwise
     * the panel is updated and the new model returned, so the caller's field always holds the
     * latest model.
     */
    private InfoModel show(InfoModel shown, InfoModel model) {
        if (shown == null) {
            return panels.addInfoPanel(model);
        }
        panels.updateInfoPanel(model);
        return model;
    }
}
