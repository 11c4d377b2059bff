package pl.com.norveno.android.libs.commons.adapter;

/**
 * A row of an action list: an icon and a title, given as resources or as text.
 */
public class ActionItem {
    public final int iconResource;
    public final int titleResource;
    public final String title;

    public ActionItem(int iconResource, int titleResource) {
        this.iconResource = iconResource;
        this.titleResource = titleResource;
        this.title = null;
    }

    public ActionItem(int iconResource, String title) {
        this.iconResource = iconResource;
        this.titleResource = 0;
        this.title = title;
    }
}
