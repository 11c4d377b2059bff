package pl.com.norveno.android.amldata;

/**
 * The records of one layer that the user has selected, which the map shows highlighted.
 */
public class RecordSelectionService {
    private RecordSelectionInfo selection;

    public boolean isSelectionActive(String table) {
        return selection != null && selection.referencedTable.equalsIgnoreCase(table);
    }

    public RecordSelectionInfo getSelection() {
        return selection;
    }

    public void setSelection(RecordSelectionInfo selection) {
        this.selection = selection;
    }

    public void clearSelection() {
        selection = null;
    }
}
