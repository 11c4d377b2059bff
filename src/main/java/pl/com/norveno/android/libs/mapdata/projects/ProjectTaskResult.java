package pl.com.norveno.android.libs.mapdata.projects;

/**
 * How a project task ended. resultMsg is the exported zip's path for ZIP_TASK, the imported
 * project's name for UNZIP_TASK, and a message for the user otherwise.
 */
public class ProjectTaskResult {
    public final boolean success;
    public final String resultMsg;

    public ProjectTaskResult(boolean success, String resultMsg) {
        this.success = success;
        this.resultMsg = resultMsg;
    }
}
