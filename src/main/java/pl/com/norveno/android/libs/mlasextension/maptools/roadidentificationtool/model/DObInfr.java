/*
 * Represents one road infrastructure object and renders it as an IdentifiedGeometryObject without
 * geometry. Each conversion first rebuilds two lookup tables. One maps every column key to a
 * prepared label, display value and type; the other maps an upper-cased object type to the extra
 * columns shown for it. The conversion then emits a fixed sequence of rows: type, other type when
 * present, inventory number, condition, the type-specific rows, then the two flag rows. The tables
 * must be built before any row is read.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

public class DObInfr implements RoadIdentifiableModel {

    /**
     * Column-name constants that double as attribute keys and as the keys of both lookup tables.
     */
    public static final String TABLE_NAME = "d_ob_infr";
    public static final String ID_OB_INFR = "id_ob_infr";
    public static final String TYP_OB_K = "typ_ob_k";
    public static final String TYP_OB_IN = "typ_ob_in";
    public static final String NR_INW = "nr_inw";
    public static final String DROZN_K = "drozn_k";
    public static final String WYM_SRED = "wym_sred";
    public static final String MAT_K = "mat_k";
    public static final String MAT_NAW_K = "mat_naw_k";
    public static final String WYM_DL = "wym_dl";
    public static final String STAN_K = "stan_k";
    public static final String PROJEKT = "projekt";
    public static final String CZASOWY = "czasowy";
    public static final String ID_ODCINKA = "id_odcinka";
    public static final String KM = "km";
    public static final String WYM_SZER = "wym_szer";

    public final Integer idObInfr;
    public final String typObK;
    public final String typObIn;
    public final String nrInw;
    public final String droznK;
    public final Float wymSzer;
    public final Float wymSred;
    public final String matK;
    public final String matNawK;
    public final Integer wymDl;
    public final String stanK;
    public final String projekt;
    public final String czasowy;
    public final Long idOdcinka;
    public final Integer km;

    /**
     * Starts empty and is replaced on each prepareDefinitions call; its keys are upper-case type
     * codes.
     */
    private Map<String, String[]> typeFieldMap = new HashMap<>();
    /**
     * Null until the first conversion; toIdentifiedGeometryObject reads it only after
     * prepareDefinitions has filled it.
     */
    private Map<String, FieldDefinition> fieldDefinitionMap;

    /**
     * Parameter order differs from field order: for example, matNawK comes before matK, and wymDl
     * before wymSzer and wymSred. Positional callers must follow the parameters.
     */
    public DObInfr(Integer idObInfr, String typObK, String typObIn, String nrInw, String matNawK, String matK, String stanK, String droznK, Integer wymDl, Float wymSzer, Float wymSred, String projekt, String czasowy, Long idOdcinka, Integer km) {
        this.idObInfr = idObInfr;
        this.typObK = typObK;
        this.typObIn = typObIn;
        this.nrInw = nrInw;
        this.matNawK = matNawK;
        this.matK = matK;
        this.stanK = stanK;
        this.droznK = droznK;
        this.wymDl = wymDl;
        this.projekt = projekt;
        this.czasowy = czasowy;
        this.idOdcinka = idOdcinka;
        this.km = km;
        this.wymSred = wymSred;
        this.wymSzer = wymSzer;
    }

    @Override
    public IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources) {
        // This must run first: without it, fieldDefinitionMap would still be null on the first
        // lookup below.
        prepareDefinitions(resources);

        IdentifiedGeometryObject identifiedGeometryObject =
                new IdentifiedGeometryObject(null, -1L, TABLE_NAME, resources.getString(R.string.road_identification_d_ob_infr_title), 2180, null, null, false, false);
        identifiedGeometryObject.setLayerDescriptionExpanded(resources.getString(R.string.road_identification_d_ob_infr_title_single) + ": " + typObK);

        // The type row is always added, carrying typObK as is, even when it is null.
        FieldDefinition definition = fieldDefinitionMap.get(TYP_OB_K);
        identifiedGeometryObject.addAttribute(definition.attributeName, definition.attributeValue, definition.attributeDescription, definition.attributeType);

        if (typObIn != null) {
            definition = fieldDefinitionMap.get(TYP_OB_IN);
            identifiedGeometryObject.addAttribute(definition.attributeName, definition.attributeValue, definition.attributeDescription, definition.attributeType);
        }

        // Inventory number and condition rows are added unconditionally, even for null values.
        definition = fieldDefinitionMap.get(NR_INW);
        identifiedGeometryObject.addAttribute(definition.attributeName, definition.attributeValue, definition.attributeDescription, definition.attributeType);

        definition = fieldDefinitionMap.get(STAN_K);
        identifiedGeometryObject.addAttribute(definition.attributeName, definition.attributeValue, definition.attributeDescription, definition.attributeType);

        // The lookup ignores the stored type's case because every table key is upper case; typObK
        // must be non-null here. For example, typObK "przepust" becomes "PRZEPUST" and adds the
        // DROZN_K, MAT_K and WYM_SRED rows in that order. A type absent from the table adds no
        // extra rows.
        if (typeFieldMap.containsKey(typObK.toUpperCase())) {
            String[] typObjFields = typeFieldMap.get(typObK.toUpperCase());

            for (String field : typObjFields) {
                // Every key listed in typeFieldMap has an entry in fieldDefinitionMap, so this
                // lookup does not return null.
                definition = fieldDefinitionMap.get(field);
                identifiedGeometryObject.addAttribute(definition.attributeName, definition.attributeValue, definition.attributeDescription, definition.attributeType);
            }
        }

        // The CZASOWY and PROJEKT rows close the list and always appear, showing Tak or Nie.
        definition = fieldDefinitionMap.get(CZASOWY);
        identifiedGeometryObject.addAttribute(definition.attributeName, definition.attributeValue, definition.attributeDescription, definition.attributeType);

        definition = fieldDefinitionMap.get(PROJEKT);
        identifiedGeometryObject.addAttribute(definition.attributeName, definition.attributeValue, definition.attributeDescription, definition.attributeType);

        return identifiedGeometryObject;
    }

    /**
     * Builds one FieldDefinition per column, pairing the column key, a display value, a localized
     * label from resources and the STRING type, then fills the type-to-columns table. Both maps
     * are rebuilt on each call, so they always reflect the resources passed to the current
     * conversion.
     */
    private void prepareDefinitions(Resources resources) {
        fieldDefinitionMap = new HashMap<>();
        fieldDefinitionMap.put(TYP_OB_K, new FieldDefinition(TYP_OB_K, typObK, resources.getString(R.string.road_identification_d_ob_infr_typ_obiektu), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(TYP_OB_IN, new FieldDefinition(TYP_OB_IN, typObIn, resources.getString(R.string.road_identification_d_ob_infr_inne_obiekty), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(NR_INW, new FieldDefinition(NR_INW, nrInw, resources.getString(R.string.road_identification_d_ob_infr_numer_inwentarzowy), LayerVectorAttributeType.STRING));

        // Flag columns show Tak only for the exact value T; null, lowercase t or any other value
        // shows Nie.
        FieldDefinition droznKTmp = new FieldDefinition(DROZN_K, "T".equals(droznK) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_ob_infr_droznosc), LayerVectorAttributeType.STRING);
        fieldDefinitionMap.put(DROZN_K, droznKTmp);

        fieldDefinitionMap.put(MAT_K, new FieldDefinition(MAT_K, matK, resources.getString(R.string.road_identification_d_ob_infr_material), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(MAT_NAW_K, new FieldDefinition(MAT_NAW_K, matNawK, resources.getString(R.string.road_identification_d_ob_infr_material_nawierzchni), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(STAN_K, new FieldDefinition(STAN_K, stanK, resources.getString(R.string.road_identification_d_ob_infr_stan_obiektu), LayerVectorAttributeType.STRING));
        // Numeric values go through String.valueOf, so a null dimension displays as the text null,
        // and a width of 2.5 displays as 2.5.
        fieldDefinitionMap.put(WYM_SZER, new FieldDefinition(WYM_SZER, String.valueOf(wymSzer), resources.getString(R.string.road_identification_d_ob_infr_szerokosc), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(WYM_DL, new FieldDefinition(WYM_DL, String.valueOf(wymDl), resources.getString(R.string.road_identification_d_ob_infr_dlugosc), LayerVectorAttributeType.STRING));
        fieldDefinitionMap.put(WYM_SRED, new FieldDefinition(WYM_SRED, String.valueOf(wymSred), resources.getString(R.string.road_identification_d_ob_infr_srednica), LayerVectorAttributeType.STRING));

        // The same Tak/Nie rule as DROZN_K applies to both flags.
        FieldDefinition czasowyTmp = new FieldDefinition(CZASOWY, "T".equals(czasowy) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_ob_infr_czasowy), LayerVectorAttributeType.STRING);
        FieldDefinition projektTmp = new FieldDefinition(PROJEKT, "T".equals(projekt) ? "Tak" : "Nie", resources.getString(R.string.road_identification_d_ob_infr_projektowany), LayerVectorAttributeType.STRING);

        fieldDefinitionMap.put(CZASOWY, czasowyTmp);
        fieldDefinitionMap.put(PROJEKT, projektTmp);

        // Keys are upper case to match the toUpperCase lookup in the conversion; each array lists
        // the extra keys for that type, in display order.
        typeFieldMap = new HashMap<>();

        // Only MOST, MOST OBC and INNE use both MAT_K and MAT_NAW_K. The PRZEPUST and PRZEP types
        // are the only ones showing WYM_SRED, and they show neither WYM_SZER nor WYM_DL.
        typeFieldMap.put("MOST", new String[] {DROZN_K, MAT_K, MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("MOST OBC", new String[] {DROZN_K, MAT_K, MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("PRZEPUST", new String[] {DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("PRZEP OKU2", new String[] {DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("PRZEP OKU3", new String[] {DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("PRZEP SKRZ", new String[] {DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("PRZEP OBC", new String[] {DROZN_K, MAT_K, WYM_SRED});
        typeFieldMap.put("BROD", new String[] {DROZN_K, MAT_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("BROD OBC", new String[] {DROZN_K, MAT_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("ROW ODP", new String[] {DROZN_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("ZBIOR ODP", new String[] {DROZN_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("WIADUKT", new String[] {MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("MIJANKA", new String[] {MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("SKLAD DREW", new String[] {MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("PLAN MAN", new String[] {MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("PRZEJ KOL", new String[] {MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("PRZEJ ZWIE", new String[] {MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("WJAZD SZLK", new String[] {MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("PARKING", new String[] {MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("MPP", new String[] {MAT_NAW_K, WYM_SZER, WYM_DL});
        typeFieldMap.put("INNE", new String[] {MAT_K, MAT_NAW_K, WYM_SZER, WYM_DL});
    }

    /**
     * Immutable holder for one prepared row (key, display value, label and type); it is an inner
     * class, so each instance keeps a reference to its DObInfr.
     */
    private class FieldDefinition {

        public final String attributeName;
        public final String attributeValue;
        public final String attributeDescription;
        public final LayerVectorAttributeType attributeType;

        public FieldDefinition(String attributeName, String attributeValue, String attributeDescription, LayerVectorAttributeType attributeType) {
            this.attributeName = attributeName;
            this.attributeValue = attributeValue;
            this.attributeDescription = attributeDescription;
            this.attributeType = attributeType;
        }
    }

}
