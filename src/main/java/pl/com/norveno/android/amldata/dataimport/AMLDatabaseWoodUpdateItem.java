package pl.com.norveno.android.amldata.dataimport;

import pl.com.norveno.android.amldata.silp.SilpImportOptions;

/**
 * One data option of a SILP update with its years, whose old rows the update replaces.
 */
public class AMLDatabaseWoodUpdateItem {
    public final SilpImportOptions importOption;
    public final int from;
    public final int to;

    public AMLDatabaseWoodUpdateItem(SilpImportOptions importOption, int from, int to) {
        this.importOption = importOption;
        this.from = from;
        this.to = to;
    }
}
