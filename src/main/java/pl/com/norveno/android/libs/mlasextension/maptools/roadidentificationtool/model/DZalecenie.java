/*
 * Holds one read-only row of d_zalecenie, tied to a section id and a km_od–km_do range, and turns
 * it into a road identification result entry. zalecOp serves as the description suffix and as the
 * first attribute. zalecIn is an optional second attribute. The id, the section and the range are
 * carried but not shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_zalecenie, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DZalecenie implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_zalecenie";
    public static final String ID_ZALEC = "id_zalec";
    public static final String ZALEC_OP = "zalec_op";
    public static final String ZALEC_IN = "zalec_in";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idZalec;
    public final String zalecOp;
    public final String zalecIn;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DZalecenie(Integer idZalec, String zalecOp, String zalecIn, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idZalec = idZalec;
        this.zalecOp = zalecOp;
        this.zalecIn = zalecIn;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // The entry starts with only the table name and the localized title. The description
        // depends on zalecOp alone, so a row with only zalecIn set gets that attribute but no
        // description.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_zalecenie_title), 2180, null, null, false, false);
        if (zalecOp != null) {
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_zalecenie_title) + ": " + zalecOp);
        }
        // The attributes go in the order ZALEC_OP, ZALEC_IN. Each is checked for null separately,
        // so either one can appear without the other.
        if (zalecOp != null) {
            result.addAttribute(ZALEC_OP, zalecOp, resources.getString(R.string.road_identification_d_zalecenie_zalec_op), LayerVectorAttributeType.STRING);
        }
        if (zalecIn != null) {
            result.addAttribute(ZALEC_IN, zalecIn, resources.getString(R.string.road_identification_d_zalecenie_zalec_in), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
