/*
 * Maps one row of map_layer, which links a map to a layer and carries the link's own settings.
 * With foreignAutoRefresh, ORMLite loads the map, layer and style objects along with the row, so
 * getMap, getLayer and getStyle return filled objects, not ones holding only an id. The setters
 * let a caller build a new link before storing it through a DAO.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A layer on a map: its name there, its style, whether it shows, and its place in the drawing
 * order (order_key).
 */
@DatabaseTable(tableName = "map_layer")
public class MapLayer {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "map_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private Map map;
    @DatabaseField(columnName = "layer_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private Layer layer;
    @DatabaseField
    private String name;
    /**
     * A new link starts visible and alterable, but a row read from the table takes its stored
     * values instead.
     */
    @DatabaseField
    private boolean visible = true;
    @DatabaseField
    private boolean alterable = true;
    @DatabaseField(columnName = "order_key")
    private int orderKey;
    /**
     * This is the only foreign key here that may be null; a link without a style has no style_id.
     */
    @DatabaseField(columnName = "style_id", foreign = true, foreignAutoRefresh = true)
    private Style style;

    public int getId() {
        return id;
    }

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
