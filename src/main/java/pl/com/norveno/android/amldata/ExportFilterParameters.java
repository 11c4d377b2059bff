package pl.com.norveno.android.amldata;

import java.util.ArrayList;
import java.util.List;

/**
 * Which surveyed objects an export takes: those added or changed from dateFrom and before dateTo
 * ("yyyy-MM-dd HH:mm:ss"); a missing bound does not limit.
 */
public class ExportFilterParameters {
    private String dateFrom;
    private String dateTo;

    public ExportFilterParameters() {
    }

    public ExportFilterParameters(String dateFrom, String dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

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

    /**
     * The condition on a survey table's dates (the change date, or else the addition date), with
     * a ? for each bound that getBounds gives, or null when nothing limits.
     */
    public String getCondition() {
        if (dateFrom == null && dateTo == null) {
            return null;
        }
        return (dateFrom == null ? "" : "coalesce(nullif(mod_date, ''), add_date) >= ?")
                + (dateFrom != null && dateTo != null ? " AND " : "")
                + (dateTo == null ? "" : "coalesce(nullif(mod_date, ''), add_date) < ?");
    }

    public List<String> getBounds() {
        List<String> bounds = new ArrayList<>();
        if (dateFrom != null) {
            bounds.add(dateFrom);
        }
        if (dateTo != null) {
            bounds.add(dateTo);
        }
        return bounds;
    }
}
