/*
 * Holds one row of the d_ogranicz table in immutable public fields and turns it into an
 * IdentifiedGeometryObject for display. The constructor only copies its arguments.
 * toIdentifiedGeometryObject builds the object with the table name, a localized title and the
 * fixed value 2180. It then adds labelled string attributes in a fixed order, leaving out the two
 * optional ones when they are null.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DOgranicz implements RoadIdentifiableModel {


    /**
     * Column names of the table; each is also used as the attribute key in
     * toIdentifiedGeometryObject.
     */
    public static final String TABLE_NAME = "d_ogranicz";
    public static final String ID_OGRANI = "id_ograni";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM_OD = "km_od";
    public static final String KM_DO = "km_do";
    public static final String RODZ_OGR_K = "rodz_ogr_k";
    public static final String RODZ_OGR_IN = "rodz_ogr_in";
    public static final String WART_OGR = "wart_ogr";
    public static final String TRWALE = "trwale";
    public static final String DATA_OD = "data_od";
    public static final String DATA_DO = "data_do";

    public final Integer idOgrani;
    public final Long idOdcinka;
    public final Integer kmOd;
    public final Integer kmDo;
    public final String rodzOgrK;
    public final String rodzOgrIn;
    public final Float wartOgr;
    public final String trwale;
    public final String dataOd;
    public final String dataDo;

    /**
     * Parameters are positional and do not follow field order: rodzOgrK comes before idOdcinka,
     * and the dates come before kmOd and kmDo, so callers must match this exact sequence.
     */
    public DOgranicz(Integer idOgrani, String rodzOgrK, String rodzOgrIn, Float wartOgr, String trwale, Long idOdcinka, String dataOd, String dataDo, Integer kmOd, Integer kmDo) {
        this.idOgrani = idOgrani;
        this.rodzOgrK = rodzOgrK;
        this.rodzOgrIn = rodzOgrIn;
        this.wartOgr = wartOgr;
        this.trwale = trwale;
        this.idOdcinka = idOdcinka;
        this.dataDo = dataDo;
        this.dataOd = dataOd;
        this.kmOd = kmOd;
        this.kmDo = kmDo;


    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_ogranicz_title), 2180, null, null, false, false);
        // String concatenation turns a null rodzOgrK into the text "null" instead of failing.
        result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_ogranicz_title_single) + ": " + rodzOgrK);

        result.addAttribute(RODZ_OGR_K, rodzOgrK, resources.getString(R.string.road_identification_d_ogranicz_rodzaj_ograniczenia), LayerVectorAttributeType.STRING);

        // rodzOgrIn and wartOgr are the only attributes skipped when null; all the others are
        // added even if their value is null.
        if (rodzOgrIn != null) {
            result.addAttribute(RODZ_OGR_IN, rodzOgrIn, resources.getString(R.string.road_identification_d_ogranicz_inne_ograniczenia), LayerVectorAttributeType.STRING);
        }

        if (wartOgr != null) {
            // String.valueOf on the Float gives its decimal text, so 50f is shown as "50.0".
            result.addAttribute(WART_OGR, String.valueOf(wartOgr), resources.getString(R.string.road_identification_d_ogranicz_wartosc_ograniczenia), LayerVectorAttributeType.STRING);
        }

        // Only an exact, case-sensitive "T" maps to "Tak"; null, "t" or any other value maps to
        // "Nie".
        result.addAttribute(TRWALE, "T".equals(trwale) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_ogranicz_ograniczenie_trwale), LayerVectorAttributeType.STRING);

        result.addAttribute(DATA_OD, dataOd, resources.getString(R.string.road_identification_d_ogranicz_data_od), LayerVectorAttributeType.STRING);

        result.addAttribute(DATA_DO, dataDo, resources.getString(R.string.road_identification_d_ogranicz_data_do), LayerVectorAttributeType.STRING);

        return result;
    }
}
