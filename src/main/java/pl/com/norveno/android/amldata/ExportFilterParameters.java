package pl.com.norveno.android.amldata;

/**
 * Which surveyed objects an export takes: those added or changed from dateFrom and before dateTo
 * ("yyyy-MM-dd HH:mm:ss"); a missing bound does not limit.
 */
public class ExportFilterParameters {
    private String dateFrom;
    private String dateTo;

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }
}
