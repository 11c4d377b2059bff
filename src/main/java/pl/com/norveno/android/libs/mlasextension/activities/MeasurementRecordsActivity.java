/*
 * Loads the chosen table's records into three parallel lists: labels for the adapter, plus extents
 * and keys at the same positions. All three are reloaded after a deletion. A tap offers show or
 * edit. Show returns the record's extent to the caller; edit broadcasts a request on the map
 * component's manager with the table name and the record key. Either way the screen closes. A long
 * press hands the key to SurveyRemoveHelper, whose callback triggers the reload.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyRemoveHelper;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The records of a measurement layer, newest first; a record picked is shown on the map (its extent
 * returned as result -44, extra "zoomExtent") or edited by the survey tool, and a long press offers
 * to delete it.
 */
public class MeasurementRecordsActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
    /**
     * Name of the table whose records are listed; also used as the screen title.
     */
    public static final String TABLE_NAME_EXTRA = "tableName";
    /**
     * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_ZOOM_TO_RECORD = -44;

    /**
     * One extent per row, null when the row's geometry is null; it shares its index with keys and
     * the list.
     */
    private final List<MapExtent> extents = new ArrayList<>();
    private final List<Long> keys = new ArrayList<>();
    private String table;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurement_records);
        table = getIntent().getStringExtra(TABLE_NAME_EXTRA);
        setTitle(table);
        list = findViewById(R.id.measurement_records_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(MeasurementRecordsActivity.this)
                        .setItems(new CharSequence[]{getString(R.string.record_show), getString(R.string.record_edit)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // A record without geometry returns a null extent.
                                    setResult(RESULT_ZOOM_TO_RECORD, new Intent().putExtra("zoomExtent", extents.get(position)));
                                } else {
                                    MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(MapViewEventsExtended.ACTION_START_LAYER_MEASUREMENT)
                                            .putExtra("layerName", table).putExtra("pkuid", keys.get(position)));
                                }
                                // The screen closes after either choice; for edit no result is
                                // set.
                                finish();
                            }
                        }).show();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                new SurveyRemoveHelper(new SurveyRemoveHelper.SurveyRemoveHelperFeedback() {
                    @Override
                    public void onRemoveMeasurement() {
                        // Reloading rebuilds labels, extents and keys together, so their positions
                        // stay aligned.
                        loadRecords();
                    }
                }).showRemoveGeometryDialog(MeasurementRecordsActivity.this, getHelper(), table, keys.get(position));
                return true;
            }
        });
        loadRecords();
    }

    private void loadRecords() {
        List<String> labels = new ArrayList<>();
        extents.clear();
        keys.clear();
        try {
            // The table name is quoted with any inner double quotes doubled, so it is read as one
            // identifier. Rows come newest add_date first, each with its geometry's bounding box
            // as min X, min Y, max X, max Y.
            Stmt stmt = AMLDatabase.getInstance().prepare("SELECT add_date, guid, MbrMinX(Geometry), MbrMinY(Geometry), "
                    + "MbrMaxX(Geometry), MbrMaxY(Geometry), PK_UID FROM \"" + table.replace("\"", "\"\"") + "\" ORDER BY add_date DESC");
            try {
                while (stmt.step()) {
                    // Each label is add_date and guid, separated by two spaces.
                    labels.add(stmt.column_string(0) + "  " + stmt.column_string(1));
                    // A null minimum X means the geometry is null, so no extent is made for that
                    // row.
                    extents.add(stmt.column_string(2) == null ? null : new MapExtent(stmt.column_double(2),
                            stmt.column_double(3), stmt.column_double(4), stmt.column_double(5)));
                    keys.add(stmt.column_long(6));
                }
            } finally {
                // Closed in finally so the statement is released even when stepping fails.
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            // On a failure the rows read so far are still shown, and the three lists stay aligned.
            e.printStackTrace();
        }
        // Each load sets a new adapter in place of the old one.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }
}
