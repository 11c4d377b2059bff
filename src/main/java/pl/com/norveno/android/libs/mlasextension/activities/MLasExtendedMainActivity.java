/*
 * Adds to the main map screen a measurement drawer, a coordinate tool, attribute filtering that
 * opens the records screen, a tracklog shortcut, and hooks for printing and syncing. Its receivers
 * have two lifetimes. The coordinate tool listens on the map component's broadcast manager from
 * onCreate to onDestroy, while the tracklog receiver uses the local manager from onStart to
 * onStop. Back presses and survey-save results are handed to the executing map tool, and file
 * picks go to whatever fragment fills the measurement drawer.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.File;

import pl.com.taxusit.pdfprint.PdfPrintActivity;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.fragments.BaseMeasurementListFragment;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;
import pl.com.norveno.android.libs.mlasextension.maptools.AttributesFilterSelectionHandler;
import pl.com.norveno.android.libs.mlasextension.maptools.CoordinateTool;
import pl.com.norveno.android.libs.mlasextension.maptools.SketchPdfTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.views.TracklogShortcutView;
import pl.com.norveno.android.libs.mlasextension.sync.ProjectSyncRequiredChecker;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

/**
 * Subclasses can swap the drawer's list and the layer editor through createMeasurementListFragment
 * and getLayerEditorClass.
 */
public class MLasExtendedMainActivity extends MLasMainActivity implements NewFilePickerDialog.NewOnFilePickedListener {
    /**
     * The request codes under which the map view prints: the PDF and the storage permission.
     */
    private static final int PDF_PRINT_REQUEST = 8880;
    public static final int PRINT_PERMISSION_REQUEST = 9989;
    private boolean projectNeedsSync;

    /**
     * Redraws the shortcut whenever ACTION_UPDATE_TRACKLOG_SHORTCUT is broadcast while the
     * activity is started.
     */
    private final BroadcastReceiver tracklogShortcutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTracklogShortcut();
        }
    };

    /**
     * Created in onCreate and registered for ACTION_START_COORDINATE_TOOL until onDestroy.
     */
    private CoordinateTool coordinateTool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapView mapView = findViewById(R.id.map_view);
        // The tool shows its output through the map view's info panel manager.
        coordinateTool = new CoordinateTool(mapView.getInfoPanelManager());
        // Attribute filtering is wired up only when the layout holds the extended map view;
        // picking a table opens its records screen.
        if (mapView instanceof MapViewExtended) {
            ((MapViewExtended) mapView).setAttributesFilterSelectionHandler(new AttributesFilterSelectionHandler((MapViewExtended) mapView,
                    new AttributesFilterSelectionHandler.StartActivityCallback() {
                        @Override
                        public void startActivity(String tableName, String tableTitle) {
                            MLasExtendedMainActivity.this.startActivity(new Intent(MLasExtendedMainActivity.this, MeasurementRecordsActivity.class)
                                    .putExtra(MeasurementRecordsActivity.TABLE_NAME_EXTRA, tableName));
                        }
                    }));
        }
        // Registered on MapComponent's manager rather than the activity's LocalBroadcastManager,
        // and unregistered in onDestroy through that same manager.
        MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(coordinateTool,
                new IntentFilter(MapViewEvents.ACTION_START_COORDINATE_TOOL));
        // Added only on first creation; after a restore the fragment manager brings the drawer
        // fragment back, and adding it again would stack two lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.measurement_drawer, createMeasurementListFragment()).commit();
        }
        // Checked on every creation, including restores, for the project that is currently open.
        ProjectSyncRequiredChecker.checkIfProjectNeedsSync(this, AppProperties.getInstance().getCurrentProjectName());
    }

    /**
     * The list of measurement layers that the drawer shows.
     */
    protected BaseMeasurementListFragment createMeasurementListFragment() {
        return new MeasurementListFragment();
    }

    /**
     * The screen that makes and edits measurement layers.
     */
    public Class<? extends LayerEditorActivity> getLayerEditorClass() {
        return LayerEditorActivity.class;
    }

    /**
     * Opens or closes the start-side drawer depending on its current state.
     */
    public void toggleDrawer() {
        DrawerLayout drawer = findViewById(R.id.main_drawer);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public void hideDrawer() {
        ((DrawerLayout) findViewById(R.id.main_drawer)).closeDrawer(GravityCompat.START);
    }

    /**
     * File pickers report to the activity; the measurement list opened them.
     */
    @Override
    public void onFilePicked(File pickedFile) {
        ((NewFilePickerDialog.NewOnFilePickedListener) getSupportFragmentManager().findFragmentById(R.id.measurement_drawer))
                .onFilePicked(pickedFile);
    }

    /**
     * A cancelled pick needs no action here.
     */
    @Override
    public void onFilePickerCancel() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on start as well, because broadcasts sent while the activity was stopped were
        // not received.
        updateTracklogShortcut();
        LocalBroadcastManager.getInstance(this).registerReceiver(tracklogShortcutReceiver,
                new IntentFilter(MapViewEventsExtended.ACTION_UPDATE_TRACKLOG_SHORTCUT));
    }

    private void updateTracklogShortcut() {
        ((TracklogShortcutView) findViewById(R.id.map_view_tracklog_shortcut)).updateState();
    }

    /**
     * Back ends the map tool that runs, if one does.
     */
    @Override
    public void onBackPressed() {
        CustomMapTool tool = ((MapView) findViewById(R.id.map_view)).getMapToolExecutor().getExecutingCustomTool();
        if (tool != null) {
            tool.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The attributes' screen of a survey reports to the survey tool.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first; then the request code decides. A save-survey
        // result goes to the executing tool only if that tool is a SurveyComm, and a successful
        // print that returned data starts SketchPdfTool on the returned PDF file.
        super.onActivityResult(requestCode, resultCode, data);
        CustomMapTool tool = ((MapView) findViewById(R.id.map_view)).getMapToolExecutor().getExecutingCustomTool();
        if (requestCode == SaveSurveyActivity.SAVE_SURVEY_REQUEST && tool instanceof SurveyComm) {
            ((SurveyComm) tool).onSaveSurveyResult(resultCode, data);
        } else if (requestCode == PDF_PRINT_REQUEST && resultCode == RESULT_OK && data != null) {
            ((MapView) findViewById(R.id.map_view)).executeCustomTool(new SketchPdfTool(new File(data.getStringExtra(PdfPrintActivity.PDF_FILE_EXTRA))));
        }
    }

    /**
     * With the storage permission granted, the map's print starts again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults decides; an empty array, as on a cancelled request,
        // does nothing.
        if (requestCode == PRINT_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(MapViewEvents.ACTION_PRINT_MAP));
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate, on the same manager.
        MapComponent.getInstance().getLocalBroadcastManager().unregisterReceiver(coordinateTool);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart, so the shortcut receiver is live only while the activity is started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tracklogShortcutReceiver);
        super.onStop();
    }

    /**
     * Whether the open project has survey data to sync, which the map's sync button shows.
     */
    public void setProjectNeedsSync(boolean needsSync) {
        // The button is shown or hidden only for the extended map view; the flag is stored either
        // way.
        projectNeedsSync = needsSync;
        View mapView = findViewById(R.id.map_view);
        if (mapView instanceof MapViewExtended) {
            if (needsSync) {
                ((MapViewExtended) mapView).showProjectNeedsSyncButton();
            } else {
                ((MapViewExtended) mapView).hideProjectNeedsSyncButton();
            }
        }
    }
}
