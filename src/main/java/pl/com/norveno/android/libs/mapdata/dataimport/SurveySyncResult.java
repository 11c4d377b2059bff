package pl.com.norveno.android.libs.mapdata.dataimport;

import java.util.List;

/**
 * The outcome of a sync of survey layers: whether it went through, the layers it changed and a
 * message for the user, if any.
 */
public class SurveySyncResult {
    private final boolean success;
    private final List<String> importedLayers;
    private final String message;

    public SurveySyncResult(boolean success, List<String> importedLayers) {
        this(success, importedLayers, null);
    }

    public SurveySyncResult(boolean success, List<String> importedLayers, String message) {
        this.success = success;
        this.importedLayers = importedLayers;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
