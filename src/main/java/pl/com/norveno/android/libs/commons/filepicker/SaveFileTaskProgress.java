/*
 * Carries one percent-done value from SaveFileTask to its feedback's onProgressChanged.
 */
package pl.com.norveno.android.libs.commons.filepicker;

public class SaveFileTaskProgress {
    /**
     * Percent done, 0 to 100.
     */
    public final int progress;

    public SaveFileTaskProgress(int progress) {
        this.progress = progress;
    }
}
