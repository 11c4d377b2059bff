/*
 * Replacement for the jsqlite binding: receives the rows of Database.exec.
 */
package jsqlite;

public interface Callback {
    void columns(String[] names);

    void types(String[] types);

    boolean newrow(String[] row);
}
