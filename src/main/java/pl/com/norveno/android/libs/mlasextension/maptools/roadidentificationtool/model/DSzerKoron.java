/*
 * Holds one d_szer_koron row, a width value with its section id and km range, and turns it into an
 * IdentifiedGeometryObject. The display output uses only szerK: it appears in the expanded
 * description and as the single attribute, while the ids and km fields are kept but not shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DSzerKoron implements RoadIdentifiableModel {


    public static final String TABLE_NAME = "d_szer_koron";
    public static final String ID_SZER_K = "id_szer_k";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String SZER_K = "szer_k";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idSzerK;
    public final Long idOdcinka;
    public final Float szerK;
    public final Integer kmOd;
    public final Integer kmDo;

    public DSzerKoron(Integer idSzerK, Long idOdcinka, Float szerK, Integer kmOd, Integer kmDo) {
        this.idSzerK = idSzerK;
        this.idOdcinka = idOdcinka;
        this.szerK = szerK;
        this.kmOd = kmOd;
        this.kmDo = kmDo;

    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_szer_koron_title), 2180, null, null, false, false);
        // The width is followed by "m", so 12.0 gives "<title>: 12.0m"; a null width gives
        // "nullm".
        result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_szer_koron_title) + ": " + szerK + "m");
        // szerK is a Float, so this resolves to String.valueOf(Object), which returns "null" for a
        // missing width instead of throwing.
        result.addAttribute(SZER_K, String.valueOf(szerK) , resources.getString(R.string.road_identification_d_szer_koron_szerokosc), LayerVectorAttributeType.STRING);
        return result;
    }
}
