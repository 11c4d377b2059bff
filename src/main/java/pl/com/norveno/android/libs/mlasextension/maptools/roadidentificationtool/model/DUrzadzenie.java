/*
 * Holds one d_urzadzenie row, a device at a single km point on a road section, and turns it into
 * an IdentifiedGeometryObject. The constructor only copies its arguments.
 * toIdentifiedGeometryObject adds labelled string attributes in a fixed order: the device kind
 * first, then the optional other-device text when it is present. The three sign attributes follow
 * only when the kind code marks the device as a sign. The inventory number, material and condition
 * come last. The ids and km are stored but never shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DUrzadzenie implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_urzadzenie";
    public static final String ID_URZADZ = "id_urzadz";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM = "km";
    public static final String URZADZ_K = "urzadz_k";
    public static final String URZADZ_IN = "urzadz_in";
    public static final String NR_INW = "nr_inw";
    public static final String MAT_K = "mat_k";
    public static final String STAN_K = "stan_k";
    public static final String ZNAK_K = "znak_k";
    public static final String ZNAK_IN = "znak_in";
    public static final String ZNAK_UWAGI = "znak_uwagi";

    public final Integer idUrzadz;
    public final Long idOdcinka;
    public final Integer km;
    public final String urzadzK;
    public final String urzadzIn;
    public final String nrInw;
    public final String matK;
    public final String stanK;
    public final String znakK;
    public final String znakIn;
    public final String znakUwagi;

    /**
     * Parameters are positional and differ from field order: idOdcinka and km come last, after all
     * the text fields, so callers must follow this sequence.
     */
    public DUrzadzenie(Integer idUrzadz, String urzadzK, String urzadzIn, String nrInw, String matK, String stanK, String znakK, String znakIn, String znakUwagi, Long idOdcinka, Integer km) {
        this.idUrzadz = idUrzadz;
        this.urzadzK = urzadzK;
        this.urzadzIn = urzadzIn;
        this.nrInw = nrInw;
        this.matK = matK;
        this.stanK = stanK;
        this.znakIn = znakIn;
        this.znakK = znakK;
        this.znakUwagi = znakUwagi;
        this.idOdcinka = idOdcinka;
        this.km = km;

    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        IdentifiedGeometryObject result = new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_urzadzenie_title), 2180, null, null, false, false);
        // A null urzadzK appears as the text "null" in the description; equals with a literal
        // receiver in the checks below means it never throws.
        result.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_urzadzenie_title_single) + ": " + urzadzK);

        result.addAttribute(URZADZ_K, urzadzK, resources.getString(R.string.road_identification_d_urzadzenie_rodzaj_urzadzenia), LayerVectorAttributeType.STRING);

        if (urzadzIn != null) {
            result.addAttribute(URZADZ_IN, urzadzIn, resources.getString(R.string.road_identification_d_urzadzenie_inne_urzadzenia), LayerVectorAttributeType.STRING);
        }

        // The sign code, sign text and sign remarks are added only for the exact codes "OZN PION"
        // or "OZN POZ". The three identical checks add all three attributes together, in this
        // order, even when their values are null. Any other kind, including null, skips all three.
        if ("OZN PION".equals(urzadzK) || "OZN POZ".equals(urzadzK)) {
            result.addAttribute(ZNAK_K, znakK, resources.getString(R.string.road_identification_d_urzadzenie_kod_znaku), LayerVectorAttributeType.STRING);
        }

        if ("OZN PION".equals(urzadzK) || "OZN POZ".equals(urzadzK)) {
            result.addAttribute(ZNAK_IN, znakIn, resources.getString(R.string.road_identification_d_urzadzenie_inny_znak), LayerVectorAttributeType.STRING);
        }

        if ("OZN PION".equals(urzadzK) || "OZN POZ".equals(urzadzK)) {
            result.addAttribute(ZNAK_UWAGI, znakUwagi, resources.getString(R.string.road_identification_d_urzadzenie_uwagi_do_znaku), LayerVectorAttributeType.STRING);
        }

        // Inventory number, material and condition are always added, with null values passed
        // through as they are.
        result.addAttribute(NR_INW, nrInw, resources.getString(R.string.road_identification_d_urzadzenie_numer_inwentarzowy), LayerVectorAttributeType.STRING);
        result.addAttribute(MAT_K, matK, resources.getString(R.string.road_identification_d_urzadzenie_material), LayerVectorAttributeType.STRING);

        result.addAttribute(STAN_K, stanK, resources.getString(R.string.road_identification_d_urzadzenie_stan), LayerVectorAttributeType.STRING);

        return result;
    }
}
