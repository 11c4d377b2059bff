/*
 * Keeps the tapped points in order and, after each valid tap, rebuilds the whole measurement from
 * them and hands the new model to the info panel manager. The panel starts empty when the tool
 * executes and is removed when the tool is recycled. In area mode, the point list is closed back
 * to its first point, so the length is the perimeter.
 */
package pl.com.norveno.android.mapview.maptools;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.infopanels.models.MeasureInfoModel;

/**
 * Measures a line, or an area, through the points the user taps: the info panel shows the azimuth
 * of the last side, the length (of an area, its perimeter) and the area, measured as the survey
 * panel measures them (MeasureHelper).
 */
public class MeasureTool extends CustomMapToolBase {
    private final boolean area;
    /**
     * The tapped points in tap order, measured with the project's EPSG code.
     */
    private final List<Coordinate> points = new ArrayList<>();
    private MeasureInfoModel panel;

    public MeasureTool(boolean area) {
        this.area = area;
    }

    @Override
    protected void executeTool() {
        panel = model("", "", "");
        ((MapView) getMapView()).getInfoPanelManager().addInfoPanel(panel);
    }

    @Override
    public boolean onMapTap(MapPoint point) {
        if (point.isInvalid()) {
            return false;
        }
        points.add(new Coordinate(point.x, point.y));
        MeasureInfoModel updated = measure();
        ((MapView) getMapView()).getInfoPanelManager().updateInfoPanel(updated);
        // The field takes the new model after the update, so recycleTool removes the latest one.
        panel = updated;
        return true;
    }

    private MeasureInfoModel measure() {
        int srid = AppProperties.getInstance().getProjectEpsg();
        // A copy, so closing the ring for an area never adds the first point to the stored taps.
        List<Coordinate> line = new ArrayList<>(points);
        double squareMetres = 0;
        // A ring needs at least three points. With taps A, B and C, the line becomes A, B, C, A,
        // whose length is the perimeter. Below three taps, the area stays 0 and the length is that
        // of the open line.
        if (area && points.size() > 2) {
            line.add(points.get(0));
            GeometryFactory factory = new GeometryFactory();
            squareMetres = MeasureHelper.measurePolygonArea(factory.createPolygon(factory.createLinearRing(line.toArray(new Coordinate[0])), null), srid);
        }
        String azimuth = "";
        if (points.size() > 1) {
            // The azimuth is that of the last side only, from the second-to-last tap to the last,
            // normalised into 0–360 as in GotoPointTool.
            double[] offset = MeasureHelper.metresOffset(points.get(points.size() - 2), points.get(points.size() - 1), srid);
            double degrees = Math.toDegrees(Math.atan2(offset[0], offset[1]));
            azimuth = String.format(Locale.ENGLISH, "%.1f°", (degrees + 360) % 360);
        }
        return model(azimuth, MeasureHelper.getLengthWithUnit(getMapView().getContext(), MeasureHelper.measureLineLength(line, srid), LengthUnits.METER),
                area ? MeasureHelper.getAreaWithUnit(getMapView().getContext(), squareMetres, AreaUnits.SQ_METER) : "");
    }

    private MeasureInfoModel model(String azimuth, String length, String areaText) {
        String title = getMapView().getContext().getString(area ? R.string.tool_measure_area : R.string.tool_measure_line);
        return new MeasureInfoModel(title, title, azimuth, length, areaText);
    }

    @Override
    protected void recycleTool() {
        ((MapView) getMapView()).getInfoPanelManager().removePanel(panel);
    }
}
