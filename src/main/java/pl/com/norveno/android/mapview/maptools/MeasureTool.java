package pl.com.norveno.android.mapview.maptools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.infopanels.models.MeasureInfoModel;

/**
 * Measures a line, or an area, through the points the user taps: the info panel shows the azimuth
 * of the last side, the length (of an area, its perimeter) and the area. A project system in
 * degrees is measured in metres around the first point.
 */
public class MeasureTool extends CustomMapToolBase {
    private final boolean area;
    private final List<double[]> points = new ArrayList<>();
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
        MapPoint origin = points.isEmpty() ? point : new MapPoint(points.get(0)[2], points.get(0)[3]);
        double[] offset = getMapView().getMapComponent().metresOffset(origin, point);
        points.add(new double[]{offset[0], offset[1], point.x, point.y});
        MeasureInfoModel updated = measure();
        ((MapView) getMapView()).getInfoPanelManager().updateInfoPanel(updated);
        panel = updated;
        return true;
    }

    private MeasureInfoModel measure() {
        double length = 0;
        double doubledArea = 0;
        for (int i = 1; i < points.size(); i++) {
            length += Math.hypot(points.get(i)[0] - points.get(i - 1)[0], points.get(i)[1] - points.get(i - 1)[1]);
        }
        if (area && points.size() > 2) {
            double[] first = points.get(0);
            double[] last = points.get(points.size() - 1);
            length += Math.hypot(first[0] - last[0], first[1] - last[1]);
            for (int i = 0; i < points.size(); i++) {
                double[] a = points.get(i);
                double[] b = points.get((i + 1) % points.size());
                doubledArea += a[0] * b[1] - b[0] * a[1];
            }
        }
        String azimuth = "";
        if (points.size() > 1) {
            double[] from = points.get(points.size() - 2);
            double[] to = points.get(points.size() - 1);
            double degrees = Math.toDegrees(Math.atan2(to[0] - from[0], to[1] - from[1]));
            azimuth = String.format(Locale.ENGLISH, "%.1f°", (degrees + 360) % 360);
        }
        return model(azimuth, String.format(Locale.ENGLISH, "%.2f m", length),
                area ? String.format(Locale.ENGLISH, "%.2f m²", Math.abs(doubledArea) / 2) : "");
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
