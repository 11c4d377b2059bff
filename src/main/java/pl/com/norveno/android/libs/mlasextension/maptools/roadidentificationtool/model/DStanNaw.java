/*
 * Holds one read-only row of d_stan_naw, tied to a section id and a km_od–km_do range, and turns
 * it into an entry of the road identification results. The constants name the table and its
 * columns. The table name becomes the entry's layer name, and the column names become its
 * attribute keys. Only stanOp reaches the entry, while the id, the section and the range are
 * carried along but not shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_stan_naw, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DStanNaw implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_stan_naw";
    public static final String ID_STAN_NAW = "id_stan_naw";
    public static final String STAN_OP = "stan_op";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idStanNaw;
    public final String stanOp;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DStanNaw(Integer idStanNaw, String stanOp, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idStanNaw = idStanNaw;
        this.stanOp = stanOp;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // The entry is built from the table name and the localized title alone, so a row with
        // every value null still yields a titled entry with no attributes.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_stan_naw_title), 2180, null, null, false, false);
        // With stanOp set to, for example, "dobry", the expanded description reads "<title>:
        // dobry", and the same value is listed as the STAN_OP attribute.
        if (stanOp != null) {
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_stan_naw_title) + ": " + stanOp);
        }
        if (stanOp != null) {
            result.addAttribute(STAN_OP, stanOp, resources.getString(R.string.road_identification_d_stan_naw_stan_op), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
