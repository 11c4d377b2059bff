package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.support.v7.app.AppCompatActivity;

/**
 * A measurement management task, which may outlive its activity and be handed to the new one.
 */
public interface MeasureMngCommonTask {
    void updateContext(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback);
}
