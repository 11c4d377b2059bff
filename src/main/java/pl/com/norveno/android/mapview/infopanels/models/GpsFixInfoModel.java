/*
 * Holds the display strings for a GPS fix panel, each field a ready-to-show String. The fields are
 * filled one by one through the setters or in bulk by setAllValues from a key-value map.
 * GpsFixInfoHolder reads the getters while its panel is expanded and hides any field that is null
 * or blank, so a field never set is never shown.
 */
package pl.com.norveno.android.mapview.infopanels.models;

import java.util.HashMap;

public class GpsFixInfoModel extends InfoModel {
    /**
     * Type code passed to the superclass by the constructor, so every instance carries it.
     */
    public static final int TYPE_GPS_FIX = 0x2711;
    private String accuracy;
    private String d3rms;
    private String hdop;
    private String hrms;
    private String pdop;
    private String rxb;
    private String tX;
    private String tY;
    private String vrms;
    private String age;
    private String state;
    private String sats;
    private String outOfGeoidFileRange;

    public GpsFixInfoModel() {
        super(TYPE_GPS_FIX, "","");
    }

    public String getPdop() {
        return pdop;
    }

    public void setPdop(String pdop) {
        this.pdop = pdop;
    }

    public String gettX() {
        return tX;
    }

    public void settX(String tX) {
        this.tX = tX;
    }

    public String gettY() {
        return tY;
    }

    public void settY(String tY) {
        this.tY = tY;
    }

    public String getVrms() {
        return vrms;
    }

    public void setVrms(String vrms) {
        this.vrms = vrms;
    }

    public String getD3rms() {
        return d3rms;
    }

    public void setD3rms(String d3rms) {
        this.d3rms = d3rms;
    }

    public String getHdop() {
        return hdop;
    }

    public void setHdop(String hdop) {
        this.hdop = hdop;
    }

    public String getHrms() {
        return hrms;
    }

    public void setHrms(String hrms) {
        this.hrms = hrms;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSats() {
        return sats;
    }

    public void setSats(String sats) {
        this.sats = sats;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getRxb() {
        return rxb;
    }

    public void setRxb(String rxb) {
        this.rxb = rxb;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getOutOfGeoidFileRange() {
        return outOfGeoidFileRange;
    }

    public void setOutOfGeoidFileRange(String outOfGeoidFileRange) {
        this.outOfGeoidFileRange = outOfGeoidFileRange;
    }

    /**
     * Copies known entries from the map and adds a label prefix to all but accuracy. A missing key
     * leaves that field unchanged, so repeated calls merge rather than reset. Only six keys are
     * read, so tX, tY, state, sats, age, rxb and outOfGeoidFileRange need their own setters.
     * Example: {"hdop"="0.9", "accuracy"="1.2 m"} gives hdop "HDOP: 0.9" and accuracy "1.2 m". A
     * present key with a null value yields text such as "PDOP: null", and a null map throws
     * NullPointerException.
     */
    public void setAllValues(HashMap<String, String> gpsFixValues) {
        // Because the label is always added, an empty value still gives the non-blank "HDOP: ",
        // which the view holder shows rather than hides.
        if (gpsFixValues.containsKey("hdop")){
            setHdop("HDOP: " + gpsFixValues.get("hdop"));
        }
        if (gpsFixValues.containsKey("accuracy")){
            setAccuracy(gpsFixValues.get("accuracy"));
        }
        if (gpsFixValues.containsKey("pdop")){
            setPdop("PDOP: " + gpsFixValues.get("pdop"));
        }
        if (gpsFixValues.containsKey("hrms")){
            setHrms("H RMS: " + gpsFixValues.get("hrms"));
        }
        if (gpsFixValues.containsKey("vrms")){
            setVrms("V RMS: " + gpsFixValues.get("vrms"));
        }
        if (gpsFixValues.containsKey("d3rms")){
            setD3rms("3D RMS: " + gpsFixValues.get("d3rms"));
        }
    }
}
