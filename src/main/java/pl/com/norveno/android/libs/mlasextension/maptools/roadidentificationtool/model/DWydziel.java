/*
 * Holds one read-only row of d_wydziel, tied to a section id and a km_od–km_do range, and turns it
 * into a road identification result entry. adressForest is the only value that reaches the entry.
 * It serves as the description suffix and as a string attribute. The id, the section and the range
 * stay unshown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Read-only row of d_wydziel, at a kilometrage range of a section. Values not read are null
 * and not listed.
 */
public class DWydziel implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_wydziel";
    public static final String ID_WYDZ = "id_wydz";
    public static final String ADRESS_FOREST = "adress_forest";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";

    public final Integer idWydz;
    public final String adressForest;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;

    public DWydziel(Integer idWydz, String adressForest, Long idOdcinka, Integer kmOd, Integer kmDo) {
        this.idWydz = idWydz;
        this.adressForest = adressForest;
        this.idOdcinka = idOdcinka;
        this.kmOd = kmOd;
        this.kmDo = kmDo;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // The entry starts with only the table name and the localized title, so a row whose
        // adressForest is null is listed under its title alone.
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_wydziel_title), 2180, null, null, false, false);
        if (adressForest != null) {
            result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_wydziel_title) + ": " + adressForest);
        }
        // The value is keyed by the column constant ADRESS_FOREST, spelled as the column is named,
        // and is labelled with its localized caption.
        if (adressForest != null) {
            result.addAttribute(ADRESS_FOREST, adressForest, resources.getString(R.string.road_identification_d_wydziel_adress_forest), LayerVectorAttributeType.STRING);
        }
        return result;
    }
}
