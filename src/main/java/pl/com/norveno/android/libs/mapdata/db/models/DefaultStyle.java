/*
 * ORMLite mapping of a default_style row: the name of a kind and its SLD document.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A style new layers of a kind start from, such as "default_raster".
 */
@DatabaseTable(tableName = "default_style")
public class DefaultStyle {
    /**
     * Filled in by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private String name;
    /**
     * LONG_STRING keeps SLD documents of any length, matching the TEXT column.
     */
    @DatabaseField(columnName = "sld_xml", dataType = DataType.LONG_STRING)
    private String sldXml;

    public String getName() {
        return name;
    }

    public String getSldXml() {
        return sldXml;
    }
}
