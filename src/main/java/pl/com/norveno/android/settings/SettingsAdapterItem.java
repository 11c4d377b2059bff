/*
 * Holds one settings row: id, type, optional icon resource, title, description, and a checked flag
 * that is the only field that can change after construction.
 */
package pl.com.norveno.android.settings;

/**
 * A row of the settings list. Types: TYPE_ITEM opens something, TYPE_CHECKBOX switches a setting,
 * TYPE_SEPARATOR heads a section.
 */
public class SettingsAdapterItem {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_CHECKBOX = 1;
    /**
     * No constant here has the value 2. SettingsAdapter tests only for TYPE_SEPARATOR and
     * TYPE_CHECKBOX, so any other value is drawn like TYPE_ITEM.
     */
    public static final int TYPE_SEPARATOR = 3;

    private final int id;
    private final int type;
    /**
     * Null means no icon is set.
     */
    private final Integer iconRes;
    private final String title;
    private final String description;
    /**
     * A Boolean, so it can be null; the adapter shows null as unchecked.
     */
    private Boolean checked;

    public SettingsAdapterItem(int id, int type, Integer iconRes, String title, String description, Boolean checked) {
        this.id = id;
        this.type = type;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public Integer getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
}
