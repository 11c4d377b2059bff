package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A map of the project: its reference system and, through map_layer, its layers. Private maps
 * are the app's own and are not offered to the user.
 */
@DatabaseTable(tableName = "map")
public class Map {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private String name;
    @DatabaseField(canBeNull = false)
    private int crs;
    @DatabaseField
    private boolean alterable;
    @DatabaseField(columnName = "order_key")
    private int orderKey;
    @DatabaseField(columnName = "private")
    private boolean isPrivate;
    @DatabaseField
    private String attribution;

    public Map() {
    }

    public Map(String name, int crs) {
        this.name = name;
        this.crs = crs;
        this.alterable = true;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCrs() {
        return crs;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * The text that names the sources of the map's data, or null.
     */
    public String getAttribution() {
        return attribution;
    }
}
