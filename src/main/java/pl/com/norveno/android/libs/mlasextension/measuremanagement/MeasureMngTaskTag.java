package pl.com.norveno.android.libs.mlasextension.measuremanagement;

/**
 * Which task reports its end.
 */
public enum MeasureMngTaskTag {
    UNZIP_TASK,
    IMPORT_TASK,
    EXPORT_TASK,
    CLEAR_LAYER_TASK
}
