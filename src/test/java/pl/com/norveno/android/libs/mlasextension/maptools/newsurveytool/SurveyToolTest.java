package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.MapScreen.tap;
import static pl.com.norveno.android.testutil.MapScreen.tapMap;
import static pl.com.norveno.android.testutil.SurveyLayers.rows;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

/**
 * The survey tool from the map's toolbar: the layer picked, points tapped, the attributes'
 * screen, the object saved; a polygon of too few points, and a survey taken up after the app
 * was closed.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyToolTest {
    private ActivityController<TMapMainActivity> controller;
    private TMapMainActivity main;
    private View map;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        TMapLayerEditorActivity editor = Robolectric.buildActivity(TMapLayerEditorActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.layer_editor_name)).setText("Uprawy");
        ((Spinner) editor.findViewById(R.id.layer_editor_geometry)).setSelection(2);
        ((EditText) editor.findViewById(R.id.layer_editor_attribute_name)).setText("Gatunek");
        editor.findViewById(R.id.layer_editor_add_attribute).performClick();
        editor.findViewById(R.id.layer_editor_save).performClick();
        openMain();
    }

    private void openMain() throws Exception {
        controller = Robolectric.buildActivity(TMapMainActivity.class).setup();
        main = controller.get();
        MapComponent.getInstance().zoomToExtent(new MapExtent(500000, 400000, 501000, 401000));
        map = main.findViewById(R.id.map_view);
    }

    private void startSurvey() {
        tap(main, R.string.tool_layer_measurement);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapCorners(int count) {
        float[][] corners = {{0, 0}, {map.getWidth(), 0}, {map.getWidth(), map.getHeight()}};
        for (int i = 0; i < count; i++) {
            tapMap(map, corners[i][0], corners[i][1]);
        }
    }

    @Test
    public void surveysAPolygonAndSavesItWithItsAttributes() throws Exception {
        startSurvey();
        tapCorners(3);
        tap(main, R.string.survey_finish);

        Intent save = shadowOf(main).getNextStartedActivityForResult().intent;
        SaveSurveyActivity form = Robolectric.buildActivity(SaveSurveyActivity.class, save).setup().get();
        assertEquals("Area: 500000.00 m²", ((TextView) form.findViewById(R.id.survey_area)).getText().toString());
        ViewGroup attributes = form.findViewById(R.id.attributes_list_view);
        ((EditText) attributes.getChildAt(0).findViewWithTag("attributeValue")).setText("Sosna");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_survey));
        shadowOf(main).receiveResult(save, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        assertEquals(List.of("Sosna|MULTIPOLYGON(((500000 401000, 501000 401000, 501000 400000, 500000 401000)))|1"),
                rows("SELECT gatunek, AsText(Geometry), add_date IS NOT NULL AND length(guid) = 36 FROM uprawy"));
        assertEquals(List.of("3|MANUAL|500000.0|401000.0"), rows("SELECT count(*), survey_method, min(x_project), max(y_project) FROM uprawy_meta"));
        assertFalse(SurveyToolXmlFileBackup.backupFileExists());
        assertNull(((MapView) map).getMapToolExecutor().getExecutingCustomTool());
    }

    @Test
    public void aPolygonNeedsThreePoints() throws Exception {
        startSurvey();
        tapCorners(2);
        tap(main, R.string.survey_finish);

        assertEquals("At least 3 points are needed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /**
     * The app closed during a survey: the next survey offers to take it up, with its points.
     */
    @Test
    public void takesUpTheSurveyLeftUnfinished() throws Exception {
        startSurvey();
        tapCorners(2);
        controller.pause().stop().destroy();
        openMain();

        tap(main, R.string.tool_layer_measurement);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapMap(map, map.getWidth(), map.getHeight());
        tap(main, R.string.survey_finish);

        Intent save = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(3, ((ListOfSurveyCoordinatesWithMeta) save.getParcelableExtra("surveyCoordinatesWithMetaKey")).size());
    }
}
