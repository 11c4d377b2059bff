/*
 * Maps one row of style_resources: the bytes of a named file and the group it was stored under.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file the styles use, such as a symbol font, kept in the meta database.
 */
@DatabaseTable(tableName = "style_resources")
public class StyleResource {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private String name;
    @DatabaseField(columnName = "resource_group")
    private String group;
    /**
     * The whole file is stored as one BYTE_ARRAY column, so reading the row loads all of it into
     * memory.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] data;

    /**
     * ORMLite needs this constructor, because it builds each row's object this way before filling
     * the fields.
     */
    public StyleResource() {
    }

    public StyleResource(String name, String group, byte[] data) {
        this.name = name;
        this.group = group;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public byte[] getData() {
        return data;
    }
}
