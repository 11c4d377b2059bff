package pl.com.norveno.android.amldata.silp;

import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;

/**
 * One SILP package order: the data options and year range of the data tab, whether it updates
 * data already imported, and the service, layers and forestries it is ordered from.
 */
public class SilpImportConfig {
    private final String[] dataOptions;
    private final int fromDate;
    private final int toDate;
    private boolean update;
    private SilpConfiguration silpConfig;
    private String[] selectedLayers = new String[0];
    private String[] forestries = new String[0];

    public SilpImportConfig(String[] dataOptions, int fromDate, int toDate) {
        this.dataOptions = dataOptions;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public String[] getDataOptions() {
        return dataOptions;
    }

    public int getFromDate() {
        return fromDate;
    }

    public int getToDate() {
        return toDate;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public SilpConfiguration getSilpConfig() {
        return silpConfig;
    }

    public void setSilpConfig(SilpConfiguration silpConfig) {
        this.silpConfig = silpConfig;
    }

    public String[] getSelectedLayers() {
        return selectedLayers;
    }

    public String[] getForestries() {
        return forestries;
    }

    public void setForestries(String[] forestries) {
        this.forestries = forestries;
    }
}
