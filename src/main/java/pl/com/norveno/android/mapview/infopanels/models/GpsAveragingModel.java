package pl.com.norveno.android.mapview.infopanels.models;

/**
 * The GPS averaging panel: how far the averaging of a point has come.
 */
public class GpsAveragingModel extends InfoModel {
    public static final int TYPE = 10007;
    private final String averaging;

    public GpsAveragingModel(String titleOpened, String titleClosed, String averaging) {
        super(TYPE, titleOpened, titleClosed);
        this.averaging = averaging;
    }

    public String getAveraging() {
        return averaging;
    }
}
