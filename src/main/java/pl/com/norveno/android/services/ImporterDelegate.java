package pl.com.norveno.android.services;

import android.content.Context;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * What an importer reports its outcome through, and the meta database it writes the layers to.
 */
public interface ImporterDelegate {

    MetaDatabaseHelper getHelper();

    Context getContext();

    void onImportFinished(boolean successful);

    void onTableExists(String tableName);

    void onTableNameExists(String tableName);

    void onTooManyRasters(int rastersQuantity);
}
