package pl.com.norveno.android.amldata;

import java.util.List;

/**
 * A selection of records: the table they are in, the selection's description and the keys
 * (PK_UID) of the records.
 */
public class RecordSelectionInfo {
    public final String referencedTable;
    public final String description;
    public final List<Long> keys;

    public RecordSelectionInfo(String referencedTable, String description, List<Long> keys) {
        this.referencedTable = referencedTable;
        this.description = description;
        this.keys = keys;
    }
}
