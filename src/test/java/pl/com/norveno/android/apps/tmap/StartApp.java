package pl.com.norveno.android.apps.tmap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.testutil.Projects;
import standins.StandIns;

/**
 * The start command (see the README): the app starts from its manifest, a launcher intent goes to
 * the launcher activity (the stand-in servers started first), each activity that one starts is followed, and the screen shown last is
 * saved as a PNG (property start.png, default target/screens/start.png) and named on the output.
 * It is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.startAll();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity", intent);
        Activity shown = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                shown = activity;
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("START: " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("no screen shown", shown);
        final Activity last = shown;
        // the main screen's map loads behind its loading dialog
        Projects.waitFor(() -> !(last instanceof FragmentActivity)
                || ((FragmentActivity) last).getSupportFragmentManager().findFragmentByTag("loadingDialog") == null);
        File png = new File(System.getProperty("start.png", "target/screens/start.png"));
        savePng(shown.getWindow().getDecorView(), png);
        System.out.println("SCREEN: " + shown.getClass().getName() + " " + png.getAbsolutePath());
    }

    static void savePng(View root, File png) throws Exception {
        assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
