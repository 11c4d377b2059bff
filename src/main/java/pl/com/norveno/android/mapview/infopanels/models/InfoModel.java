package pl.com.norveno.android.mapview.infopanels.models;

/**
 * What one info panel shows: its kind (which orders the panels) and its titles when open and when
 * closed.
 */
public abstract class InfoModel {
    private final int modelType;
    private final String titleOpened;
    private final String titleClosed;

    protected InfoModel(int modelType, String titleOpened, String titleClosed) {
        this.modelType = modelType;
        this.titleOpened = titleOpened;
        this.titleClosed = titleClosed;
    }

    public int getModelType() {
        return modelType;
    }

    public String getTitleOpened() {
        return titleOpened;
    }

    public String getTitleClosed() {
        return titleClosed;
    }
}
