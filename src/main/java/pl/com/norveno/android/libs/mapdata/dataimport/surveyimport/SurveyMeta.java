package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

/**
 * The GPS reading of one vertex of a surveyed object; the optional values may be null.
 */
public class SurveyMeta {
    public String guid;
    public int vectorIdx;
    public String surveyMethod;
    public Double heightAmsl;
    public Double heightGeoid;
    public double xProject;
    public double yProject;
    public double longitude;
    public double latitude;
    public Double pdop;
    public Double hrms;
    public Double vrms;
    public Integer fixedSats;
    public Integer gpsStatus;
}
