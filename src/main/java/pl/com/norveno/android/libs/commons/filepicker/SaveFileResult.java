/*
 * Outcome of one transfer: success or failure, plus the destination Uri, which SaveFileTask fills
 * in even on failure.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.net.Uri;

public class SaveFileResult {
    public enum SaveFileResultEnum {
        SUCCESS,
        FAILURE
    }

    public final SaveFileResultEnum result;
    public final Uri destination;

    public SaveFileResult(SaveFileResultEnum result, Uri destination) {
        this.result = result;
        this.destination = destination;
    }
}
