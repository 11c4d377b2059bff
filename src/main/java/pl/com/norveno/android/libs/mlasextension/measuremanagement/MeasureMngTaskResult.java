package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import java.io.File;

/**
 * A task's outcome: success, a message or a path, and the file the task worked on.
 */
public class MeasureMngTaskResult {
    public final boolean success;
    public final String resultMsg;
    public final File inFile;

    public MeasureMngTaskResult(boolean success, String resultMsg) {
        this(success, resultMsg, null);
    }

    public MeasureMngTaskResult(boolean success, String resultMsg, File inFile) {
        this.success = success;
        this.resultMsg = resultMsg;
        this.inFile = inFile;
    }
}
