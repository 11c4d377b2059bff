/*
 * Replacement for the jsqlite binding: collects the rows of Database.exec, up to a maximum.
 */
package jsqlite;

import java.util.Vector;

public class TableResult implements Callback {
    public String[] column = new String[0];
    public Vector<String[]> rows = new Vector<>();
    public int nrows;
    public int ncolumns;
    public boolean atmaxrows;
    private final int maxrows;

    public TableResult() {
        this(0);
    }

    public TableResult(int maxrows) {
        this.maxrows = maxrows;
    }

    @Override
    public void columns(String[] names) {
        column = names;
        ncolumns = names.length;
    }

    /**
     * Drops the types, which jsqlite's TableResult keeps in a public types field.
     */
    @Override
    public void types(String[] types) {
    }

    @Override
    public boolean newrow(String[] row) {
        if (maxrows > 0 && nrows >= maxrows) {
            atmaxrows = true;
            return true;
        }
        rows.add(row);
        nrows++;
        return false;
    }
}
