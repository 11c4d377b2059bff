package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.support.v7.app.AppCompatActivity;

import java.io.File;

import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Exports measurement tables, with the objects of the filter's dates if one is given, as a package
 * that the measurement import reads back; zipped if asked.
 */
public class MeasureMngExportTask extends MeasurementExportTaskBase<String> {
    private final ExportFilterParameters params;

    /**
     * @param openInGis not used by this export
     */
    public MeasureMngExportTask(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, File multimediaDir,
                                boolean openInGis, boolean createZipFile, ExportFilterParameters params) {
        super(activity, measureMngFeedback, multimediaDir, AppProperties.getInstance().getMeasurementCharset(), createZipFile, false);
        this.params = params == null ? new ExportFilterParameters() : params;
    }

    @Override
    protected String[] describe(String table) {
        return new String[]{table, table, params.getDateFrom(), params.getDateTo()};
    }
}
