package pl.com.norveno.android.amldata;

/**
 * The records of one layer that the user has selected, which the map shows highlighted.
 */
public class RecordSelectionService {
    private String selectedTable;

    public boolean isSelectionActive(String table) {
        return selectedTable != null && selectedTable.equalsIgnoreCase(table);
    }

    public void clearSelection() {
        selectedTable = null;
    }
}
