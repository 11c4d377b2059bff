/*
 * Carries the measure panel's azimuth, length and area as display text under model type 10003. The
 * fields are final, so MeasureTool builds a new model after every tap, and it passes an empty area
 * when measuring a line.
 */
package pl.com.norveno.android.mapview.infopanels.models;

/**
 * The measure panel: the azimuth, length and area measured.
 */
public class MeasureInfoModel extends InfoModel {
    public static final int TYPE = 10003;
    private final String azimuth;
    private final String length;
    private final String area;

    public MeasureInfoModel(String titleOpened, String titleClosed, String azimuth, String length, String area) {
        super(TYPE, titleOpened, titleClosed);
        this.azimuth = azimuth;
        this.length = length;
        this.area = area;
    }

    public String getAzimuth() {
        return azimuth;
    }

    public String getLength() {
        return length;
    }

    public String getArea() {
        return area;
    }
}
