/*
 * Wraps an Android Context and a progress listener, so import code can fetch strings, raw text and
 * resource names and report progress without holding the Context itself.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.Context;

import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;

/**
 * What an import into the AML database reads its texts and scripts from and reports its progress to.
 */
public class AMLDatabaseImportContext {

    public interface ProgressListener {
        void onProgress(String message);
    }

    private final Context context;
    private final ProgressListener listener;

    public AMLDatabaseImportContext(Context context, ProgressListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public String getStringResources(int resId) {
        return context.getString(resId);
    }

    public String getTextFromRawResources(int rawResId) {
        // Decodes the raw resource as UTF-8, whatever the device's default charset.
        return new RawResourcesTextReader(context.getResources(), "UTF-8").readText(rawResId);
    }

    public String getResourceEntryName(int resId) {
        return context.getResources().getResourceEntryName(resId);
    }

    public void publishProgress(String message) {
        // Forwards each message to the listener given at construction.
        listener.onProgress(message);
    }
}
