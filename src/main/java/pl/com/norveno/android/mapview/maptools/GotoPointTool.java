/*
 * Starts either straight from a given target or from a dialog where the user types X and Y. goTo
 * then zooms around the point, subscribes to GPS changes and adds a go-to panel. On each GPS
 * change, lead rebuilds the panel from the newest fix: it converts the WGS 84 position into the
 * project's system and turns the metre offset to the target into an azimuth and a distance.
 * recycleTool unsubscribes and removes the panel. The map view is cast to MapView to reach its
 * info panel manager.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Locale;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.infopanels.models.GoToInfoModel;

/**
 * Leads to a point, the one pressed on the map or one whose coordinates (in the project's system)
 * the user types: the map shows the point, and the info panel the azimuth and distance to it from
 * the GPS position, as the position changes.
 */
public class GotoPointTool extends CustomMapToolBase implements GpsMapComponent.GpsDataChangedListener {
    /**
     * Passed to zoomAround as the distance around the target.
     */
    private static final double HALF_SIDE_METRES = 500;

    private MapPoint target;
    private GoToInfoModel panel;

    public GotoPointTool(MapPoint target) {
        this.target = target;
    }

    @Override
    protected void executeTool() {
        if (target != null) {
            goTo(target);
            return;
        }
        final View view = View.inflate(getMapView().getContext(), R.layout.dialog_goto_point, null);
        new AlertDialog.Builder(getMapView().getContext())
                .setTitle(R.string.tool_goto_point)
                .setView(view)
                .setPositiveButton(R.string.goto_point_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // An empty or unparsable field throws NumberFormatException, which
                            // ends the tool instead of going anywhere.
                            goTo(new MapPoint(number(view, R.id.goto_point_x), number(view, R.id.goto_point_y)));
                        } catch (NumberFormatException e) {
                            finishTool();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel ends the tool, which makes the executor recycle it.
                        finishTool();
                    }
                })
                .show();
    }

    private static double number(View view, int id) {
        // Spaces are trimmed and a comma is read as the decimal point, so " 12,5 " gives 12.5.
        return Double.parseDouble(((EditText) view.findViewById(id)).getText().toString().trim().replace(',', '.'));
    }

    private void goTo(MapPoint point) {
        target = point;
        MapComponent map = getMapView().getMapComponent();
        try {
            // When zoomAround throws InvalidExtentException, the tool ends here, before the GPS
            // listener is registered or a panel is added.
            map.zoomAround(point, HALF_SIDE_METRES);
        } catch (InvalidExtentException e) {
            finishTool();
            return;
        }
        invalidateMapView();
        map.getGpsComponent().registerGpsDataChangedListener(this);
        // The first panel is built from the last known fix, so it shows values before the next GPS
        // update arrives.
        panel = lead(map.getGpsComponent().getLastGpsPacketData());
        ((MapView) getMapView()).getInfoPanelManager().addInfoPanel(panel);
    }

    /**
     * The azimuth and distance from the GPS position to the point.
     */
    private GoToInfoModel lead(GpsPacketData position) {
        String title = getMapView().getContext().getString(R.string.tool_goto_point);
        // With no fix yet, the azimuth row shows a no-position message and the distance stays
        // empty.
        if (position == null || !position.hasPosition()) {
            return new GoToInfoModel(title, title, getMapView().getContext().getString(R.string.goto_point_no_position), "");
        }
        // The GPS fix is WGS 84, with longitude as x and latitude as y. It is converted into the
        // project's system, in which the target's coordinates are read.
        MapPoint here = new SRSTransformation(MapComponent.WGS84, AppProperties.getInstance().getProjectEpsg())
                .transform(new MapPoint(position.longitude, position.latitude));
        double[] offset = MeasureHelper.metresOffset(new Coordinate(here.x, here.y), new Coordinate(target.x, target.y),
                AppProperties.getInstance().getProjectEpsg());
        // atan2 takes the first offset component first, so the angle runs from the second axis
        // towards the first. Adding 360 and taking the remainder maps −90° to 270°. For an offset
        // of 3 and 4, this gives 36.9° and a distance of 5.0 m.
        double azimuth = (Math.toDegrees(Math.atan2(offset[0], offset[1])) + 360) % 360;
        return new GoToInfoModel(title, title, String.format(Locale.ENGLISH, "%.1f°", azimuth),
                String.format(Locale.ENGLISH, "%.1f m", Math.hypot(offset[0], offset[1])));
    }

    @Override
    public void onStartUpdatingGps() {
    }

    @Override
    public void onStopUpdatingGps() {
    }

    @Override
    public void onDataChanged(GpsMapComponent gps) {
        // GPS updates are ignored until goTo has built a panel.
        if (panel != null) {
            panel = lead(gps.getLastGpsPacketData());
            ((MapView) getMapView()).getInfoPanelManager().updateInfoPanel(panel);
        }
    }

    @Override
    protected void recycleTool() {
        // This unregisters even when goTo never registered the listener.
        getMapView().getMapComponent().getGpsComponent().unregisterGpsDataChangedListener(this);
        if (panel != null) {
            ((MapView) getMapView()).getInfoPanelManager().removePanel(panel);
        }
    }
}
