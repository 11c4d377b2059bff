package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

/**
 * The values of a survey layer's attributes as the vector database stores them.
 */
public final class LayerVectorAttributeValue {

    private LayerVectorAttributeValue() {
    }

    /**
     * The SQLite column type, or the SpatiaLite geometry type, of the attribute type.
     */
    public static String getAttributeDbType(LayerVectorAttributeType type) {
        return type.dbType;
    }
}
