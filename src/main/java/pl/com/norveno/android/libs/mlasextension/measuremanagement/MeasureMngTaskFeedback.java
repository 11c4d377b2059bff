/*
 * Callback interface through which measurement tasks report progress text and their final outcome.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

/**
 * Feedback from Measure management task
 */
public interface MeasureMngTaskFeedback {
    void onTaskFinish(MeasureMngTaskTag taskTag, boolean result, String msg, boolean ignoreXmlValidation);
    void onTaskProgressChange(String status);
}
