/*
 * Holds one d_dojazd_poz row in final fields and turns it into an IdentifiedGeometryObject for
 * display. The result carries the localized title, and the number as both an expanded description
 * and a string attribute when the number is present. The id, section id and kilometrage are kept
 * for callers but not put in the result.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_dojazd_poz, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DDojazdPoz implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_dojazd_poz";
    public static final String ID_DOJ_POZ = "id_doj_poz";
    public static final String NR_DOJ_POZ = "nr_doj_poz";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    /**
     * Boxed types, so each value can be null. The constructor stores them unchecked, with no test
     * that kmOd is below kmDo.
     */
    public final Integer idDojPoz;
    public final String nrDojPoz;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DDojazdPoz(Integer idDojPoz, String nrDojPoz, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idDojPoz = idDojPoz;
        this.nrDojPoz = nrDojPoz;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // Every argument but the title is fixed, and they are the same in each model here.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_dojazd_poz_title), 2180, null, null, false, false);
        if (nrDojPoz != null) {
            // For nrDojPoz "7" the description reads the title, a colon and a space, then 7.
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_dojazd_poz_title) + ": " + nrDojPoz);
        }
        if (nrDojPoz != null) {
            result.addAttribute(NR_DOJ_POZ, nrDojPoz, resources.getString(R.string.road_identification_d_dojazd_poz_nr_doj_poz), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
