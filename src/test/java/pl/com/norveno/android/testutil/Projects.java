package pl.com.norveno.android.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Test helpers: projects made through the app's own code, and waiting for work posted to the
 * main thread from other threads.
 */
public final class Projects {

    private Projects() {
    }

    /**
     * Creates a project as the app does, then reopens "default".
     */
    public static File create(String name, int epsg) {
        Context context = RuntimeEnvironment.getApplication();
        MapProjectManager.openProject(name, epsg, context, MapProjectManager.NO_LISTENER);
        MapProjectManager.openProject("default", context);
        return dir(name);
    }

    public static File dir(String name) {
        return new File(AppProperties.getInstance().getProjectsPath(), name);
    }

    /**
     * FileProvider keeps the roots it read in a static cache, which outlives each test's storage
     * folders.
     */
    public static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The file as a picker hands it over: a content Uri of the app's FileProvider.
     */
    public static Uri provide(Activity activity, File file) {
        ProviderInfo info = activity.getPackageManager().resolveContentProvider(activity.getPackageName() + ".provider", PackageManager.GET_META_DATA);
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
