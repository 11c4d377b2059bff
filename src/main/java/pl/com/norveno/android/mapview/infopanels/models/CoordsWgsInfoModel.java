/*
 * Holds a point's latitude and longitude as ready-made text for the WGS 84 panel, under model type
 * 10005. The values are shown as given, with no parsing or formatting here.
 */
package pl.com.norveno.android.mapview.infopanels.models;

/**
 * The WGS 84 coordinates panel: latitude and longitude of a point.
 */
public class CoordsWgsInfoModel extends InfoModel {
    public static final int TYPE = 10005;
    private final String latitude;
    private final String longitude;

    public CoordsWgsInfoModel(String titleOpened, String titleClosed, String latitude, String longitude) {
        super(TYPE, titleOpened, titleClosed);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
