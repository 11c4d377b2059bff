/*
 * Holds the azimuth and distance to a target as ready-made text under model type 10002. Every
 * field is final, so GotoPointTool builds a new model on each GPS change.
 */
package pl.com.norveno.android.mapview.infopanels.models;

/**
 * The go-to panel: the azimuth and the distance to the point.
 */
public class GoToInfoModel extends InfoModel {
    public static final int TYPE = 10002;
    private final String azimuth;
    private final String distance;

    public GoToInfoModel(String titleOpened, String titleClosed, String azimuth, String distance) {
        super(TYPE, titleOpened, titleClosed);
        this.azimuth = azimuth;
        this.distance = distance;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public String getDistance() {
        return distance;
    }
}
