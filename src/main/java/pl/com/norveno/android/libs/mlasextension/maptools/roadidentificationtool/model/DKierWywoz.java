/*
 * Holds one d_kier_wywoz row and turns it into an IdentifiedGeometryObject. Its two yes/no columns
 * are always listed. kier_op is listed, and appended to the title as the expanded description,
 * only when it is not null. The id, section id and kilometre range stay in the fields and are not
 * shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_kier_wywoz, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DKierWywoz implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_kier_wywoz";
    public static final String ID_KIER_WYW = "id_kier_wyw";
    public static final String DWU_KIER = "dwu_kier";
    public static final String ZGOD_KIER = "zgod_kier";
    public static final String KIER_OP = "kier_op";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idKierWyw;
    /**
     * The two flag columns are compared with the exact string "T". kierOp is shown as it stands.
     */
    public final String dwuKier;
    public final String zgodKier;
    public final String kierOp;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DKierWywoz(Integer idKierWyw, String dwuKier, String zgodKier, String kierOp, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idKierWyw = idKierWyw;
        this.dwuKier = dwuKier;
        this.zgodKier = zgodKier;
        this.kierOp = kierOp;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // For kierOp "L" the expanded description is the title followed by ": L". Without kierOp
        // no description is set.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_kier_wywoz_title), 2180, null, null, false, false);
        if (kierOp != null) {
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_kier_wywoz_title) + ": " + kierOp);
        }
        // Case-sensitive: "T" gives "Tak", while "t", "N" or null all give "Nie", so a missing
        // value reads as no. The words are fixed in code, not taken from resources, so they do not
        // follow the locale.
        result.addAttribute(DWU_KIER, "T".equals(dwuKier) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_kier_wywoz_dwu_kier), LayerVectorAttributeType.STRING);
        result.addAttribute(ZGOD_KIER, "T".equals(zgodKier) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_kier_wywoz_zgod_kier), LayerVectorAttributeType.STRING);
        if (kierOp != null) {
            result.addAttribute(KIER_OP, kierOp, resources.getString(R.string.road_identification_d_kier_wywoz_kier_op), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
