/*
 * Reads the public maps from the meta database once, in onCreate, and shows their names in a list
 * in the same order. Because of that order, the clicked position indexes the maps list directly. A
 * click stores the map's id and CRS in AppProperties and finishes with RESULT_OK; back finishes
 * with RESULT_CANCELED.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Chooses the project's map among the maps of its meta database (private ones left out). The
 * result carries "escapeWithoutMap": false when a map was chosen, true when the screen was left
 * without one.
 */
public class MapLayerConfigActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
    public static final String NEW_MAP_REQUEST = "newMapRequest";
    public static final String ESCAPE_WITHOUT_MAP = "escapeWithoutMap";
    private static final String TAG = MapLayerConfigActivity.class.getSimpleName();

    /**
     * Parallel to the adapter's names: the item at list position n is maps.get(n).
     */
    private final List<Map> maps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_layer_config);
        setTitle(R.string.map_layer_config_title);
        try {
            // If the query throws, the list stays empty and the screen can only be left with back.
            maps.addAll(QueryHelper.getPublicMaps(getHelper()));
        } catch (SQLException e) {
            Log.e(TAG, "Cannot read the maps", e);
        }
        List<String> names = new ArrayList<>();
        for (Map map : maps) {
            names.add(map.getName());
        }
        ListView list = findViewById(R.id.maps_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map map = maps.get(position);
                // The choice is stored before finishing, so the caller can read it from
                // AppProperties as soon as the result arrives.
                AppProperties.getInstance().setSelectedMapId(map.getId());
                AppProperties.getInstance().setSelectedMapCrs(map.getCrs());
                finishWithResult(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult(true);
    }

    private void finishWithResult(boolean escapeWithoutMap) {
        // RESULT_CANCELED goes with escapeWithoutMap true and RESULT_OK with false, so callers can
        // check either one.
        setResult(escapeWithoutMap ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra(ESCAPE_WITHOUT_MAP, escapeWithoutMap));
        finish();
    }
}
