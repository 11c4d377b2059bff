/*
 * Holds one d_inwent row in final fields and turns it into an IdentifiedGeometryObject. The result
 * always has the localized title, and has nr_inw as an expanded description and a string attribute
 * only when it is not null. The id, section id and kilometre range stay in the fields and do not
 * reach the result.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_inwent, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DInwent implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_inwent";
    public static final String ID_INW = "id_inw";
    public static final String NR_INW = "nr_inw";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    /**
     * Boxed so each value may be null; nothing is validated on construction.
     */
    public final Integer idInw;
    public final String nrInw;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DInwent(Integer idInw, String nrInw, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idInw = idInw;
        this.nrInw = nrInw;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // Only the title varies among the constructor's arguments; the rest are fixed.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_inwent_title), 2180, null, null, false, false);
        if (nrInw != null) {
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_inwent_title) + ": " + nrInw);
        }
        if (nrInw != null) {
            // The attribute key is the column name NR_INW, with a localized label.
            result.addAttribute(NR_INW, nrInw, resources.getString(R.string.road_identification_d_inwent_nr_inw), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
