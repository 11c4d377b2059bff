/*
 * Holds one road record and converts it into an IdentifiedGeometryObject for the identification
 * dialog, with localized labels. The object starts opened, carries the road's own geometry, and
 * always lists owner, kind and number rows; name, class and kilometrage rows appear only when
 * their data exist. Kilometrage comes from a DOdcinek attached through setSection before
 * conversion.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DDroga implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_droga";
    public static final String WLASN_K = "wlasn_k";
    public static final String RODZ_DR_K = "rodz_dr_k";
    public static final String NR_DROGI = "nr_drogi";
    public static final String KLASA_DR_K = "klasa_dr_k";
    public static final String NAZWA_DR = "nazwa_dr";
    public static final String PROJEKT = "projekt";
    public static final String NR_NADL = "nr_nadl";

    public final String wlasnK;
    public final String rodzDrK;
    public final String nrDrogi;
    public final String klasaDrK;
    public final String nazwaDr;
    public final String projekt;
    public final Integer nrNadl;
    public final Geometry geometry;

    /**
     * Null until setSection is called; while it is null, the conversion adds no kilometrage row.
     */
    private DOdcinek section;

    /**
     * Takes the road number first, ahead of owner and kind, which differs from the field order;
     * positional callers must follow this parameter order.
     */
    public DDroga(String nrDrogi, String wlasnK, String rodzDrK, String klasaDrK, String nazwaDr, String projekt, Integer nrNadl,
                  Geometry geometry) {
        this.wlasnK = wlasnK;
        this.rodzDrK = rodzDrK;
        this.nrDrogi = nrDrogi;
        this.klasaDrK = klasaDrK;
        this.nazwaDr = nazwaDr;
        this.projekt = projekt;
        this.nrNadl = nrNadl;
        this.geometry = geometry;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // Geometry is passed through together with a fixed MULTILINESTRING type, unlike the other
        // road models here, which pass no geometry or type.
        IdentifiedGeometryObject identifiedGeometryObject = new IdentifiedGeometryObject(geometry, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_droga_title), 2180, null, LayerVectorAttributeType.MULTILINESTRING, false, false);
        identifiedGeometryObject.setOpenedOnStart(true);
        identifiedGeometryObject.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_droga_title) + ": " + nrDrogi);

        // These three rows are added even when their values are null.
        identifiedGeometryObject.addAttribute(WLASN_K, wlasnK, resources.getString(R.string.road_identification_d_droga_wlasnosc), LayerVectorAttributeType.STRING);
        identifiedGeometryObject.addAttribute(RODZ_DR_K, rodzDrK, resources.getString(R.string.road_identification_d_droga_rodzaj), LayerVectorAttributeType.STRING);
        identifiedGeometryObject.addAttribute(NR_DROGI, nrDrogi, resources.getString(R.string.road_identification_d_droga_numer), LayerVectorAttributeType.STRING);

        // An empty name is treated like a missing one, so no blank row is shown.
        if (nazwaDr != null && nazwaDr.length() > 0) {
            identifiedGeometryObject.addAttribute(NAZWA_DR, nazwaDr, resources.getString(R.string.road_identification_d_droga_nazwa), LayerVectorAttributeType.STRING);
        }
        if (klasaDrK != null) {
            identifiedGeometryObject.addAttribute(KLASA_DR_K, klasaDrK, resources.getString(R.string.road_identification_d_droga_klasa), LayerVectorAttributeType.STRING);
        }
        if (section != null) {
            // The value is the section's kilometraz rounded to two decimal places, a plus sign,
            // then kmGlobal; a null kmGlobal is concatenated as the text null. The key matches
            // DOdcinek.KM_GLOBAL.
            identifiedGeometryObject.addAttribute("km_global", NumberUtils.roundToDecimalPlaces(section.getKilometraz(),2) + "+" + section.kmGlobal, resources.getString(R.string.road_identification_d_droga_kilometraz), LayerVectorAttributeType.STRING);
        }
        return identifiedGeometryObject;
    }

    public void setSection(DOdcinek section) {
        this.section = section;
    }
}
