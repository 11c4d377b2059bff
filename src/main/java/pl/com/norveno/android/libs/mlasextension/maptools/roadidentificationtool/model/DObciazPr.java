/*
 * Holds one d_obciaz_pr record and renders it as an IdentifiedGeometryObject with no geometry or
 * attribute type, titled with a localized table title and described by its obcPrK code. Only
 * obcPrK and, when present, obcPrIn become rows.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DObciazPr implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_obciaz_pr";
    public static final String ID_OBC_PR = "id_obc_pr";
    public static final String OBC_PR_K = "obc_pr_k";
    public static final String OBC_PR_IN = "obc_pr_in";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idObcPr;
    public final String obcPrK;
    public final String obcPrIn;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    /**
     * Parameters follow the field order: id, obcPrK, obcPrIn, section id, then kmOd and kmDo.
     */
    public DObciazPr(Integer idObcPr, String obcPrK, String obcPrIn, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idObcPr = idObcPr;
        this.obcPrK = obcPrK;
        this.obcPrIn = obcPrIn;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject identifiedGeometryObject =
                new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_obciaz_pr_title), 2180, null, null, false, false);
        // The expanded description uses the singular title and the raw obcPrK, so a null code
        // shows as the text null.
        identifiedGeometryObject.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_obciaz_pr_title_single) + ": " + obcPrK);
        // This row is added unconditionally. The obcPrIn row below is skipped when null, but an
        // empty string still produces a row, unlike the name check in DDroga.
        identifiedGeometryObject.addAttribute(OBC_PR_K, obcPrK, resources.getString(R.string.road_identification_d_obciaz_rodzaj_obciazenia), LayerVectorAttributeType.STRING);

        if (obcPrIn != null) {
            identifiedGeometryObject.addAttribute(OBC_PR_IN, obcPrIn, resources.getString(R.string.road_identification_d_obciaz_inne_obciazenia), LayerVectorAttributeType.STRING);
        }

        return identifiedGeometryObject;
    }
}
