/*
 * Starts project export, copy, removal and import as background ProjectCommonTask instances that
 * report to the owning activity, which must implement ProjectTaskFeedback. Each public method
 * reads its user messages from resources on the calling thread, builds a task tagged with its
 * ProjectTaskTag, and hands it to run, which records it as the current task. A task kept across a
 * configuration change can be passed to updateTask on the new instance, so its reports reach the
 * recreated activity.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Runs the project tasks (export to zip, import from zip, copy, remove) one at a time in the
 * background for an activity that implements ProjectTaskFeedback.
 */
public class ProjectManagementTasks {
    private static final String TAG = ProjectManagementTasks.class.getSimpleName();

    private final Activity activity;
    private final ProjectTaskFeedback feedback;
    /**
     * Only the last task started or set through updateTask; earlier tasks are not tracked here.
     */
    private ProjectCommonTask currentTask;

    public ProjectManagementTasks(Activity activity) {
        this.activity = activity;
        // The cast throws ClassCastException at construction when the activity does not implement
        // ProjectTaskFeedback.
        this.feedback = (ProjectTaskFeedback) activity;
    }

    public ProjectCommonTask getCurrentTask() {
        return currentTask;
    }

    /**
     * Null clears the current task; a non-null task is pointed at this instance's feedback.
     */
    public void updateTask(ProjectCommonTask task) {
        currentTask = task;
        if (task != null) {
            task.setFeedback(feedback);
        }
    }

    private static File projectDir(String name) {
        return new File(AppProperties.getInstance().getProjectsPath(), name);
    }

    private void run(ProjectCommonTask task) {
        currentTask = task;
        // The thread pool executor lets this task run beside other AsyncTasks instead of waiting
        // in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void exportProject(final String name) {
        // Messages are resolved here, on the calling thread, so the background code uses only
        // these captured strings.
        final String progress = activity.getString(R.string.project_task_exporting, name);
        run(new ProjectCommonTask(ProjectTaskTag.ZIP_TASK, feedback) {
            @Override
            protected ProjectTaskResult doInBackground(Void... voids) {
                publishProgress(progress);
                try {
                    // On success resultMsg carries the zip's absolute path instead of a message;
                    // on failure it is null.
                    return new ProjectTaskResult(true, MapProjectExporter.zipProject(name).getAbsolutePath());
                } catch (IOException e) {
                    Log.e(TAG, "Export failed", e);
                    return new ProjectTaskResult(false, null);
                }
            }
        });
    }

    public void copyProject(final String sourceName, final String newName) {
        final String progress = activity.getString(R.string.project_task_copying, sourceName);
        final String done = activity.getString(R.string.project_task_copied, newName);
        final String failed = activity.getString(R.string.project_task_copy_failed, sourceName);
        run(new ProjectCommonTask(ProjectTaskTag.COPY_TASK, feedback) {
            @Override
            protected ProjectTaskResult doInBackground(Void... voids) {
                publishProgress(progress);
                try {
                    FileHelper.copyDirectoryWithContent(projectDir(sourceName), projectDir(newName));
                    return new ProjectTaskResult(true, done);
                } catch (IOException e) {
                    Log.e(TAG, "Copy failed", e);
                    // Removes whatever was copied before the error, so no partial project remains
                    // under the new name.
                    FileHelper.deleteDirectoryWithContent(projectDir(newName));
                    return new ProjectTaskResult(false, failed);
                }
            }
        });
    }

    /**
     * A silent removal reports nothing to the user.
     */
    public void removeProject(final String name, final boolean silent) {
        final String progress = activity.getString(R.string.project_task_removing, name);
        final String done = activity.getString(R.string.project_task_removed, name);
        final String failed = activity.getString(R.string.project_task_remove_failed, name);
        run(new ProjectCommonTask(ProjectTaskTag.REMOVE_TASK, feedback) {
            @Override
            protected ProjectTaskResult doInBackground(Void... voids) {
                if (!silent) {
                    publishProgress(progress);
                }
                boolean removed = FileHelper.deleteDirectoryWithContent(projectDir(name));
                // A silent removal returns a null message; otherwise, for example, a failed delete
                // gives success false with the failure message.
                return new ProjectTaskResult(removed, silent ? null : removed ? done : failed);
            }
        });
    }

    /**
     * Unpacks a project zip into a new project of the given name. A failed import leaves nothing
     * behind.
     */
    public void importProject(final File zip, final String name) {
        final String progress = activity.getString(R.string.project_task_importing, name);
        final String failed = activity.getString(R.string.project_task_import_failed, name);
        run(new ProjectCommonTask(ProjectTaskTag.UNZIP_TASK, feedback) {
            @Override
            protected ProjectTaskResult doInBackground(Void... voids) {
                publishProgress(progress);
                File dir = projectDir(name);
                try {
                    FileHelper.unzip(zip, dir);
                    return new ProjectTaskResult(true, name);
                } catch (IOException e) {
                    Log.e(TAG, "Import failed", e);
                    // Deletes the partly unpacked folder; on success resultMsg is the project name
                    // rather than a message.
                    FileHelper.deleteDirectoryWithContent(dir);
                    return new ProjectTaskResult(false, failed);
                }
            }
        });
    }
}
