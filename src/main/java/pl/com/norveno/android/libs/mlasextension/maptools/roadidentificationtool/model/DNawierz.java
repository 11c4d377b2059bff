/*
 * Holds one d_nawierz row and turns it into an IdentifiedGeometryObject with the localized title.
 * The columns rodz_naw_op, typ_naw_op and mat_naw_op become string attributes, each only when not
 * null, in that order. rodz_naw_op alone also forms the expanded description. The id, section id
 * and kilometre range are kept but not shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_nawierz, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DNawierz implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_nawierz";
    public static final String ID_NAW = "id_naw";
    public static final String RODZ_NAW_OP = "rodz_naw_op";
    public static final String TYP_NAW_OP = "typ_naw_op";
    public static final String MAT_NAW_OP = "mat_naw_op";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    /**
     * Boxed so absent values can be null; nothing is checked when the row is built.
     */
    public final Integer idNaw;
    public final String rodzNawOp;
    public final String typNawOp;
    public final String matNawOp;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DNawierz(Integer idNaw, String rodzNawOp, String typNawOp, String matNawOp, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idNaw = idNaw;
        this.rodzNawOp = rodzNawOp;
        this.typNawOp = typNawOp;
        this.matNawOp = matNawOp;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_nawierz_title), 2180, null, null, false, false);
        if (rodzNawOp != null) {
            // For rodzNawOp "B" the description is the title followed by ": B". A null rodzNawOp
            // leaves the description unset even when type or material is present.
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_nawierz_title) + ": " + rodzNawOp);
        }
        if (rodzNawOp != null) {
            // Attributes take the column constants as keys and localized labels, so a row with all
            // three values null carries only the title.
            result.addAttribute(RODZ_NAW_OP, rodzNawOp, resources.getString(R.string.road_identification_d_nawierz_rodz_naw_op), LayerVectorAttributeType.STRING);
        }
        if (typNawOp != null) {
            result.addAttribute(TYP_NAW_OP, typNawOp, resources.getString(R.string.road_identification_d_nawierz_typ_naw_op), LayerVectorAttributeType.STRING);
        }
        if (matNawOp != null) {
            result.addAttribute(MAT_NAW_OP, matNawOp, resources.getString(R.string.road_identification_d_nawierz_mat_naw_op), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
