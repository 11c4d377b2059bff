/*
 * Replacement for the jsqlite binding: open flags.
 */
package jsqlite;

public final class Constants {
    public static final int SQLITE_OPEN_READONLY = 0x00000001;
    public static final int SQLITE_OPEN_READWRITE = 0x00000002;
    public static final int SQLITE_OPEN_CREATE = 0x00000004;

    private Constants() {
    }
}
