/*
 * Robolectric test of the attribute filter on a survey layer. Setup opens a project and adds a
 * layer read from a shapefile resource. openFilter reaches the layer's filter screen through the
 * drawer list and its dialog, and nameField finds the input for the "nazwa" attribute. The single
 * test first runs a filter with no match and then one with a match, and checks that the typed
 * value is shown again. It then drives the map's filter button, whose dialog opens the records
 * table, changes the selection style kept in shared preferences, and removes the selection.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.SurveyLayers.resource;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.AttributesFilterActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MeasurementRecordsActivity;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.commons.AttributesFilterSelectionStyle;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.SurveyLayers;

/**
 * The attribute filter of a layer selects its records on the map (and keeps its values): the map
 * shows them and the filter button, whose dialog shows the records' table and removes the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributesFilterSelectionHandlerTest {

    /**
     * Runs before each test, so every test starts with the same project and the "drzewa" layer.
     */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs synchronously, so loading is done by the time each call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        SurveyLayers.add(resource("/shp/drzewa.shp"), "drzewa", "Drzewa");
    }

    /**
     * The drawer's layer, Filter by attributes: the filter screen of the layer, with its "nazwa"
     * field (the one after its label).
     */
    private static AttributesFilterActivity openFilter(TMapMainActivity main) {
        ((ListView) main.findViewById(R.id.measurement_layers_list)).performItemClick(null, 0, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // Robolectric only records the intent the main activity started, so the filter activity is
        // built from that intent here.
        return Robolectric.buildActivity(AttributesFilterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the child right after the first TextView whose text is "nazwa". EditText is a
     * TextView too, so the scan relies on the label coming just before its input; the cast fails
     * if that next child is not an EditText.
     */
    private static EditText nameField(AttributesFilterActivity filter) {
        ViewGroup fields = filter.findViewById(R.id.attributes_filter_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof TextView && "nazwa".contentEquals(((TextView) fields.getChildAt(i)).getText())) {
                return (EditText) fields.getChildAt(i + 1);
            }
        }
        // No label with that text fails the test at once instead of returning null.
        throw new AssertionError("no field nazwa");
    }

    @Test
    public void theAttributeFilterSelectsOnTheMapWhichShowsTheTableRecoloursAndRemovesTheSelection() throws Exception {
        TMapMainActivity main = MapScreen.start(null).get();
        AttributesFilterActivity filter = openFilter(main);
        nameField(filter).setText("Jodła");
        filter.findViewById(R.id.attributes_filter_select).performClick();
        // "Jodła" matches no record: a toast says so, and the selection service stays empty.
        assertEquals(filter.getString(R.string.attributes_filter_no_records), ShadowToast.getTextOfLatestToast());
        assertNull(RecordSelectionServiceFactory.getInstance().getService().getSelection());

        nameField(filter).setText("Buk");
        filter.findViewById(R.id.attributes_filter_select).performClick();
        // A matching filter finishes the filter screen; idling the main looper then runs the work
        // that screen posted.
        assertTrue(filter.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // A filter screen opened again shows the last value typed.
        assertEquals("Buk", nameField(openFilter(main)).getText().toString());

        MapPoint shown = MapComponent.getInstance().getVisibleExtent().getCenter();
        // Both coordinates of the visible centre are compared in one string, for example
        // "500100.0;400100.0".
        assertEquals("500100.0;400100.0", shown.x + ";" + shown.y);
        View filterButton = main.findViewById(R.id.map_view_attributes_filter_selection);
        assertEquals(View.VISIBLE, filterButton.getVisibility());

        filterButton.performClick();
        // Idling lets the button's dialog appear; its first item starts the records table for the
        // layer.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent table = shadowOf(main).getNextStartedActivity();
        assertEquals(MeasurementRecordsActivity.class.getName(), table.getComponent().getClassName());
        assertEquals("drzewa", table.getStringExtra(MeasurementRecordsActivity.TABLE_NAME_EXTRA));

        filterButton.performClick();
        // Item 3 and then item 2 are clicked on whichever dialog is latest each time; the only
        // outcome checked is that the stored selection style contains the colour "#2961f0".
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSharedPreferences(AttributesFilterSelectionStyle.SHARED_PREFERENCES_NAME, 0)
                .getString(AttributesFilterSelectionStyle.SELECTION_STYLE_KEY, "").contains("#2961f0"));

        filterButton.performClick();
        // Item 2 of the button's dialog now removes the selection, which hides the button and
        // empties the selection service.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, filterButton.getVisibility());
        assertNull(RecordSelectionServiceFactory.getInstance().getService().getSelection());
    }
}
