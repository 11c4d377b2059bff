/*
 * Shows a survey's layer attributes as editable or read-only fields beside its measured point
 * coordinates, line length or polygon area, then either writes the survey into the layer table or
 * hands the edits back to the caller. State comes from the start intent or a saved state:
 * loadAttributes reads it, and onSaveInstanceState writes it back under the same keys, so a
 * recreated screen rebuilds the same way. Multimedia attributes hold file names joined by ';'.
 * Capturing, picking, copying or editing them runs through activities started for a result, a
 * retained background copy task, and a remover that tracks added and removed files until the
 * survey is saved. Attribute values can also come from a QR or barcode scan or from a list of
 * values already present in the layer.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.activities.TaxusCompatOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.utils.MultimediaLimiterHelper;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.AttributePickedDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.ListOfSurveyCoordinatesWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Implements the listeners of the multimedia dialog, the text fields, the attribute rows, the copy
 * task and the value picker, so each of them calls back into this screen.
 */
public class SaveSurveyActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper>
        implements AddMultimediaDialog.AddMultimediaDialogListener,
        TextWatcher, SurveyAttributesListener, MultimediaCopyTask.MultimediaCopyListener,
        AttributePickedDialog.AttributePickerListener {

    public static final int SAVE_SURVEY_REQUEST = 123;
    /**
     * Result extra that holds one of the SurveyLayerSaveResult codes.
     */
    public static final String SAVE_SURVEY_RESULT_KEY = "saveSurveyResultKey";
    /**
     * Carries whether attributes were changed: into this screen, back out in its results, and to
     * and from the multimedia list screen.
     */
    public static final String SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY = "saveSurveyAttributesModifiedKey";
    public static final String SAVE_SURVEY_MULTIMEDIA_REQUEST = "saveSurveyRequest";
    public static final String SAVE_SURVEY_READ_ONLY_MODE = "saveSurveyReadOnlyMode";
    /**
     * Request code shared by openQrBarcodeScanner and the matching branch of onActivityResult.
     */
    public static final int QR_BARCODE__REQUEST_CODE = 23;
    /**
     * Extra in the scanner result that holds the scanned text; empty text is ignored.
     */
    public static final String QR_BARCODE_DATA = "qr_barcode_data";

    /**
     * Codes stored under SAVE_SURVEY_RESULT_KEY: SAVED after a successful write to the layer,
     * RETURNED when back or up is pressed and the unsaved edits are passed back.
     */
    public static final class SurveyLayerSaveResult {
        public static final int SAVED = 0;
        public static final int RETURNED = 2;
    }

    /**
     * Primary key of the survey row. It stays 0 when the bundle has none, and 0 makes
     * onPickNewOrExisting fall back to the layer's next key.
     */
    protected long pkUid;
    protected String layerTableName;

    /**
     * SRID in which the point coordinates are shown and with which the survey is saved.
     */
    protected int measurementSrid;
    protected OperationMode operationMode;
    protected String uuid;
    /**
     * Attribute values in display order; field text is copied into these objects before saving,
     * returning or opening another screen.
     */
    protected ArrayList<LayerAttributeValue> layerAttributes;
    /**
     * Set by a text change, a stored multimedia file or a returned multimedia screen, and sent
     * back to the caller.
     */
    protected boolean attributesModified;
    protected boolean editMode;
    private static final char DEGREE_CHAR = '\u00B0';
    /**
     * Pending capture or pick started by onPickNewOrExisting, with its target URI and attribute
     * column; cleared once the result is handled or fails.
     */
    protected MultimediaObjectRequest multimediaRequest;
    private ListOfSurveyCoordinatesWithMeta listOfSurveyCoordinatesWithMeta;
    /**
     * Field views keyed by attribute name, filled by createViews and used to read, validate and
     * refresh values.
     */
    protected HashMap<String, View> attributeViews;
    protected boolean readOnlyMode;
    /**
     * Records files added or removed in this session; its state travels through every bundle, and
     * removeRemovedFiles is called only after a successful save.
     */
    protected SurveyMultimediaRemover multimediaRemover;
    /**
     * Background copy of a picked or recorded file, kept across configuration changes through
     * onRetainCustomNonConfigurationInstance.
     */
    private MultimediaCopyTask multimediaCopyTask = null;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the locale from LocaleManager, so resources load in the
        // app's chosen language.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_save_survey);
        setTitle(R.string.gps_measurment_save_layer_dialog_title);
        attributeViews = new HashMap<>();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A saved state takes precedence over the start intent, because onSaveInstanceState writes
        // every key that loadAttributes reads.
        Bundle dataBundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        loadAttributes(dataBundle);

        // Any change to attributesModified made while the fields are built is undone, so only the
        // value loaded from the bundle counts, not the first filling of the fields.
        boolean attributeModified = attributesModified;
        createViews((LinearLayout) findViewById(R.id.attributes_list_view));
        attributesModified = attributeModified;

        // After a configuration change this returns the copy task kept by
        // onRetainCustomNonConfigurationInstance, which is then handed the new activity so its
        // finish callback reaches the live screen.
        Object obj = getLastCustomNonConfigurationInstance();

        if (obj != null) {
            multimediaCopyTask = (MultimediaCopyTask) obj;
            multimediaCopyTask.setActivity(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return multimediaCopyTask;
    }

    /**
     * Reads the screen state from a non-null bundle. In read-only mode the modified flag, UUID and
     * edit mode are not read and keep their field defaults.
     */
    protected void loadAttributes(Bundle dataBundle) {

        this.readOnlyMode = dataBundle.getBoolean(SAVE_SURVEY_READ_ONLY_MODE, false);

        layerTableName = dataBundle.getString("surveyTableNameKey");
        // Without this key pkUid keeps its current value, which is 0 on a fresh instance.
        if (dataBundle.containsKey("surveyPkUidKey")) {
            pkUid = dataBundle.getLong("surveyPkUidKey");
        }

        operationMode = (OperationMode) dataBundle.getSerializable("surveyOperationModeKey");

        layerAttributes = dataBundle
                .getParcelableArrayList("surveyLayerAttributesKey");
        multimediaRequest = dataBundle
                .getParcelable(SAVE_SURVEY_MULTIMEDIA_REQUEST);
        listOfSurveyCoordinatesWithMeta = (ListOfSurveyCoordinatesWithMeta) dataBundle
                .getParcelable("surveyCoordinatesWithMetaKey");

        if (!readOnlyMode) {
            attributesModified = dataBundle.getBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, false);
            uuid = dataBundle.getString("surveyObjectUuidKey");
            editMode = dataBundle.getBoolean("surveyEditModeKey");
        }
        // the shown point is brought into this system in read-only mode too
        measurementSrid = dataBundle.getInt("surveyObjectTargetSridKey");

        // A fresh remover takes back the added and removed file lists written by another screen or
        // by onSaveInstanceState.
        multimediaRemover = new SurveyMultimediaRemover();
        multimediaRemover.onRestoreState(dataBundle);
    }

    /**
     * Adds one field for each attribute whose type and value are both visible, then fills the
     * dimension rows. With no attributes it returns at once, and the dimension rows are left as
     * laid out.
     */
    protected void createViews(LinearLayout layout) {
        if (layerAttributes == null || layerAttributes.size() == 0) {
            return;
        }
        for (LayerAttributeValue attrValue : layerAttributes) {

            if (attrValue.getAttrType().visible && attrValue.isVisible()) {

                View inflatedViewWithAttribute = SurveyAttributesViewHelper.inflateAttribute(this, attrValue, readOnlyMode);
                attributeViews.put(attrValue.getAttrName(), inflatedViewWithAttribute);
                layout.addView(inflatedViewWithAttribute);
            }
        }
        TextView surveyLength = findViewById(R.id.survey_length);
        TextView surveyArea = findViewById(R.id.survey_area);
        prepareDimensionsRow(surveyLength, surveyArea);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        refreshValues();
    }

    /**
     * Pushes the current values in layerAttributes into the existing fields without rebuilding
     * them.
     */
    private void refreshValues() {
        SurveyAttributesViewHelper.refreshValuesInViews(this, attributeViews,
                layerAttributes);
    }

    /**
     * Fills the two summary rows from the measured coordinates: point coordinates, polygon area
     * plus length, or line length. With no mode or an empty coordinate list both rows are hidden.
     */
    private void prepareDimensionsRow(TextView surveyLength, TextView surveyArea) {
        if (operationMode != null && listOfSurveyCoordinatesWithMeta != null
                && !listOfSurveyCoordinatesWithMeta.isEmpty()
                ) {
            switch (operationMode) {
                case MEASURE_POINT:
                    Coordinate startPoint = listOfSurveyCoordinatesWithMeta.get(0).getCoordinate();
                    // A point recorded in another system is transformed into measurementSrid with
                    // the project's proj4 definition before it is shown.
                    if (measurementSrid != listOfSurveyCoordinatesWithMeta.get(0).getCoordinateSrid()) {
                        SRSTransformation transformation = new SRSTransformation(listOfSurveyCoordinatesWithMeta.get(0).getCoordinateSrid(), AppProperties.getInstance().getProjectProj4Def(), measurementSrid);
                        startPoint = transformation.getTransformation().transform(startPoint);
                    }
                    surveyArea.setVisibility(View.VISIBLE);
                    // WGS84 points show latitude in the length row and longitude in the area row
                    // as degrees, minutes and seconds with a hemisphere letter; a negative
                    // latitude gets S and a negative longitude gets W.
                    if (measurementSrid == SpatialReferenceSystem.WGS84.srid) {
                        surveyLength.setText(String.format(Locale.ENGLISH,
                                getString(R.string.gps_measurment_point_wgs_panel_lat),
                                convertDecimalToDegreeString(startPoint.y) + (startPoint.y >= 0 ? "N" : "S")));
                        surveyArea.setText(String.format(Locale.ENGLISH,
                                getString(R.string.gps_measurment_point_wgs_panel_lon),
                                convertDecimalToDegreeString(startPoint.x) + (startPoint.x >= 0 ? "E" : "W")));
                    } else {
                        // Other systems show plain y and x with at most two decimals, e.g.
                        // 12345.678 shows as 12345.68 and 100.0 shows as 100.
                        DecimalFormat df = new DecimalFormat("#.##");
                        surveyArea.setText(String.format(Locale.ENGLISH,
                                getString(R.string.gps_measurment_point_pl_panel_y), df.format(startPoint.y)));
                        surveyLength.setText(String.format(Locale.ENGLISH,
                                getString(R.string.gps_measurment_point_pl_panel_x), df.format(startPoint.x)));
                    }
                    break;
                case MEASURE_POLYGON:
                    surveyArea.setVisibility(View.VISIBLE);
                    // The polygon is built in the SRID of the first coordinate, and calcArea
                    // measures it in the SRID stored on that geometry.
                    Geometry surveyGeometry = SurveyGeometryHelper.prepareGeometry(this.operationMode, listOfSurveyCoordinatesWithMeta.getCoordinates(), true, listOfSurveyCoordinatesWithMeta.get(0).getCoordinateSrid());
                    double area = calcArea(surveyGeometry);
                    surveyArea.setText(String.format(getString(R.string.gps_measurment_polygon_area), MeasureHelper.getAreaWithUnit(this, area, AreaUnits.SQ_METER)));
                    // a polygon also shows its perimeter length
                case MEASURE_LINE:
                    // Length is measured on the raw coordinate list in the first coordinate's
                    // SRID; for a line the area row keeps the visibility it has in the layout.
                    double length = calcLength(listOfSurveyCoordinatesWithMeta.getCoordinates(),
                            listOfSurveyCoordinatesWithMeta.get(0).getCoordinateSrid());
                    surveyLength.setText(String.format(getString(R.string.gps_measurment_line_lenght),
                                    MeasureHelper.getLengthWithUnit(this, length, LengthUnits.METER)));
                    break;
                default:
                    break;
            }
        } else {
            surveyLength.setVisibility(View.GONE);
            surveyArea.setVisibility(View.GONE);
        }
    }

    /**
     * Formats the absolute value as degrees, minutes and seconds, leaving the sign to the caller's
     * hemisphere letter. E.g. -21.25 gives 21°15'0.00", since 21.25*60 % 60 = 15 and 21.25*3600 %
     * 60 = 0.
     */
    private String convertDecimalToDegreeString(double decimalDegree) {
        decimalDegree = Math.abs(decimalDegree);
        return (int) decimalDegree + "" + DEGREE_CHAR
                + (int) (decimalDegree * 60 % 60) + "'"
                + String.format("%.2f", (float) (decimalDegree * 3600 % 60)) + "\"";
    }

    /**
     * Delegates to MeasureHelper in the given SRID; the caller labels the result in meters.
     */
    private double calcLength(List<Coordinate> coordinates, int coordinateSrid) {
        return MeasureHelper.measureLineLength(coordinates, coordinateSrid);
    }

    /**
     * Uses the SRID stored in the geometry; the caller labels the result in square meters.
     */
    private double calcArea(Geometry geometry) {
        return MeasureHelper.measurePolygonArea(geometry, geometry.getSRID());
    }

    /**
     * Linear search by exact name. It throws IllegalArgumentException instead of returning null,
     * so a name read from a result intent that matches no attribute stops the handler.
     */
    private LayerAttributeValue findAttributeByName(String name) {
        for (LayerAttributeValue attr : layerAttributes) {
            if (attr.getAttrName().equals(name)) {
                return attr;
            }
        }
        throw new IllegalArgumentException("No such attribute: " + name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_survey_menu, menu);
        // In read-only mode returning false keeps the menu, and with it the save action, from
        // being shown.
        if (readOnlyMode) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow takes the same path as back, so the edits are returned to the caller.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_save_survey) {
            saveSurvey();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Outside read-only mode the edited attributes, the modified flag and the remover state go
        // back under result code RETURNED, so the caller can keep the edits without saving.
        if (!readOnlyMode) {
            SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
            Intent data = new Intent();
            Bundle bundleData = new Bundle();
            bundleData.putParcelableArrayList("surveyLayerAttributesKey",
                    layerAttributes);
            bundleData.putInt(SAVE_SURVEY_RESULT_KEY, SurveyLayerSaveResult.RETURNED);
            bundleData.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
            multimediaRemover.onSaveInstanceState(bundleData);
            data.putExtras(bundleData);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Field text is copied into layerAttributes first, so the saved list holds what the user
        // typed.
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
        outState.putString("surveyTableNameKey", layerTableName);
        outState.putLong("surveyPkUidKey", pkUid);
        outState.putSerializable("surveyOperationModeKey",
                operationMode);
        outState.putParcelableArrayList("surveyLayerAttributesKey",
                layerAttributes);
        outState.putString("surveyObjectUuidKey", uuid);
        outState.putBoolean("surveyEditModeKey", editMode);
        outState.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
        outState.putInt("surveyObjectTargetSridKey", measurementSrid);
        outState.putBoolean(SAVE_SURVEY_READ_ONLY_MODE, readOnlyMode);
        outState.putParcelable(SAVE_SURVEY_MULTIMEDIA_REQUEST, multimediaRequest);
        outState.putParcelable("surveyCoordinatesWithMetaKey", listOfSurveyCoordinatesWithMeta);
        multimediaRemover.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies field text into the attributes, validates, then writes the survey. On failure a toast
     * is shown and the screen stays open with the edits. On success the remover's
     * removeRemovedFiles runs and SAVED is returned.
     */
    protected void saveSurvey() {
        SurveyAttributesViewHelper.readAttributeFields(attributeViews,
                layerAttributes);

        if (SurveyAttributesViewHelper.validateFields(attributeViews,
                layerAttributes)) {

            SurveyAttributesViewHelper.readAttributeFields(attributeViews,
                    layerAttributes);

            boolean saved = SurveyToolHelper.saveSurvey(operationMode, layerTableName,
                    uuid, layerAttributes, listOfSurveyCoordinatesWithMeta, measurementSrid, editMode);

            if (!saved) {
                Toast.makeText(this, R.string.cannot_save, Toast.LENGTH_SHORT)
                        .show();
            } else {
                multimediaRemover.removeRemovedFiles();

                Intent data = new Intent();
                data.putExtra(SAVE_SURVEY_RESULT_KEY, SurveyLayerSaveResult.SAVED);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void openMultimediaAttribute(LayerAttributeValue attr) {
        // Opens the multimedia list for one attribute under request code 1, which onActivityResult
        // matches. The remover state and modified flag go along so that screen can update them and
        // send them back. findType throws if the attribute type is not a multimedia one.
        SurveyAttributesViewHelper.readAttributeFields(attributeViews,
                layerAttributes);
        Intent intent = new Intent(this, AttributeMultimediaActivity.class);
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean(SAVE_SURVEY_READ_ONLY_MODE, readOnlyMode);
        dataBundle.putSerializable("multimediaType", MultimediaType.findType(attr.getAttrType()));
        dataBundle.putString("multimediaObjectUuid", uuid);
        dataBundle.putString("multimediaItemsKey", attr.getAttrTextValue());
        dataBundle.putString("multimediaAttrName", attr.getAttrName());
        dataBundle.putString("multimediaAttrDescription", attr.getAttrDescription());
        dataBundle.putString("surveyTableNameKey", layerTableName);
        dataBundle.putLong("surveyPkUidKey", pkUid);
        dataBundle.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
        multimediaRemover.onSaveInstanceState(dataBundle);
        intent.putExtras(dataBundle);
        startActivityForResult(intent, 1);
    }

    @Override
    public void addNewMultimediaItem(LayerAttributeValue attribute) {
        // Shows the add dialog only if MultimediaLimiterHelper allows another item for this
        // attribute.
        MultimediaLimiterHelper.showAddMultimediaDialogIfAllowed(this, attribute);
    }

    /**
     * Offers the values that the attribute already holds in the layer; the one picked fills it.
     */
    public void pickAttributeValue(LayerAttributeValue attribute) {
        ArrayList<String> values = new ArrayList<>();
        try {
            // Lists the distinct non-empty values of the column, sorted. The attribute name is
            // used as the column name, so it must name a column of layerTableName.
            Stmt stmt = AMLDatabase.getInstance().prepare("SELECT DISTINCT " + attribute.getAttrName() + " FROM " + layerTableName
                    + " WHERE length(" + attribute.getAttrName() + ") > 0 ORDER BY 1");
            try {
                while (stmt.step()) {
                    values.add(stmt.column_string(0));
                }
            } finally {
                // Closed in finally, so the statement is released even when a step throws.
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            // A database error is only logged; the list then stays empty and leads to the
            // no-values toast.
            Log.e(SaveSurveyActivity.class.getSimpleName(), "Cannot read the values of " + attribute.getAttrName(), e);
        }
        if (values.isEmpty()) {
            Toast.makeText(this, getString(R.string.style_no_unique_values, attribute.getAttrName()), Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = new Bundle();
        args.putStringArrayList(AttributePickedDialog.KEY_ATTR_VALUES, values);
        // The list index goes to the dialog and comes back in onFinishAttributePickerDialog, which
        // sets the picked value on that same entry.
        args.putInt(AttributePickedDialog.KEY_ATTRIBUTES_INDEX, layerAttributes.indexOf(attribute));
        args.putString(AttributePickedDialog.KEY_ATTRIBUTES_NAME,
                attribute.getAttrDescription() != null ? attribute.getAttrDescription() : attribute.getAttrName());
        AttributePickedDialog dialog = new AttributePickedDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), AttributePickedDialog.TAG);
    }

    @Override
    public void onFinishAttributePickerDialog(int attributeIndex, String value) {
        // Sets the picked value on the entry at the index sent to the dialog and refreshes the
        // fields without rebuilding them.
        layerAttributes.get(attributeIndex).setAttrTextValue(value);
        refreshValues();
    }

    @Override
    public void openQrBarcodeScanner(LayerAttributeValue attrValue) {
        Intent intent = new Intent(this, QrBarcodeScannerActivity.class);

        // onActivityResult looks up the attribute by this same extra name in the result intent.
        intent.putExtra("qr_barcode_attribute_name",attrValue.getAttrName());

        startActivityForResult(intent, QR_BARCODE__REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundleData;
        // Creates the database singleton when it is missing, so later database calls from this
        // screen find an instance.
        if(AMLDatabase.getInstance() == null){
            AMLDatabase.initInstance(getApplicationContext());
        }

        // Result of the multimedia list screen: the returned file names replace the attribute
        // value, joined with ';', e.g. [a.jpg, b.jpg] becomes a.jpg;b.jpg, and the fields are
        // rebuilt.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            String attrName = data.getStringExtra("multimediaAttrName");
            ArrayList<String> items = data.getStringArrayListExtra("multimediaItemsKey");
            String multimediaItemsWithSeparator = StringUtils.mergeItemsWithChar(items, ';');
            findAttributeByName(attrName).setAttrTextValue(multimediaItemsWithSeparator);
            refreshViews();
            bundleData = data.getExtras();
            // Takes back the added and removed file lists, which the multimedia screen may have
            // changed.
            multimediaRemover.onRestoreState(bundleData);

            // The modified flag is overwritten only when the result carries it.
            if (data.hasExtra(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY)) {
                attributesModified = data.getBooleanExtra(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, true);
            }
        } else {
            // A voice capture and the picks copy the content into the multimedia directory on a
            // background task. A video or image capture was written straight to the request URI,
            // so only the file name is recorded.
            if (requestCode == MultimediaHelper.CAPTURE_VOICE_ACTIVITY_REQUEST_CODE) {
                // Needs both a successful result and a pending request; otherwise the failure
                // toast is shown and the request is dropped.
                if (Activity.RESULT_OK == resultCode && multimediaRequest != null) {
                    // Kept in the field so the task survives a configuration change; its outcome
                    // arrives in onFinishMultimediaCopyTask.
                    multimediaCopyTask = new MultimediaCopyTask(this, MultimediaStorage.getInstance().getMultimediaDir(), requestCode, multimediaRequest.multimediaRequestUri);
                    multimediaCopyTask.execute(new Intent[]{data});
                } else {
                    showToastOnMultimediaResultFailed(requestCode);
                }
            } else if (requestCode == MultimediaHelper.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE || requestCode == MultimediaHelper.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                if (Activity.RESULT_OK == resultCode && multimediaRequest != null) {
                    // Only the file name is used; updateMultimediaAttributeFromRequest looks for
                    // that name in the multimedia directory.
                    File file = new File(multimediaRequest.multimediaRequestUri.getPath());
                    updateMultimediaAttributeFromRequest(file.getName(), requestCode);
                    refreshViews();

                    multimediaRemover.addAddedFile(file.getName());

                    attributesModified = true;
                    multimediaRequest = null;
                } else {
                    showToastOnMultimediaResultFailed(requestCode);
                }
            } else if (requestCode == MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE || requestCode == MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE
                    || requestCode == MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE) {
                if (Activity.RESULT_OK == resultCode && multimediaRequest != null) {
                    multimediaCopyTask = new MultimediaCopyTask(this, MultimediaStorage.getInstance().getMultimediaDir(), requestCode, multimediaRequest.multimediaRequestUri);
                    multimediaCopyTask.execute(new Intent[]{data});
                } else {
                    showToastOnMultimediaResultFailed(requestCode);
                }
            }
            else if (requestCode == QR_BARCODE__REQUEST_CODE) {
                // A missing or empty scan leaves the attribute unchanged.
                if (data != null && data.getStringExtra(QR_BARCODE_DATA) != null) {
                    String qrBarcodeData = data.getStringExtra(QR_BARCODE_DATA);
                    if (!qrBarcodeData.isEmpty()) {
                        String qrBarcodeAttrbuteName = data.getStringExtra("qr_barcode_attribute_name");
                        findAttributeByName(qrBarcodeAttrbuteName).setAttrTextValue(qrBarcodeData);
                        refreshViews();
                    }

                }
            }
        }
    }

    /**
     * Shows the failure toast for this request code and drops the pending request.
     */
    private void showToastOnMultimediaResultFailed(int requestCode) {
        MultimediaHelper.showToastOnResultFailed(this, requestCode);
        multimediaRequest = null;
    }

    /**
     * Appends a file name to the pending request's column: the value is split on ';', the name is
     * added and the list is joined again, e.g. a.jpg plus b.jpg gives a.jpg;b.jpg. Needs
     * multimediaRequest to be set. If the file is not in the multimedia directory, the failure
     * toast is shown, the request is cleared and the value stays as it was.
     */
    private void updateMultimediaAttributeFromRequest(String filename, int requestCode) {
        File file = new File(MultimediaStorage.getInstance().getMultimediaDir(), filename);
        if (!file.exists()) {
            showToastOnMultimediaResultFailed(requestCode);
            return;
        }
        ArrayList<String> items = StringUtils.splitStringByChar(findAttributeByName(multimediaRequest.multimediaColumn).getAttrTextValue(), ';');
        boolean added = items.add(filename);
        if (!added) {
            MultimediaHelper.showToastOnResultFailed(this, MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE);
        }
        findAttributeByName(multimediaRequest.multimediaColumn).setAttrTextValue(StringUtils.mergeItemsWithChar(items, ';'));
    }

    @Override
    public void onFinishMultimediaCopyTask(Integer msgErrorRes, String outputFileName, int resultCode) {
        if (msgErrorRes != null) {
            MultimediaHelper.showToastOnResultFailed(this, msgErrorRes);
        } else if (StringUtils.isNullOrEmpty(outputFileName)) {
            showToastOnMultimediaResultFailed(resultCode);
        } else {
            updateMultimediaAttributeFromRequest(outputFileName, resultCode);
            multimediaRemover.addAddedFile(outputFileName);
            refreshViews();
            attributesModified = true;
            multimediaRequest = null;
        }
    }

    /**
     * Rebuilds every field from layerAttributes, which also recomputes the dimension rows; used
     * after a value changes outside a text field.
     */
    private void refreshViews() {
        ((LinearLayout) findViewById(R.id.attributes_list_view)).removeAllViews();
        createViews((LinearLayout) findViewById(R.id.attributes_list_view));
    }

    @Override
    public void onPickNewOrExisting(MultimediaType type, String multimediaColumn, boolean createNew) {
        String[] requiredPermissions = determineRequiredPermissions(type, createNew);
        if (requiredPermissions != null && requiredPermissions.length > 0) {
            ActivityCompat.requestPermissions(this, requiredPermissions, 100);
        } else {
            // A new survey has pkUid 0, so the value from getSurveyPkuid plus one is used, e.g. 41
            // gives 42.
            long usedPkuid = pkUid != 0 ? pkUid : AMLDatabase.getInstance().getSurveyPkuid(layerTableName) + 1;
            int numToAdd = 1;
            // The item number comes from the first attribute whose type matches the requested
            // kind, e.g. an existing value a.jpg;b.jpg gives 3; with no match it stays 1.
            for (LayerAttributeValue attr : layerAttributes) {
                if (type.viewType.defaultName.equalsIgnoreCase(attr.getAttrType().defaultName)) {
                    numToAdd = prepareNumerOfElements(attr.getAttrTextValue());
                    break;
                }
            }
            if (createNew) {
                multimediaRequest = new MultimediaObjectRequest(MultimediaHelper
                        .createNewMultimedia(this, type, usedPkuid, numToAdd), multimediaColumn);
            } else {
                multimediaRequest = new MultimediaObjectRequest(MultimediaHelper
                        .addExistingMultimedia(this, type, usedPkuid, numToAdd), multimediaColumn);
            }
        }
    }

    /**
     * Storage read and write are always checked, and the camera only when new photo or video
     * content is created. Returns null instead of an empty array when nothing is missing.
     */
    private String[] determineRequiredPermissions(MultimediaType type, boolean createNew) {
        boolean permissionReadSDGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean permissionWriteSDGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean permissionCameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        List<String> permissionsToRequest = new ArrayList<>();

        if (!permissionReadSDGranted) {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!permissionWriteSDGranted) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!MultimediaType.RECORD.equals(type)) {
            if (!permissionCameraGranted && createNew) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
            }
        }

        return permissionsToRequest.isEmpty() ? null : permissionsToRequest.toArray(new String[0]);
    }

    /**
     * Counts items by their separators: an empty value gives 1, a single item gives 0+2 = 2, and
     * a;b gives 1+2 = 3, the number of the next item to add.
     */
    private int prepareNumerOfElements(String textValue) {
        if (StringUtils.isNullOrEmpty(textValue)) {
            return 1;
        } else {
            int count = StringUtils.countOccurrences(textValue, ';');
            return count + 2;
        }
    }

    /**
     * Multimedia kinds, each tied to the layer attribute type whose field shows it.
     */
    public enum MultimediaType {
        PHOTO(LayerVectorAttributeType.PHOTO), MOVIE(LayerVectorAttributeType.MOVIE),
        RECORD(LayerVectorAttributeType.RECORD);

        public final LayerVectorAttributeType viewType;

        private MultimediaType(LayerVectorAttributeType viewType) {
            this.viewType = viewType;
        }

        /**
         * Maps an attribute type back to its kind by identity. Any other type throws
         * IllegalArgumentException, so openMultimediaAttribute must only receive photo, movie or
         * record attributes.
         */
        public static MultimediaType findType(LayerVectorAttributeType viewType) {
            for (MultimediaType type : MultimediaType.values()) {
                if (type.viewType == viewType) {
                    return type;
                }
            }
            throw new IllegalArgumentException(viewType + " is not multimedia view");
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        attributesModified = true;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
