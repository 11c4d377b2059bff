package pl.com.norveno.android.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Test helpers: the main screen started, and the user's taps on its map and its toolbar.
 */
public final class MapScreen {

    private MapScreen() {
    }

    /**
     * Starts the main screen with the intent (or none) and waits until its map has loaded.
     */
    public static ActivityController<TMapMainActivity> start(Intent intent) throws InterruptedException {
        // the automatic update check is due on the first start only where a test makes it so
        if (AppProperties.getInstance().getLastTimeStampOfUpdateCheck() == -1) {
            AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
        }
        final ActivityController<TMapMainActivity> controller = Robolectric.buildActivity(TMapMainActivity.class, intent).setup();
        Projects.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("loadingDialog") == null);
        return controller;
    }

    /**
     * Taps the button of the map's toolbar with this title.
     */
    public static void tap(Activity main, int title) {
        ViewGroup toolbar = main.findViewById(R.id.map_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View button = toolbar.getChildAt(i);
            if (main.getString(title).contentEquals(button.getContentDescription())) {
                button.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tapMap(View map, float x, float y) {
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
