/*
 * Receives a running project task's progress text and final result.
 */
package pl.com.norveno.android.libs.mapdata.projects;

public interface ProjectTaskFeedback {
    void updateProgress(String info);

    void taskFinished(ProjectTaskTag taskTag, ProjectTaskResult result);
}
