/*
 * Holds one d_szer_jezd row, a width value with its section id and km range, and turns it into an
 * IdentifiedGeometryObject. The display output uses only szerJ: it appears in the expanded
 * description and as the single attribute, while the ids and km fields are kept but not shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DSzerJezd implements RoadIdentifiableModel {


    public static final String TABLE_NAME = "d_szer_jezd";
    public static final String ID_SZER_J = "id_szer_j";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String SZER_J = "szer_j";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idSzerJ;
    public final Long idOdcinka;
    public final Float szerJ;
    public final Integer kmOd;
    public final Integer kmDo;

    public DSzerJezd(Integer idSzerJ, Long idOdcinka, Float szerJ, Integer kmOd, Integer kmDo) {
        this.idSzerJ = idSzerJ;
        this.idOdcinka = idOdcinka;
        this.szerJ = szerJ;
        this.kmOd = kmOd;
        this.kmDo = kmDo;

    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_szer_jezd_title), 2180, null, null, false, false);
        // The width is followed by "m", so 7.5 gives "<title>: 7.5m"; a null width gives "nullm".
        result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_szer_jezd_title) + ": " + szerJ + "m");
        // szerJ is a Float, so this resolves to String.valueOf(Object), which returns "null" for a
        // missing width instead of throwing.
        result.addAttribute(SZER_J, String.valueOf(szerJ) , resources.getString(R.string.road_identification_d_szer_jezd_szerokosc), LayerVectorAttributeType.STRING);
        return result;
    }
}
