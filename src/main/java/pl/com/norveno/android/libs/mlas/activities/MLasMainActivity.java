package pl.com.norveno.android.libs.mlas.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlasextension.fragments.BaseMeasurementListFragment;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The main map screen of the open project.
 */
public class MLasMainActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.app_name) + " - " + AppProperties.getInstance().getCurrentProjectName());
    }

    public MapComponent getMapComponent() {
        return MapComponent.getInstance();
    }

    /**
     * Reloads the map's measurement layers, which lie on top of the others.
     */
    public void reloadTopLayers() {
        Fragment list = getSupportFragmentManager().findFragmentById(R.id.measurement_drawer);
        if (list instanceof BaseMeasurementListFragment) {
            ((BaseMeasurementListFragment) list).loadLayers();
        }
    }

    /**
     * Tells the user that a layer was removed.
     */
    public void onLayerDeleted() {
        Toast.makeText(this, R.string.layer_removed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops the record selection, which the map no longer shows.
     */
    public void clearSelectionData() {
        RecordSelectionServiceFactory.getInstance().getService().clearSelection();
    }
}
