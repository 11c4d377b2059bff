/*
 * Checks the datum list of the GPS configuration that the settings item with id 1 opens. For the
 * default project the list offers None plus the datums reachable from the project's system, with
 * None selected and stored as 0. A project whose system has no datum offers only None.
 * openDatumList opens the settings, clicks item 1, builds the started GpsConfigActivity and waits
 * for its datum adapter to fill.
 */
package pl.com.norveno.android.apps.tmap.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapSettingsActivity;
import pl.com.norveno.android.apps.tmap.fragments.utils.DatumItem;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.GpsConfigActivity;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.testutil.Projects;

@RunWith(RobolectricTestRunner.class)
public class GpsWithDatumConfigFragmentTest {

    /**
     * Settings, Localization: the RTK receiver's configuration with its datum list.
     */
    private static AutoCompleteTextView openDatumList() throws Exception {
        TMapSettingsActivity settings = Robolectric.buildActivity(TMapSettingsActivity.class).setup().get();
        android.widget.ListView list = settings.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Item 1 is found by id; if it is missing no click happens, and the intent check below
            // fails.
            if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == 1) {
                list.performItemClick(null, i, 1);
            }
        }
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(GpsConfigActivity.class.getName(), intent.getComponent().getClassName());
        GpsConfigActivity config = Robolectric.buildActivity(GpsConfigActivity.class, intent).setup().get();
        AutoCompleteTextView datums = config.findViewById(R.id.datum_combo);
        // Datums load asynchronously, so the adapter is polled until it holds an item; in both
        // tests that includes None.
        Projects.waitFor(() -> datums.getAdapter().getCount() > 0);
        return datums;
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is expected to be a DatumItem; any other item type fails with a
            // ClassCastException.
            names.add(((DatumItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void listsTheDatumsReachableFromTheProjectsDatum() throws Exception {
        AutoCompleteTextView datums = openDatumList();
        assertEquals(Arrays.asList("None", "ETRS89", "Pulkovo42/58", "WGS84"), names(datums.getAdapter()));
        assertEquals("None", datums.getText().toString());
        // With None chosen, gpsDatumEpsg is stored as 0; the default -1 would show the preference
        // was never written.
        assertEquals(0, GpsProperties.getInstance().getIntPreference("gpsDatumEpsg", -1));
    }

    @Test
    public void aSystemWithNoDatumOffersOnlyNone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Opening laea with EPSG 3035 makes it the current project before the settings open, so
        // the datum list is built for that system.
        MapProjectManager.openProject("laea", 3035, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        AutoCompleteTextView datums = openDatumList();
        assertEquals(Arrays.asList("None"), names(datums.getAdapter()));
    }
}
