package pl.com.norveno.android.libs.mapdata.projects;

import android.os.AsyncTask;

/**
 * A project task running in the background; its reports go to the feedback set last, so a task
 * kept across a configuration change reaches the recreated activity.
 */
public abstract class ProjectCommonTask extends AsyncTask<Void, String, ProjectTaskResult> {
    private final ProjectTaskTag tag;
    private ProjectTaskFeedback feedback;

    protected ProjectCommonTask(ProjectTaskTag tag, ProjectTaskFeedback feedback) {
        this.tag = tag;
        this.feedback = feedback;
    }

    public void setFeedback(ProjectTaskFeedback feedback) {
        this.feedback = feedback;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        feedback.updateProgress(values[0]);
    }

    @Override
    protected void onPostExecute(ProjectTaskResult result) {
        feedback.taskFinished(tag, result);
    }
}
