package pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * A survey layer's definition from the XML file beside its shapefile: the name shown, the
 * reference system, the text encoding and the attributes.
 */
public class LayerMetaSurveyData {
    public final String name;
    public final int crs;
    public final String encoding;
    public final List<LayerVectorAttribute> attributes = new ArrayList<>();

    public LayerMetaSurveyData(String name, int crs, String encoding) {
        this.name = name;
        this.crs = crs;
        this.encoding = encoding;
    }

    /**
     * Gives the table's attributes that this definition names their shown name, type and length.
     */
    public void applyTo(List<LayerVectorAttribute> tableAttributes) {
        for (int i = 0; i < tableAttributes.size(); i++) {
            LayerVectorAttribute attribute = tableAttributes.get(i);
            for (LayerVectorAttribute defined : attributes) {
                if (defined.getColumnName().equalsIgnoreCase(attribute.getColumnName())
                        && !LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
                    tableAttributes.set(i, new LayerVectorAttribute(attribute.getColumnName(), defined.getName(),
                            defined.getTypeEnum(), defined.getLength()));
                }
            }
        }
    }
}
