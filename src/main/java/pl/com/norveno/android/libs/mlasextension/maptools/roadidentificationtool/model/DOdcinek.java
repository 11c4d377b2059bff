/*
 * Holds one d_odcinek road section row plus two values set later: a kilometrage float and the
 * coordinate it refers to. DDroga reads the kilometrage and kmGlobal from an attached instance to
 * build its kilometrage row. The conversion in this class produces a plain, unlocalized object
 * with the section id, nadl number and kilometrage.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class DOdcinek implements RoadIdentifiableModel {

    public static final String TABLE_NAME = "d_odcinek";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String DL = "dl";
    public static final String DL_RZECZ = "dl_rzecz";
    public static final String KM_GLOBAL = "km_global";
    public static final String NR_DROGI = "nr_drogi";
    public static final String ZRODLO_K = "zrodlo_k";
    public static final String SIEC_DOCEL = "siec_docel";
    public static final String NR_NADL = "nr_nadl";
    public static final String GEOMETRY = "geometry";
    public static final String PK_UID = "PK_UID";

    public final Integer pkUid;
    public final Long idOdcinka;
    public final Integer dl;
    public final String dlRzecz;
    public final Integer kmGlobal;
    public final String nrDrogi;
    public final String zrodloK;
    public final String siecDocel;
    public final Integer nrNadl;
    /**
     * Geometry is kept as a string, not a JTS Geometry as in DDroga, and is not rendered.
     */
    public final String geometry;

    /**
     * Both stay at their defaults, null and 0.0, until their setters are called; nothing in this
     * class derives them from the geometry.
     */
    private Coordinate wspolrzedneKilometrazu;
    private float kilometraz;


    public DOdcinek(Integer pkUid, Long idOdcinka, Integer dl, String dlRzecz, Integer kmGlobal, String nrDrogi, String zrodloK, String siecDocel, Integer nrNadl, String geometry) {
        this.pkUid = pkUid;
        this.idOdcinka = idOdcinka;
        this.dl = dl;
        this.dlRzecz = dlRzecz;
        this.kmGlobal = kmGlobal;
        this.nrDrogi = nrDrogi;
        this.zrodloK = zrodloK;
        this.siecDocel = siecDocel;
        this.nrNadl = nrNadl;
        this.geometry = geometry;
    }

    public void setKilometraz(float kilometraz) {
        this.kilometraz = kilometraz;
    }

    public float getKilometraz() {
        return kilometraz;
    }

    public Coordinate getWspolrzedneKilometrazu() {
        return wspolrzedneKilometrazu;
    }

    public void setWspolrzedneKilometrazu(Coordinate wspolrzedneKilometrazu) {
        this.wspolrzedneKilometrazu = wspolrzedneKilometrazu;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // The title and labels are fixed strings rather than localized resources, and no geometry
        // or type is attached.
        IdentifiedGeometryObject identifiedGeometryObject =
                new IdentifiedGeometryObject(null, -1L, TABLE_NAME, TABLE_NAME, 2180, null, null, false, false);

        // String.valueOf turns a null id or nadl number into the text null; kilometraz prints as a
        // float, for example 0.0 when never set or 12.75 after setKilometraz(12.75f).
        identifiedGeometryObject.addAttribute(ID_ODCINKA, String.valueOf(idOdcinka), "id odcinka", LayerVectorAttributeType.STRING);
        identifiedGeometryObject.addAttribute(NR_NADL, String.valueOf(nrNadl), "nadl", LayerVectorAttributeType.STRING);
        identifiedGeometryObject.addAttribute("KILOMETRAZ", String.valueOf(kilometraz), "kilometraz", LayerVectorAttributeType.STRING);

        return identifiedGeometryObject;
    }
}
