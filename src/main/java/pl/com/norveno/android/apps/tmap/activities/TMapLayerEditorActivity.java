/*
 * Layer editor that always offers the project EPSG code from AppProperties as the last picked
 * code, and never lets the code be changed.
 */
package pl.com.norveno.android.apps.tmap.activities;

import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class TMapLayerEditorActivity extends LayerEditorActivity {

    @Override
    protected String getLastPickedEPSGCode() {
        return String.valueOf(AppProperties.getInstance().getProjectEpsg());
    }

    @Override
    protected boolean isEpsgChangePossible() {
        return false;
    }
}
