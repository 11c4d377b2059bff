/*
 * Holds one read-only row of d_wodosp, tied to a section id and a single km, and turns it into a
 * road identification result entry. nrInw serves both as the description suffix and as the first
 * attribute. matOp and stanOp follow as optional string attributes. Each of the three is skipped
 * on its own when null, so an entry may carry anywhere from zero to three attributes.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_wodosp, at a kilometrage of a section. Values not read are null and not
 * listed.
 */
public class DWodosp implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_wodosp";
    public static final String ID_WODOSP = "id_wodosp";
    public static final String NR_INW = "nr_inw";
    public static final String MAT_OP = "mat_op";
    public static final String STAN_OP = "stan_op";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM = "km";

    public final Integer idWodosp;
    public final String nrInw;
    public final String matOp;
    public final String stanOp;
    public final Long idOdcinka;
    public final Integer km;

    public DWodosp(Integer idWodosp, String nrInw, String matOp, String stanOp, Long idOdcinka, Integer km) {
        this.idWodosp = idWodosp;
        this.nrInw = nrInw;
        this.matOp = matOp;
        this.stanOp = stanOp;
        this.idOdcinka = idOdcinka;
        this.km = km;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // The entry starts with only the table name and the localized title. When nrInw is null
        // the description is left unset even if matOp or stanOp are present.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_wodosp_title), 2180, null, null, false, false);
        if (nrInw != null) {
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_wodosp_title) + ": " + nrInw);
        }
        // The attributes are added in the order nrInw, matOp, stanOp, which is the order they are
        // listed in. Each one is keyed by its column constant and labelled with its own localized
        // caption.
        if (nrInw != null) {
            result.addAttribute(NR_INW, nrInw, resources.getString(R.string.road_identification_d_wodosp_nr_inw), LayerVectorAttributeType.STRING);
        }
        if (matOp != null) {
            result.addAttribute(MAT_OP, matOp, resources.getString(R.string.road_identification_d_wodosp_mat_op), LayerVectorAttributeType.STRING);
        }
        if (stanOp != null) {
            result.addAttribute(STAN_OP, stanOp, resources.getString(R.string.road_identification_d_wodosp_stan_op), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
