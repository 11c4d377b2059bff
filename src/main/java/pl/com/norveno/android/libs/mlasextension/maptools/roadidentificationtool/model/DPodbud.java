/*
 * Holds one d_podbud row and turns it into an IdentifiedGeometryObject with the localized title.
 * When podbud_op is not null it is both appended to the title as the expanded description and
 * added as a string attribute. The id, section id and kilometre range are not put in the result.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_podbud, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DPodbud implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_podbud";
    public static final String ID_PODBUD = "id_podbud";
    public static final String PODBUD_OP = "podbud_op";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    /**
     * Boxed so each value may be null; the constructor stores values as given.
     */
    public final Integer idPodbud;
    public final String podbudOp;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DPodbud(Integer idPodbud, String podbudOp, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idPodbud = idPodbud;
        this.podbudOp = podbudOp;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // Apart from the title, the constructor arguments are fixed.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_podbud_title), 2180, null, null, false, false);
        if (podbudOp != null) {
            // For podbudOp "K" the description reads the title, then ": K". A null podbudOp gives
            // a result with the title alone.
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_podbud_title) + ": " + podbudOp);
        }
        if (podbudOp != null) {
            result.addAttribute(PODBUD_OP, podbudOp, resources.getString(R.string.road_identification_d_podbud_podbud_op), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
