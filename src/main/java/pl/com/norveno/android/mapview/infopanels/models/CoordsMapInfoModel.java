package pl.com.norveno.android.mapview.infopanels.models;

/**
 * The map coordinates panel: X and Y of a point in the map's system.
 */
public class CoordsMapInfoModel extends InfoModel {
    public static final int TYPE = 10004;
    private final String x;
    private final String y;

    public CoordsMapInfoModel(String titleOpened, String titleClosed, String x, String y) {
        super(TYPE, titleOpened, titleClosed);
        this.x = x;
        this.y = y;
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }
}
