/*
 * Runs one edit session of a measurement layer, new or existing, depending on whether the extra id
 * finds a MapLayer. onCreate loads the existing attributes into attributes. addAttribute appends
 * each new one to both attributes, for the name check and the display, and to added, for writing.
 * save validates the input and then calls either createLayer, which builds the geometry table, the
 * survey meta table and the metadata entries, or updateLayer, which renames the MapLayer and adds
 * one column and one attribute record for each entry of added. Nothing reaches a database before
 * the save button is pressed.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.ImporterServiceHelper;

/**
 * Makes a new measurement layer of the map (its name, kind of geometry, reference system and
 * attributes), or, for the map layer of the extra "mapLayerId", renames it and adds attributes.
 */
public class LayerEditorActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
    /**
     * Id of the MapLayer to edit. When the extra is absent, -1 is looked up, and a null result
     * means a new layer is made.
     */
    public static final String MAP_LAYER_ID_EXTRA = "mapLayerId";
    /**
     * The attribute spinner's positions index this array, so the adapter built from it and this
     * array must stay in the same order.
     */
    private static final LayerVectorAttributeType[] ATTRIBUTE_TYPES = {LayerVectorAttributeType.STRING,
            LayerVectorAttributeType.INTEGER, LayerVectorAttributeType.DOUBLE, LayerVectorAttributeType.DATE,
            LayerVectorAttributeType.PHOTO, LayerVectorAttributeType.MOVIE, LayerVectorAttributeType.RECORD};
    /**
     * The geometry spinner's positions index this array in the same way.
     */
    private static final LayerVectorAttributeType[] GEOMETRY_TYPES = {LayerVectorAttributeType.POINT,
            LayerVectorAttributeType.MULTILINESTRING, LayerVectorAttributeType.MULTIPOLYGON};
    /**
     * Column length given to new text attributes; every other type gets 0.
     */
    private static final int DEFAULT_TEXT_LENGTH = 50;

    private MapLayer mapLayer;
    /**
     * Data of the existing layer; null while making a new layer.
     */
    private LayerVector layer;
    /**
     * Every attribute known to the screen, both existing and new; used for the duplicate check and
     * the list shown.
     */
    private final List<LayerVectorAttribute> attributes = new ArrayList<>();
    /**
     * Only the attributes added in this session; these are the ones save writes.
     */
    private final List<LayerVectorAttribute> added = new ArrayList<>();
    private EditText name;
    private EditText epsg;
    private Spinner geometry;
    private Spinner attributeType;
    private TextView attributeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layer_editor);
        name = findViewById(R.id.layer_editor_name);
        epsg = findViewById(R.id.layer_editor_epsg);
        geometry = findViewById(R.id.layer_editor_geometry);
        attributeType = findViewById(R.id.layer_editor_attribute_type);
        attributeList = findViewById(R.id.layer_editor_attributes);
        geometry.setAdapter(enumAdapter(GEOMETRY_TYPES));
        attributeType.setAdapter(enumAdapter(ATTRIBUTE_TYPES));
        try {
            // queryForId returns null when no row matches, which selects the new-layer mode.
            mapLayer = getHelper().getDaoFor(MapLayer.class).queryForId(getIntent().getIntExtra(MAP_LAYER_ID_EXTRA, -1));
            if (mapLayer != null) {
                // The layer's data is cast to LayerVector. Its attributes include the geometry and
                // general columns, which showAttributes hides but the name check still sees.
                layer = (LayerVector) QueryHelper.getLayerData(getHelper(), mapLayer.getLayer()).getData();
                attributes.addAll(layer.getAttributes());
            }
        } catch (SQLException e) {
            Toast.makeText(this, R.string.layer_editor_save_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(mapLayer == null ? R.string.layer_editor_new_title : R.string.layer_editor_edit_title);
        name.setText(mapLayer == null ? "" : mapLayer.getName());
        // Once a layer exists, its reference system and kind of geometry are fixed. For a new
        // layer the EPSG field starts with the last picked code and stays editable unless
        // isEpsgChangePossible returns false.
        epsg.setText(layer == null ? getLastPickedEPSGCode() : String.valueOf(layer.getCrs()));
        epsg.setEnabled(layer == null && isEpsgChangePossible());
        geometry.setEnabled(layer == null);
        showAttributes();
        findViewById(R.id.layer_editor_add_attribute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAttribute();
            }
        });
        findViewById(R.id.layer_editor_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * The reference system a new layer starts with: the one picked for the last new layer.
     */
    protected String getLastPickedEPSGCode() {
        return String.valueOf(AppProperties.getInstance().getLastPickedEpsg());
    }

    protected boolean isEpsgChangePossible() {
        // An override returning false locks the EPSG field of a new layer at its starting value.
        return true;
    }

    /**
     * Labels are built in array order, so a spinner position maps straight back to the same index
     * of the array.
     */
    private ArrayAdapter<String> enumAdapter(LayerVectorAttributeType[] types) {
        List<String> labels = new ArrayList<>();
        for (LayerVectorAttributeType type : types) {
            labels.add(ResourcesHelper.getStringForEnum(this, type));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void showAttributes() {
        StringBuilder text = new StringBuilder();
        for (LayerVectorAttribute attribute : attributes) {
            // Geometry and general columns are left out, so only user attributes are listed, one
            // per line as name followed by the type label in brackets.
            if (!LayerVectorAttributeType.isGeneralAttribute(attribute) && !LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
                text.append(text.length() > 0 ? "\n" : "").append(attribute.getName()).append(" (")
                        .append(ResourcesHelper.getStringForEnum(this, attribute.getTypeEnum())).append(')');
            }
        }
        attributeList.setText(text);
    }

    private void addAttribute() {
        EditText attributeName = findViewById(R.id.layer_editor_attribute_name);
        // The trimmed text is normalized to a column name. An empty result is treated like a taken
        // name, so the same error is shown.
        String column = VectorDatabase.getNormalizedTableName(attributeName.getText().toString().trim());
        boolean taken = column.isEmpty();
        // The comparison ignores case and covers every known column, including geometry, general
        // and already added ones.
        for (LayerVectorAttribute attribute : attributes) {
            taken |= attribute.getColumnName().equalsIgnoreCase(column);
        }
        if (taken) {
            attributeName.setError(getString(R.string.layer_editor_attribute_name_taken));
            return;
        }
        LayerVectorAttributeType type = ATTRIBUTE_TYPES[attributeType.getSelectedItemPosition()];
        // The trimmed text stays as the display name while the normalized form becomes the column;
        // STRING gets DEFAULT_TEXT_LENGTH and the other types 0.
        added.add(new LayerVectorAttribute(column, attributeName.getText().toString().trim(), type,
                type == LayerVectorAttributeType.STRING ? DEFAULT_TEXT_LENGTH : 0));
        // The same object goes into both lists, so it is shown now and written on save.
        attributes.add(added.get(added.size() - 1));
        attributeName.setText("");
        showAttributes();
    }

    /**
     * Checks run in order: an empty name, then, for a new layer, an existing table with the
     * normalized name, then the EPSG parse. RESULT_OK is set and the screen closed only when no
     * error was raised.
     */
    private void save() {
        String layerName = name.getText().toString().trim();
        if (layerName.isEmpty()) {
            name.setError(getString(R.string.layer_editor_name_needed));
            return;
        }
        try {
            if (mapLayer == null && AMLDatabase.getInstance().table_exists(VectorDatabase.getNormalizedTableName(layerName))) {
                name.setError(getString(R.string.layer_editor_table_exists));
                return;
            } else if (mapLayer == null) {
                // parseInt runs before createLayer, so a non-numeric EPSG throws
                // NumberFormatException before anything is created and marks the EPSG field
                // instead.
                createLayer(layerName, Integer.parseInt(epsg.getText().toString().trim()));
            } else {
                // For an existing layer the table check is skipped, because renaming keeps its
                // data table.
                updateLayer(layerName);
            }
            setResult(RESULT_OK);
            finish();
        } catch (NumberFormatException e) {
            epsg.setError(getString(R.string.layer_editor_epsg_needed));
        } catch (SQLException | jsqlite.Exception e) {
            Toast.makeText(this, R.string.layer_editor_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The definition lists the geometry column first, then each general type, both named by their
     * type's defaultName, then the added attributes. The same list builds both the table and the
     * metadata entries, so the two agree.
     */
    private void createLayer(String layerName, int crs) throws SQLException, jsqlite.Exception {
        String table = VectorDatabase.getNormalizedTableName(layerName);
        AMLDatabase db = AMLDatabase.getInstance();
        List<LayerVectorAttribute> definition = new ArrayList<>();
        LayerVectorAttributeType geometryType = GEOMETRY_TYPES[geometry.getSelectedItemPosition()];
        definition.add(new LayerVectorAttribute(geometryType.defaultName, geometryType.defaultName, geometryType, 0));
        for (LayerVectorAttributeType general : LayerVectorAttributeType.generalTypes()) {
            definition.add(new LayerVectorAttribute(general.defaultName, general.defaultName, general, 0));
        }
        definition.addAll(added);
        new SurveyImporter(this, db, null).createGeometryTable(db, table, crs, definition);
        db.createSurveyMetaTable(table);
        ImporterServiceHelper.createVectorMetabaseEntries(getHelper(), table, layerName, crs, true, false, 1, definition, null);
        // Stored only after the tables and entries are made, so a failed create leaves the last
        // picked code unchanged.
        AppProperties.getInstance().setLastPickedEpsg(crs);
    }

    /**
     * Only the MapLayer record is renamed; the data table keeps its name. Each added attribute
     * becomes a column of the type given by getAttributeDbType, followed by an attribute record
     * tied to layer.
     */
    private void updateLayer(String layerName) throws SQLException, jsqlite.Exception {
        mapLayer.setName(layerName);
        getHelper().getDaoFor(MapLayer.class).update(mapLayer);
        for (LayerVectorAttribute attribute : added) {
            // The column is added before its record is created, so a failed ALTER leaves no record
            // for that attribute.
            AMLDatabase.getInstance().exec("ALTER TABLE " + layer.getDataTableName() + " ADD COLUMN " + attribute.getColumnName() + " "
                    + LayerVectorAttributeValue.getAttributeDbType(attribute.getTypeEnum()), null);
            attribute.setLayerVector(layer);
            getHelper().getDaoFor(LayerVectorAttribute.class).create(attribute);
        }
    }
}
