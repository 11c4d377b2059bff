package pl.com.norveno.android.libs.commons.filepicker;

import android.net.Uri;

/**
 * A transfer from source to destination, either of them a file: or content: Uri.
 */
public class SaveFileRequest {
    public final Uri source;
    public final Uri destination;

    public SaveFileRequest(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }
}
