package pl.com.norveno.android.libs.mlasextension.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.SurveyLayers.resource;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MeasurementRecordsActivity;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.SurveyLayers;

/**
 * A selection of records (as the attribute filter makes it) shown on the map: the map shows its
 * records and the filter button, whose dialog shows the records' table and removes the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributesFilterSelectionHandlerTest {

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        SurveyLayers.add(resource("/shp/drzewa.shp"), "drzewa", "Drzewa");
    }

    @Test
    public void showsTheSelectionAndItsTableAndRemovesIt() throws Exception {
        TMapMainActivity main = MapScreen.start(null).get();
        RecordSelectionServiceFactory.getInstance().getService().setSelection(new RecordSelectionInfo("drzewa", "Trees", List.of(2L)));
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("mapView:attributesFilterSelection")
                .putExtra("ACTION", 0).putExtra("TABLE_NAME", "drzewa").putExtra("TABLE_TITLE", "Trees"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("500100.0;400100.0;500100.0;400100.0", MapComponent.getInstance().getVisibleExtent().serialize());
        View filterButton = main.findViewById(R.id.map_view_attributes_filter_selection);
        assertEquals(View.VISIBLE, filterButton.getVisibility());

        filterButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent table = shadowOf(main).getNextStartedActivity();
        assertEquals(MeasurementRecordsActivity.class.getName(), table.getComponent().getClassName());
        assertEquals("drzewa", table.getStringExtra(MeasurementRecordsActivity.TABLE_NAME_EXTRA));

        filterButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, filterButton.getVisibility());
        assertNull(RecordSelectionServiceFactory.getInstance().getService().getSelection());
    }
}
