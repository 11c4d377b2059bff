/*
 * Holds one d_row_przydr row and turns it into an IdentifiedGeometryObject with the localized
 * title and two yes/no attributes, dwustronny and zakryty, which are always added. No expanded
 * description is set, and the id, section id and kilometre range are not shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_row_przydr, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DRowPrzydr implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_row_przydr";
    public static final String ID_ROWU = "id_rowu";
    public static final String DWUSTRONNY = "dwustronny";
    public static final String ZAKRYTY = "zakryty";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    /**
     * Boxed types or strings, so each value may be null. The two flags are kept as the raw column
     * text.
     */
    public final Integer idRowu;
    public final String dwustronny;
    public final String zakryty;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DRowPrzydr(Integer idRowu, String dwustronny, String zakryty, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idRowu = idRowu;
        this.dwustronny = dwustronny;
        this.zakryty = zakryty;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_row_przydr_title), 2180, null, null, false, false);
        // Only the exact string "T" gives "Tak"; "t", "N" or null give "Nie", so a missing flag
        // reads as no. Both words are fixed in code rather than taken from resources.
        result.addAttribute(DWUSTRONNY, "T".equals(dwustronny) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_row_przydr_dwustronny), LayerVectorAttributeType.STRING);
        result.addAttribute(ZAKRYTY, "T".equals(zakryty) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_row_przydr_zakryty), LayerVectorAttributeType.STRING);
        return result;
    }
}
