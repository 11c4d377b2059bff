/*
 * Formats byte counts for display, using powers of 1024.
 */
package pl.com.norveno.android.libs.commons.util;

import java.util.Locale;

public final class SizePresenter {
    private static final String UNITS = "KMGTPE";

    private SizePresenter() {
    }

    /**
     * Bytes in binary units with one decimal: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Gives floor(log base 1024 of bytes); for example, 3145728 gives exp 2, which picks 'M'
        // at index 1 and shows "3.0 MB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(1024, exp), UNITS.charAt(exp - 1));
    }
}
