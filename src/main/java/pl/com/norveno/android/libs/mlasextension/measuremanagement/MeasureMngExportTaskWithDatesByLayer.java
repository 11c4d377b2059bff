package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.support.v7.app.AppCompatActivity;

import java.io.File;

import pl.com.norveno.android.libs.mlasextension.dialogs.dto.LayerDTO;

/**
 * Exports measurement layers, each with the objects of its own date range, to a zipped package.
 */
public class MeasureMngExportTaskWithDatesByLayer extends MeasurementExportTaskBase<LayerDTO> {

    /**
     * @param multimediaDir the folder of the multimedia to take along, or null for none
     * @param openInGis not used by this export
     * @param keepPackageFolder whether the package's folder stays beside its zip
     */
    public MeasureMngExportTaskWithDatesByLayer(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, File multimediaDir,
                                                boolean openInGis, boolean keepPackageFolder, String encoding) {
        super(activity, measureMngFeedback, multimediaDir, encoding, true, keepPackageFolder);
    }

    @Override
    protected String[] describe(LayerDTO layer) {
        return new String[]{layer.layerFile, layer.layerName, layer.syncFrom, layer.syncTo};
    }
}
