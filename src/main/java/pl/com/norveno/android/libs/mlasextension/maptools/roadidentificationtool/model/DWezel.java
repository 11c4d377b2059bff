/*
 * Holds one read-only row of d_wezel, tied to a section id and a single km, and turns it into a
 * road identification result entry. rWezlaOp gives the description suffix and an attribute, and
 * nrWezla adds an optional attribute. The uzgodniony attribute is unlike the others: it is added
 * on every call, so each entry of this table shows it even when the column was not read.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_wezel, at a kilometrage of a section. Values not read are null and not
 * listed.
 */
public class DWezel implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_wezel";
    public static final String ID_WEZLA = "id_wezla";
    public static final String R_WEZLA_OP = "r_wezla_op";
    public static final String UZGODNIONY = "uzgodniony";
    public static final String NR_WEZLA = "nr_wezla";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM = "km";

    public final Integer idWezla;
    public final String rWezlaOp;
    public final String uzgodniony;
    public final String nrWezla;
    public final Long idOdcinka;
    public final Integer km;

    public DWezel(Integer idWezla, String rWezlaOp, String uzgodniony, String nrWezla, Long idOdcinka, Integer km) {
        this.idWezla = idWezla;
        this.rWezlaOp = rWezlaOp;
        this.uzgodniony = uzgodniony;
        this.nrWezla = nrWezla;
        this.idOdcinka = idOdcinka;
        this.km = km;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // The entry starts with only the table name and the localized title, and the attributes
        // are appended in the order R_WEZLA_OP, UZGODNIONY, NR_WEZLA, which is the order they are
        // listed in.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_wezel_title), 2180, null, null, false, false);
        if (rWezlaOp != null) {
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_wezel_title) + ": " + rWezlaOp);
        }
        if (rWezlaOp != null) {
            result.addAttribute(R_WEZLA_OP, rWezlaOp, resources.getString(R.string.road_identification_d_wezel_r_wezla_op), LayerVectorAttributeType.STRING);
        }
        // The match is exact and case-sensitive. Only "T" gives "Tak"; "t", "N", an empty string
        // or null all give "Nie". That is why this attribute needs no null check.
        result.addAttribute(UZGODNIONY, "T".equals(uzgodniony) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_wezel_uzgodniony), LayerVectorAttributeType.STRING);
        if (nrWezla != null) {
            result.addAttribute(NR_WEZLA, nrWezla, resources.getString(R.string.road_identification_d_wezel_nr_wezla), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
