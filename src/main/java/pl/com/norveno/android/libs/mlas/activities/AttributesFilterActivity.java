/*
 * Builds a form with one label and text field per attribute of the layer whose data table arrives
 * in the intent, prefilled from the values saved for that table. On the select button it turns the
 * filled fields into a query on the layer's data table, saves the typed values, and, when any
 * record matches, stores the matching keys as the current selection, broadcasts a SELECT_ON_MAP
 * request and closes.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.commons.AttributesFilterSelectionParams;
import pl.com.norveno.android.mapview.commons.MapViewEvents;

/**
 * The attribute filter of a survey layer: the records that have every value typed for its
 * attributes become the map's selection, which the attributes filter selection handler shows
 * (SELECT_ON_MAP). The values are kept for the layer and filled in the next time.
 */
public class AttributesFilterActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
    private static final String VALUES_KEY = "values";

    /**
     * attributes and fields are parallel lists: the field at index i holds the value for the
     * attribute at index i, which select relies on.
     */
    private final List<LayerVectorAttribute> attributes = new ArrayList<>();
    private final List<EditText> fields = new ArrayList<>();
    private String table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attributes_filter);
        table = getIntent().getStringExtra(AttributesFilterSelectionParams.TABLE_NAME);
        setTitle(getIntent().getStringExtra(AttributesFilterSelectionParams.TABLE_TITLE));
        // The saved bundle may lack the list, so saved can be null and is treated as empty below.
        List<AttributesFilterValues> saved = SavedAttributesFilterManager.load(table, this).getParcelableArrayList(VALUES_KEY);
        ViewGroup form = findViewById(R.id.attributes_filter_fields);
        try {
            // Takes the first layer whose data_table_name equals the table and builds the form in
            // the order of its attributes; a database error is rethrown unchecked.
            attributes.addAll(getHelper().getDaoFor(LayerVector.class).queryForEq("data_table_name", table).get(0).getAttributes());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (LayerVectorAttribute attribute : attributes) {
            TextView label = new TextView(this);
            label.setText(attribute.getName());
            EditText field = new EditText(this);
            // When several saved values share a column, the last one wins, since each match
            // overwrites the field's text.
            for (AttributesFilterValues value : saved == null ? new ArrayList<AttributesFilterValues>() : saved) {
                if (value.columnName.equals(attribute.getColumnName())) {
                    field.setText(value.value);
                }
            }
            form.addView(label);
            form.addView(field);
            fields.add(field);
        }
        findViewById(R.id.attributes_filter_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select();
            }
        });
    }

    /**
     * Selects the records with the values typed; with none, says so and selects nothing.
     */
    private void select() {
        ArrayList<AttributesFilterValues> values = new ArrayList<>();
        // WHERE 1 = 1 lets every condition start with AND, and with no field filled the query
        // keeps every row; doubling quotes keeps a name inside its quoted identifier.
        StringBuilder sql = new StringBuilder("SELECT PK_UID FROM \"" + table.replace("\"", "\"\"") + "\" WHERE 1 = 1");
        for (int i = 0; i < attributes.size(); i++) {
            String value = fields.get(i).getText().toString();
            // Empty fields add no condition, so a record is kept when it equals every filled
            // field; for example two filled fields give two AND clauses and two placeholders.
            if (!value.isEmpty()) {
                values.add(new AttributesFilterValues(attributes.get(i).getColumnName(), value));
                sql.append(" AND \"").append(attributes.get(i).getColumnName().replace("\"", "\"\"")).append("\" = ?");
            }
        }
        List<Long> keys = new ArrayList<>();
        try {
            Stmt stmt = AMLDatabase.getInstance().prepare(sql.toString());
            try {
                for (int i = 0; i < values.size(); i++) {
                    // Placeholders are numbered from 1 and were appended in the same order as
                    // values, so index i binds to parameter i + 1.
                    stmt.bind(i + 1, values.get(i).value);
                }
                while (stmt.step()) {
                    keys.add(stmt.column_long(0));
                }
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle saved = new Bundle();
        saved.putParcelableArrayList(VALUES_KEY, values);
        // Values are saved before the empty check, so a search that finds nothing is still filled
        // in next time.
        SavedAttributesFilterManager.save(table, saved, this);
        if (keys.isEmpty()) {
            Toast.makeText(this, R.string.attributes_filter_no_records, Toast.LENGTH_LONG).show();
            return;
        }
        // The selection is stored before the broadcast is sent, and the broadcast names the table
        // and title alongside SELECT_ON_MAP.
        RecordSelectionServiceFactory.getInstance().getService().setSelection(new RecordSelectionInfo(table, getTitle().toString(), keys));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MapViewEvents.ACTION_ATTRIBUTES_FILTER_SELECTION)
                .putExtra(AttributesFilterSelectionParams.ACTION, AttributesFilterSelectionParams.Actions.SELECT_ON_MAP)
                .putExtra(AttributesFilterSelectionParams.TABLE_NAME, table)
                .putExtra(AttributesFilterSelectionParams.TABLE_TITLE, getTitle().toString()));
        finish();
    }
}
