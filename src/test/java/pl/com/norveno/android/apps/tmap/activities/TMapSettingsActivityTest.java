/*
 * Tests the settings screen reached from the main menu. It must list the app's own items together
 * with items from the registered factories, and some items toggle a property or start another
 * activity. Picking a new language finishes the screen with result 100 so that the main screen is
 * rebuilt in that language. open and click drive the screen as a user would and flush the main
 * looper after each click, so dialogs and started activities are in place before the assertions.
 */
package pl.com.norveno.android.apps.tmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.TaxusBrowser;
import pl.com.norveno.android.libs.mlas.activities.UpdateActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.testutil.MapScreen;

@RunWith(RobolectricTestRunner.class)
public class TMapSettingsActivityTest {

    /**
     * Selecting the menu item only records the intent. The settings activity is built from that
     * recorded intent so it gets the same extras.
     */
    private static TMapSettingsActivity open(TMapMainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TMapSettingsActivity.class, intent).setup().get();
    }

    /**
     * Items are found by id rather than position, so a change of order does not matter; an id
     * missing from the list fails the test instead of clicking nothing. Idling the looper lets any
     * dialog or activity start posted by the click happen before the caller checks.
     */
    private static void click(SettingsActivity settings, int id) {
        ListView list = settings.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    @Test
    public void showsTheItemsOfTheAppAndOfTheRegisteredFactories() throws Exception {
        TMapSettingsActivity settings = open(MapScreen.start(null).get());
        ListView list = settings.findViewById(R.id.settings_list);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((SettingsAdapterItem) list.getAdapter().getItem(i)).getId());
        }
        // SatMonitor, persistent attributes, localization, rangefinder, GPS quality, notifications,
        // track log, surveys, update, language, user manual
        for (int id : new int[]{25, 21, 1, 19, 17, 18, 20, 22, 23, 4, 26}) {
            // Only presence is checked, so extra items or another order do not fail this test.
            assertTrue("item " + id, ids.contains(id));
        }

        click(settings, 21);
        // One click on item 21 is expected to leave persistent attributes on, which holds only if
        // they start off.
        assertTrue(AppProperties.getInstance().getPersistentAttributes());
        click(settings, 26);
        assertEquals(TaxusBrowser.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, 17);
        assertEquals("pl.com.norveno.android.libs.mlas.activities.GPSQualityActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewLanguageRebuildsTheMainScreen() throws Exception {
        TMapMainActivity main = MapScreen.start(null).get();
        TMapSettingsActivity settings = open(main);
        click(settings, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the language list is expected to be the language with code pl, as the next
        // assertion checks.
        dialog.getListView().performItemClick(null, 1, 1);

        assertEquals("pl", AppProperties.getInstance().getLanguage());
        assertTrue(settings.isFinishing());
        // Result code 100 is what main reacts to. The result is handed back to main by hand,
        // because Robolectric does not pass results between these activities.
        assertEquals(100, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, TMapSettingsActivity.class), 100, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The check accepts finishing, changing configuration or destroyed, so it does not depend
        // on which of these main uses to rebuild.
        assertTrue(main.isFinishing() || main.isChangingConfigurations() || main.isDestroyed());

        // the rebuilt main screen and the first commit's screens speak Polish
        ViewGroup toolbar = MapScreen.start(null).get().findViewById(R.id.map_toolbar);
        List<String> tools = new ArrayList<>();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            tools.add(String.valueOf(toolbar.getChildAt(i).getContentDescription()));
        }
        assertTrue(tools.toString(), tools.contains("Szukaj"));
        // UpdateActivity is built with no intent; its button text shows that the chosen language
        // also reaches screens outside the main one.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals("Sprawdź teraz", ((TextView) update.findViewById(R.id.update_layout_check_now)).getText().toString());
    }
}
