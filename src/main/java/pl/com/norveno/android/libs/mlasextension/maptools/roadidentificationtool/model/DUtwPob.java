/*
 * Holds one read-only row of d_utw_pob, tied to a section id and a km_od–km_do range, and turns it
 * into a road identification result entry. The row's own id is the only value that reaches the
 * entry. It serves as the description suffix and as a string attribute. The section id and the
 * range are carried but not shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_utw_pob, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DUtwPob implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_utw_pob";
    public static final String ID_UTW_POB = "id_utw_pob";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idUtwPob;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DUtwPob(Integer idUtwPob, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idUtwPob = idUtwPob;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // The entry starts with only the table name and the localized title, so it stays bare when
        // idUtwPob is null.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_utw_pob_title), 2180, null, null, false, false);
        if (idUtwPob != null) {
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_utw_pob_title) + ": " + idUtwPob);
        }
        // The Integer id is turned into text with String.valueOf and is still typed as STRING. An
        // id of 17, for example, is listed as "17" and the description ends with ": 17".
        if (idUtwPob != null) {
            result.addAttribute(ID_UTW_POB, String.valueOf(idUtwPob), resources.getString(R.string.road_identification_d_utw_pob_id_utw_pob), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
