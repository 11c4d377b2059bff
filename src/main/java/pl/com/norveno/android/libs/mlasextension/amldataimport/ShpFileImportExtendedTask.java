package pl.com.norveno.android.libs.mlasextension.amldataimport;

import pl.com.norveno.android.amldata.dataimport.ShpFileImportTask;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;

/**
 * The shapefile import of the forest data, as the extended app registers it.
 */
public class ShpFileImportExtendedTask extends ShpFileImportTask {
    public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new ShpFileImportTaskFactory() {
        @Override
        public ShpFileImportTask createTask() {
            return new ShpFileImportExtendedTask();
        }
    };
}
