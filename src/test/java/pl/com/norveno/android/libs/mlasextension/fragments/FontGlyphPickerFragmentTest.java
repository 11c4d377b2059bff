/*
 * Robolectric test of the symbol picker. It opens a project, builds the picker activity and takes
 * the fragment the activity holds. It waits until that fragment's list adapter is set, taps the
 * first row, and checks the activity's result intent.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.testutil.Projects;

@RunWith(RobolectricTestRunner.class)
public class FontGlyphPickerFragmentTest {

    /**
     * The symbol picker lists the glyphs of a new project's symbol font in rows, and a tap on one
     * returns its font and character code.
     */
    @Test
    public void listsTheProjectFontsGlyphsAndReturnsThePickedOne() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask's work at once on the calling thread, so background loading finishes
        // inside the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject("symbols", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);

        SymbolPickerActivity picker = Robolectric.buildActivity(SymbolPickerActivity.class, new Intent()).setup().get();
        // Takes the first fragment of the activity's fragment manager; the cast fails the test if
        // that fragment is not a FontGlyphPickerFragment.
        FontGlyphPickerFragment fragment = (FontGlyphPickerFragment) picker.getSupportFragmentManager().getFragments().get(0);
        // The adapter is set some time after setup, so the test polls until it exists before
        // reading any rows.
        Projects.waitFor(() -> fragment.getListAdapter() != null);
        ListAdapter rows = fragment.getListAdapter();
        assertTrue(rows.getCount() > 1);

        // The adapter builds the first row with no recycled view; laying the row out at 320 by 56
        // px gives it bounds that contain the touch point (1, 1).
        View row = rows.getView(0, null, fragment.getListView());
        row.layout(0, 0, 320, 56);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, which the row handles as its
        // click.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));

        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("MapNum.ttf", result.getStringExtra(SymbolPickerActivity.FONT_RESULT));
        // Only a positive code is required, not a particular glyph.
        assertTrue(result.getIntExtra(SymbolPickerActivity.CHARACTER_CODE_RESULT, 0) > 0);
    }
}
