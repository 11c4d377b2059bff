/*
 * Carries the survey panel's vertex, length and area as display text under model type 10006. All
 * three are final strings stored as passed, so a changed measurement needs a new model.
 */
package pl.com.norveno.android.mapview.infopanels.models;

/**
 * The survey panel: the vertex, length and area of the object measured.
 */
public class SurveyInfoModel extends InfoModel {
    public static final int TYPE = 10006;
    private final String vertex;
    private final String length;
    private final String area;

    public SurveyInfoModel(String titleOpened, String titleClosed, String vertex, String length, String area) {
        super(TYPE, titleOpened, titleClosed);
        this.vertex = vertex;
        this.length = length;
        this.area = area;
    }

    public String getVertex() {
        return vertex;
    }

    public String getLength() {
        return length;
    }

    public String getArea() {
        return area;
    }
}
