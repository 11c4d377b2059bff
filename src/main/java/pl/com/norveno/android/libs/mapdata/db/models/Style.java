/*
 * Maps one row of the style table, which holds a style's name and its SLD text. The sld_xml column
 * uses ORMLite's LONG_STRING type, so the whole document fits in one text column instead of a
 * width-limited string column.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * How a map layer is drawn, as an SLD document.
 */
@DatabaseTable(tableName = "style")
public class Style {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField(columnName = "sld_xml", dataType = DataType.LONG_STRING)
    private String sldXml;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSldXml() {
        return sldXml;
    }

    public void setSldXml(String sldXml) {
        this.sldXml = sldXml;
    }
}
