package pl.com.norveno.android.libs.mlasextension.amldataimport;

import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;

public class ShpFileImportExtendedTask {
    public static final ShpFileImportTaskFactory DEFAULT_FACTORY = new ShpFileImportTaskFactory() {
    };
}
