/*
 * Holds one d_konst_op row and turns it into an IdentifiedGeometryObject with the localized title
 * and up to three string attributes: typ_kon_op, typ_kon_in and nr_inw. Each is added only when
 * not null, and in that order. typ_kon_op alone also extends the title into the expanded
 * description. The id, section id and kilometre range are not put in the result.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_konst_op, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DKonstOp implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_konst_op";
    public static final String ID_KON_OP = "id_kon_op";
    public static final String TYP_KON_OP = "typ_kon_op";
    public static final String TYP_KON_IN = "typ_kon_in";
    public static final String NR_INW = "nr_inw";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    /**
     * Boxed so each value may be null. The constructor validates nothing, including the order of
     * kmOd and kmDo.
     */
    public final Integer idKonOp;
    public final String typKonOp;
    public final String typKonIn;
    public final String nrInw;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DKonstOp(Integer idKonOp, String typKonOp, String typKonIn, String nrInw, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idKonOp = idKonOp;
        this.typKonOp = typKonOp;
        this.typKonIn = typKonIn;
        this.nrInw = nrInw;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_konst_op_title), 2180, null, null, false, false);
        if (typKonOp != null) {
            // With typKonOp "A1" the description reads the title, then ": A1". When typKonOp is
            // null the description stays unset even if the other attributes are present.
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_konst_op_title) + ": " + typKonOp);
        }
        if (typKonOp != null) {
            result.addAttribute(TYP_KON_OP, typKonOp, resources.getString(R.string.road_identification_d_konst_op_typ_kon_op), LayerVectorAttributeType.STRING);
        }
        if (typKonIn != null) {
            // Each attribute's key is its column constant, so the keys match the table's column
            // names.
            result.addAttribute(TYP_KON_IN, typKonIn, resources.getString(R.string.road_identification_d_konst_op_typ_kon_in), LayerVectorAttributeType.STRING);
        }
        if (nrInw != null) {
            result.addAttribute(NR_INW, nrInw, resources.getString(R.string.road_identification_d_konst_op_nr_inw), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
