/*
 * Robolectric tests of the survey tool. Setup opens a project and creates the "Uprawy" layer
 * through the layer editor with three attributes, whose order gives field indexes 0, 1 and 2. It
 * then opens the main screen zoomed to a 1000 m square. startSurvey, tapCorners and surveyedForm
 * take a survey to its attributes' screen and keep the intent that started that screen in save.
 * saveForm hands the form's result back to the main activity through that intent, so it must
 * follow surveyedForm or another line that sets save. Saved objects are checked with SQL on the
 * layer's table and its _meta table.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.MapScreen.tap;
import static pl.com.norveno.android.testutil.MapScreen.tapMap;
import static pl.com.norveno.android.testutil.SurveyLayers.rows;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapLayerEditorActivity;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.apps.tmap.activities.TMapSettingsActivity;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.activities.AttributeMultimediaActivity;
import pl.com.norveno.android.libs.mlasextension.activities.MeasurementRecordsActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.AttributePickedDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsMeasurementMlasItemFactory;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;

/**
 * The survey tool from the map's toolbar: the layer picked, points tapped, the attributes'
 * screen, the object saved; a polygon of too few points, and a survey taken up after the app
 * was closed.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyToolTest {
    /**
     * Replaced by openMain, so after a restart the tests drive the new activity.
     */
    private ActivityController<TMapMainActivity> controller;
    private TMapMainActivity main;
    private View map;
    /**
     * Intent that started the last attributes' screen; saveForm returns the form's result against
     * it.
     */
    private Intent save;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Projects.forgetFileProviderRoots();
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        // The editor builds the layer. Each add click appends the attribute whose name and type
        // are set at that moment, and the first keeps the type spinner's default. Geometry is
        // spinner index 2, and type indexes 4 and 6 go to the second and third attributes.
        TMapLayerEditorActivity editor = Robolectric.buildActivity(TMapLayerEditorActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.layer_editor_name)).setText("Uprawy");
        ((Spinner) editor.findViewById(R.id.layer_editor_geometry)).setSelection(2);
        ((EditText) editor.findViewById(R.id.layer_editor_attribute_name)).setText("Gatunek");
        editor.findViewById(R.id.layer_editor_add_attribute).performClick();
        ((EditText) editor.findViewById(R.id.layer_editor_attribute_name)).setText("Zdjecie");
        ((Spinner) editor.findViewById(R.id.layer_editor_attribute_type)).setSelection(4);
        editor.findViewById(R.id.layer_editor_add_attribute).performClick();
        ((EditText) editor.findViewById(R.id.layer_editor_attribute_name)).setText("Nagranie");
        ((Spinner) editor.findViewById(R.id.layer_editor_attribute_type)).setSelection(6);
        editor.findViewById(R.id.layer_editor_add_attribute).performClick();
        // Saving creates the layer's table, which is queried below as "uprawy" along with its
        // "uprawy_meta" table.
        editor.findViewById(R.id.layer_editor_save).performClick();
        openMain();
    }

    private void openMain() throws Exception {
        controller = MapScreen.start(null);
        main = controller.get();
        // Every survey is tapped inside this 1000 m square.
        MapComponent.getInstance().zoomToExtent(new MapExtent(500000, 400000, 501000, 401000));
        map = main.findViewById(R.id.map_view);
    }

    private void startSurvey() {
        // Picks the first entry of the layer dialog, then idles so the tool starts.
        tap(main, R.string.tool_layer_measurement);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapCorners(int count) {
        // Tap points are in view pixels: top-left, top-right, then bottom-right. A count above 3
        // throws ArrayIndexOutOfBoundsException.
        float[][] corners = {{0, 0}, {map.getWidth(), 0}, {map.getWidth(), map.getHeight()}};
        for (int i = 0; i < count; i++) {
            tapMap(map, corners[i][0], corners[i][1]);
        }
    }

    /**
     * The attributes' screen of a polygon surveyed from the three tapped corners.
     */
    private SaveSurveyActivity surveyedForm() {
        startSurvey();
        tapCorners(3);
        tap(main, R.string.survey_finish);
        // The main activity starts the form for a result. Robolectric only records that start, so
        // the form is built from the recorded intent.
        save = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SaveSurveyActivity.class, save).setup().get();
    }

    private static View field(SaveSurveyActivity form, int attribute) {
        // The attribute's row is found by its index in the list and its value view by tag; the
        // tests use the row's other children as its buttons.
        return ((ViewGroup) form.findViewById(R.id.attributes_list_view)).getChildAt(attribute).findViewWithTag("attributeValue");
    }

    private void saveForm(SaveSurveyActivity form) {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_survey));
        // Without this handing back, the main activity would never receive the saved form's
        // result.
        shadowOf(main).receiveResult(save, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void surveysAPolygonAndSavesItWithItsAttributes() throws Exception {
        // The taps map to (500000, top), (501000, top) and (501000, bottom), a right triangle of
        // 1000 × 1293.75 / 2 = 646875 m².
        SaveSurveyActivity form = surveyedForm();
        // the view shows the square kilometre at one scale for both axes: 1000 m across its 320 px, 1293.75 m down its 414 px
        assertEquals("Area: 646875.00 m²", ((TextView) form.findViewById(R.id.survey_area)).getText().toString());
        ((EditText) field(form, 0)).setText("Sosna");
        saveForm(form);

        // Top and bottom are 400500 ± 1293.75 / 2, that is 401146.875 and 399853.125, and the ring
        // closes on its first vertex.
        assertEquals(List.of("Sosna|MULTIPOLYGON(((500000 401146.875, 501000 401146.875, 501000 399853.125, 500000 401146.875)))|1"),
                rows("SELECT gatunek, AsText(Geometry), add_date IS NOT NULL AND length(guid) = 36 FROM uprawy"));
        // There is one meta row per point, each tapped by hand; the maximum y reads 401146.88
        // where the geometry holds 401146.875.
        assertEquals(List.of("3|MANUAL|500000.0|401146.88"), rows("SELECT count(*), survey_method, min(x_project), max(y_project) FROM uprawy_meta"));
        // After a save, no backup of the survey is left and no custom tool is running.
        assertFalse(SurveyToolXmlFileBackup.backupFileExists());
        assertNull(((MapView) map).getMapToolExecutor().getExecutingCustomTool());
    }

    /**
     * A photo taken by the camera app for the photo attribute is kept with the object and listed
     * on the attribute's screen; the text typed before stays. A voice note is recorded into the
     * file the recorder is given.
     */
    @Test
    public void attachesATakenPhoto() throws Exception {
        // The permissions are granted up front so the camera and recorder paths do not stop at
        // permission requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // An activity registered for the image capture action lets that intent resolve; the same
        // info is reused for the recorder below.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "test.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        SaveSurveyActivity form = surveyedForm();
        ((EditText) field(form, 0)).setText("Sosna");
        ((ViewGroup) field(form, 1).getParent()).getChildAt(2).performClick();
        // Idling shows the source dialog opened by the photo row's child 2; its item 0 starts the
        // camera.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        // The photo's file name is the last segment of the output Uri the form gave the camera.
        String photo = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // A one-byte file under that name is written into the multimedia folder before RESULT_OK
        // arrives with null data, so the form finds the file.
        Files.write(new File(MultimediaStorage.getInstance().getMultimediaDir(), photo).toPath(), new byte[]{1});
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("Files: 1", ((TextView) field(form, 1)).getText().toString());
        ((ViewGroup) field(form, 1).getParent()).getChildAt(1).performClick();
        // The row's child 1 starts the multimedia list for this attribute, whose first item is the
        // photo's name.
        AttributeMultimediaActivity files = Robolectric.buildActivity(AttributeMultimediaActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(photo, ((ListView) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0)).getItemAtPosition(0));
        // The text typed before the camera round trip is kept.
        assertEquals("Sosna", ((TextView) field(form, 0)).getText().toString());
        // the sound recorder may write the voice note's file
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), camera);
        ((ViewGroup) field(form, 2).getParent()).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent record = shadowOf(form).getNextStartedActivityForResult().intent;
        // The recorder's intent grants write access to its Uri and carries the same Uri in its
        // ClipData as in EXTRA_OUTPUT.
        assertTrue((record.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        assertEquals(record.getParcelableExtra(MediaStore.EXTRA_OUTPUT), record.getClipData().getItemAt(0).getUri());
        saveForm(form);

        // Only the text and photo columns are checked here.
        assertEquals(List.of("Sosna|" + photo), rows("SELECT gatunek, zdjecie FROM uprawy"));
    }

    /**
     * A text attribute offers the values that the layer holds; the one picked is saved.
     */
    @Test
    public void savesAValuePickedFromTheLayersValues() throws Exception {
        // This first object puts "Sosna" among the layer's values, so the second form offers it.
        SaveSurveyActivity form = surveyedForm();
        ((EditText) field(form, 0)).setText("Sosna");
        saveForm(form);
        form = surveyedForm();
        ((ViewGroup) field(form, 0).getParent()).getChildAt(1).performClick();
        // The text row's child 1 opens the AttributePickedDialog, which is found by its tag once
        // the looper is idle.
        shadowOf(Looper.getMainLooper()).idle();
        ListView values = ((AttributePickedDialog) form.getSupportFragmentManager().findFragmentByTag(AttributePickedDialog.TAG))
                .getDialog().findViewById(R.id.attribute_items_list);
        assertEquals("Sosna", values.getItemAtPosition(0));
        values.performItemClick(null, 0, 0);
        assertEquals("Sosna", ((TextView) field(form, 0)).getText().toString());
        saveForm(form);

        // Both objects hold the same value, one typed and one picked.
        assertEquals(List.of("Sosna", "Sosna"), rows("SELECT gatunek FROM uprawy"));
    }

    /**
     * A photo picked from the device's files is copied into the multimedia folder for the photo
     * attribute.
     */
    @Test
    public void attachesACopyOfAPickedPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This two-byte file in external storage is the photo picked later.
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/tree.jpg");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{7, 7});
        SaveSurveyActivity form = surveyedForm();
        ((ViewGroup) field(form, 1).getParent()).getChildAt(2).performClick();
        // The photo row's child 2 opens the source dialog; its item 1 starts a pick from the
        // device's files.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The pick returns the file's Uri as the result data.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        saveForm(form);

        String copy = rows("SELECT zdjecie FROM uprawy").get(0);
        // The saved value names the copy in the multimedia folder, and its 2 bytes match the
        // picked file.
        assertEquals(2, Files.readAllBytes(new File(MultimediaStorage.getInstance().getMultimediaDir(), copy).toPath()).length);
    }

    /**
     * A record of the layer's list edited: the survey tool takes up its points and values, and the
     * object is saved in place.
     */
    @Test
    public void editsARecordOfTheLayer() throws Exception {
        SaveSurveyActivity form = surveyedForm();
        ((EditText) field(form, 0)).setText("Sosna");
        saveForm(form);
        // This is the layer's records list. Item 1 in the dialog of its first record hands that
        // record back to the survey tool on the main screen.
        MeasurementRecordsActivity records = Robolectric.buildActivity(MeasurementRecordsActivity.class,
                new Intent().putExtra(MeasurementRecordsActivity.TABLE_NAME_EXTRA, "uprawy")).setup().get();
        ((ListView) records.findViewById(R.id.measurement_records_list)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        tap(main, R.string.survey_finish);

        // The form opened for the edited record starts with its saved value filled in.
        save = shadowOf(main).getNextStartedActivityForResult().intent;
        form = Robolectric.buildActivity(SaveSurveyActivity.class, save).setup().get();
        assertEquals("Sosna", ((EditText) field(form, 0)).getText().toString());
        ((EditText) field(form, 0)).setText("Dąb");
        saveForm(form);

        // There is still one row, now with the new value and the same geometry. The meta table
        // still has 3 rows, so the old points are not kept beside the new ones.
        assertEquals(List.of("Dąb|MULTIPOLYGON(((500000 401146.875, 501000 401146.875, 501000 399853.125, 500000 401146.875)))"),
                rows("SELECT gatunek, AsText(Geometry) FROM uprawy"));
        assertEquals(List.of("3"), rows("SELECT count(*) FROM uprawy_meta"));
    }

    @Test
    public void theFormRefusesAValueLongerThanItsAttribute() throws Exception {
        // The typed value has 61 characters, 11 over the 50 allowed.
        SaveSurveyActivity form = surveyedForm();
        ((EditText) field(form, 0)).setText("Sosna, sadzona w roku 2019 na glebie piaszczystej, po pożarze");
        // The form is saved through the menu only, since no result is expected to hand back.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_survey));

        assertEquals("At most 50 characters", ((EditText) field(form, 0)).getError().toString());
        assertFalse(form.isFinishing());
        // The refused value leaves the table empty.
        assertEquals(List.of(), rows("SELECT guid FROM uprawy"));
    }

    @Test
    public void aPolygonNeedsThreePoints() throws Exception {
        startSurvey();
        tapCorners(2);
        tap(main, R.string.survey_finish);

        // Two taps and finish: a toast refuses, and no attributes' screen is started.
        assertEquals("At least 3 points are needed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /**
     * The app closed during a survey: the next survey (from the map's button) offers to take it
     * up, with its points.
     */
    @Test
    public void takesUpTheSurveyLeftUnfinished() throws Exception {
        startSurvey();
        tapCorners(2);
        // Pause, stop and destroy close the activity with two points tapped; openMain then starts
        // a new one.
        controller.pause().stop().destroy();
        openMain();

        main.findViewById(R.id.map_view_addMeasurementButton).performClick();
        // The map's add button asks whether to take up the unfinished survey, and the positive
        // button accepts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A third point is tapped at the bottom-right corner.
        tapMap(map, map.getWidth(), map.getHeight());
        tap(main, R.string.survey_finish);

        save = shadowOf(main).getNextStartedActivityForResult().intent;
        // The survey now holds the two points kept from before plus the new one.
        assertEquals(3, ((ListOfSurveyCoordinatesWithMeta) save.getParcelableExtra("surveyCoordinatesWithMetaKey")).size());
    }

    /**
     * Sends one GPS fix with an accuracy of 2 m, then idles the main looper for a second so
     * delayed work runs.
     */
    private void fix(LocationManager locationManager, double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(2);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A point of the GPS fix (the first tap asks for the location permission, the next starts the
     * GPS), and one averaged over the number of fixes that the GPS quality settings store.
     */
    @Test
    public void takesGpsAndAveragedPoints() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Averaging is set to use 2 fixes.
        main.getSharedPreferences(GpsQualityProperties.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("gpsAvgPoints", 2).commit();
        startSurvey();
        // The first GPS tap opens a dialog whose positive button requests the fine location
        // permission.
        tap(main, R.string.survey_gps_point);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With the permission granted, the next tap starts the GPS and says so in a toast.
        tap(main, R.string.survey_gps_point);
        assertEquals(main.getString(R.string.survey_gps_starting), ShadowToast.getTextOfLatestToast());
        fix(locationManager, 52.0, 21.0, 1000);
        // This tap adds a point at the last fix, latitude 52.0.
        tap(main, R.string.survey_gps_point);
        // Averaging starts. After the 2 stored fixes, at 52.001 and 52.003, its dialog is gone and
        // the point's latitude is their mean, 52.002.
        tap(main, R.string.survey_average_gps);
        fix(locationManager, 52.001, 21.001, 2000);
        fix(locationManager, 52.003, 21.003, 3000);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(AverageGpsPointsDialog.TAG));
        // A manual point from a map tap ends the list.
        tapMap(map, 0, 0);
        tap(main, R.string.survey_finish);

        ListOfSurveyCoordinatesWithMeta points = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra("surveyCoordinatesWithMetaKey");
        assertEquals(List.of(SurveyMethod.GPS), points.get(0).getSurveyMethods());
        assertEquals(52.0, points.get(0).getLatitude(), 1e-9);
        assertEquals(List.of(SurveyMethod.GPS, SurveyMethod.AVERAGING), points.get(1).getSurveyMethods());
        assertEquals(52.002, points.get(1).getLatitude(), 1e-9);
        // The averaged point's HRMS is 2.0, the same as the 2 m accuracy both fixes carried.
        assertEquals(2.0f, points.get(1).getHrms(), 1e-6);
        assertEquals(List.of(SurveyMethod.MANUAL), points.get(2).getSurveyMethods());
        // Stops the GPS this test started.
        MapComponent.getInstance().getGpsComponent().stopUpdatingGps();
    }

    /**
     * The settings' survey item: by tapping the map the tool leaves the GPS off; from the GPS it
     * starts it.
     */
    @Test
    public void startsTheWayTheSettingsStore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
        MapToolExecutor executor = ((MapView) map).getMapToolExecutor();
        // Method index 1 is checked first, then index 0; the GPS must be on after the survey
        // starts only for index 0.
        for (int method : new int[]{1, 0}) {
            // Settings are opened from the main menu and built from the intent main started; the
            // item with the survey ID is clicked at its position.
            main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_settings));
            TMapSettingsActivity settings = Robolectric.buildActivity(TMapSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ListView items = settings.findViewById(R.id.settings_list);
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (((SettingsAdapterItem) items.getAdapter().getItem(i)).getId() == SettingsMeasurementMlasItemFactory.ID_SURVEY) {
                    items.performItemClick(null, i, SettingsMeasurementMlasItemFactory.ID_SURVEY);
                }
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, method, method);
            // The dialog click before this line stores the method the survey then starts with.
            startSurvey();
            assertEquals(method == 0, gps.isLocalizationEnabled());
            // Cleanup for the next pass: the GPS is stopped, the running tool is stopped and its
            // saved survey is deleted, so the next survey starts without it.
            gps.stopUpdatingGps();
            executor.stop(executor.getExecutingCustomTool());
            SurveyToolXmlFileBackup.deleteBackup();
        }
    }

    /**
     * A square of the area typed takes the place of the points, around the last one.
     */
    @Test
    public void placesAPolygonOfTheAreaTyped() throws Exception {
        startSurvey();
        // The one tapped point is the last point, around which the square is placed.
        tapCorners(1);
        tap(main, R.string.survey_polygon_area);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The area goes into the dialog's first EditText; 10000 m² makes a 100 m square.
        firstEditText((ViewGroup) dialog.getWindow().getDecorView()).setText("10000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(main, R.string.survey_finish);

        save = shadowOf(main).getNextStartedActivityForResult().intent;
        SaveSurveyActivity form = Robolectric.buildActivity(SaveSurveyActivity.class, save).setup().get();
        // The form shows the typed area, not the area of the tapped points.
        assertEquals("Area: 10000.00 m²", ((TextView) form.findViewById(R.id.survey_area)).getText().toString());
    }

    /**
     * Searches depth-first, in child order, for the first EditText, and returns null when the tree
     * has none.
     */
    private static EditText firstEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child : child instanceof ViewGroup ? firstEditText((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
