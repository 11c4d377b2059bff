/*
 * The app's main map screen, built in onCreate: it lays out the map view, starts MapLoaderTask on
 * it, and on a fresh start asks the update server once the check is due. Three local broadcast
 * receivers react to the map tools, to the offline map service and to the update check. They are
 * registered in onStart and removed in onStop, so broadcasts sent while the screen is hidden are
 * not seen. The lifecycle callbacks pass resume, pause and recycle on to the map view, and pause
 * first stores the last map location. The public methods are entry points that other components
 * call on this screen.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.dialogs.OfflineMapDialog;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateResult;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.mlasextension.fragments.BaseMeasurementListFragment;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapLoaderTask;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.commons.MapLoaderHelper;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.services.OfflineMapCreatorService;

/**
 * The main map screen of the open project.
 */
public class MLasMainActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
    /**
     * The second action offlineMapReceiver is registered for; it is handled as a finished offline
     * map because it is not EVENT_EXTENT_PICKED.
     */
    private static final String OFFLINE_MAP_CREATED = "map:offlineMapCreated";
    /**
     * Both progress actions first remove any shown progress dialog; only this one then adds a new
     * dialog, so at most one is tagged at a time.
     */
    private static final String SHOW_PROGRESS = "mapView:showProgressDialog";
    private static final String HIDE_PROGRESS = "mapView:hideProgressDialog";

    /**
     * A picked extent opens the offline map dialog; a finished offline map is told and drawn.
     */
    private final BroadcastReceiver offlineMapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered for two actions only, so the else branch always means a
            // finished offline map.
            if (MapViewEvents.EVENT_EXTENT_PICKED.equals(intent.getAction())) {
                // The broadcast's extras become the dialog's arguments unchanged.
                OfflineMapDialog.newInstance(intent.getExtras()).show(getSupportFragmentManager(), OfflineMapDialog.TAG);
            } else {
                // A broadcast without the success flag counts as false and shows the "created with
                // errors" message.
                Toast.makeText(MLasMainActivity.this, intent.getBooleanExtra(OfflineMapCreatorService.CREATED_SUCCESSFULLY_PARAM, false)
                        ? R.string.offline_map_created : R.string.offline_map_created_with_errors, Toast.LENGTH_LONG).show();
                // Redraws the map so the newly created offline map shows at once.
                getMapComponent().invalidateMapView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.app_name) + " - " + AppProperties.getInstance().getCurrentProjectName());
        // The last argument is true only when the screen starts fresh, not when it is rebuilt from
        // saved state.
        new MapLoaderTask(this, (MapViewBase) findViewById(R.id.map_view), savedInstanceState == null).execute();
        // Rebuilding after a rotation skips the check, so each fresh start checks at most once.
        if (savedInstanceState == null) {
            checkForUpdateWhenDue();
        }
    }

    /**
     * With automatic checks on and the app not offline, the update server is asked as the update
     * screen asks it, once the chosen period has passed since the last check.
     */
    private void checkForUpdateWhenDue() {
        AppProperties properties = AppProperties.getInstance();
        // Example: with a period of 86,400,000 ms and a last check 3,600,000 ms ago, 3,600,000 is
        // less than the period, so nothing is asked; a stored timestamp of 0 makes the difference
        // the whole current time, so the check runs.
        if (!properties.getAutoUpdateCheck() || properties.getOfflineMode()
                || System.currentTimeMillis() - properties.getLastTimeStampOfUpdateCheck() < properties.getTimeOfUpdateCheck()) {
            return;
        }
        // The time is stored before the check starts, so a check that fails still waits a full
        // period before the next one.
        properties.setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
        AppUpdateService.startCheck(this);
    }

    /**
     * The automatic check's answer: a newer version is announced, as on the update screen.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which matches neither branch, so nothing changes.
            Object result = intent.getSerializableExtra(AppUpdateService.RESULT_STATE_KEY);
            if (AppUpdateResult.UPDATE_AVAILABLE.equals(result)) {
                AppProperties.getInstance().setNewVersionAvailable(true);
                ApplicationUpdateAvailableDialog dialog = new ApplicationUpdateAvailableDialog();
                dialog.setArguments(intent.getExtras());
                // commitAllowingStateLoss avoids the exception that a plain commit throws after
                // the state is saved; the dialog may then be lost when the screen is restored.
                getSupportFragmentManager().beginTransaction().add(dialog, ApplicationUpdateAvailableDialog.TAG).commitAllowingStateLoss();
            } else if (AppUpdateResult.UPDATE_NOT_AVAILABLE.equals(result)) {
                // Clears the flag so an earlier "new version" answer is not kept.
                AppProperties.getInstance().setNewVersionAvailable(false);
            }
        }
    };

    /**
     * The map is loaded: the screen shows the attribution of its data, if it has one.
     */
    public void onMapLoaded(String attribution) {
        // A null attribution hides the view; otherwise the trimmed text is shown, which is empty
        // but visible if the text was only whitespace.
        TextView attributionView = findViewById(R.id.map_attribution);
        attributionView.setText(attribution == null ? null : attribution.trim());
        attributionView.setVisibility(attribution == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The map's tools ask for a progress dialog while they search, and take it down after.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions remove the current dialog, so HIDE_PROGRESS only removes it and
            // SHOW_PROGRESS replaces it.
            Fragment shown = getSupportFragmentManager().findFragmentByTag(ProgressInfoDialogFragment.TAG);
            if (shown != null) {
                getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
            }
            if (SHOW_PROGRESS.equals(intent.getAction())) {
                ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
                // The text comes from the "message" extra and is null if the sender left it out.
                progress.setProgressInfo(intent.getStringExtra("message"));
                getSupportFragmentManager().beginTransaction().add(progress, ProgressInfoDialogFragment.TAG).commitAllowingStateLoss();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Each action gets its own registration, and progressReceiver and offlineMapReceiver each
        // have two.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter(SHOW_PROGRESS));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter(HIDE_PROGRESS));
        LocalBroadcastManager.getInstance(this).registerReceiver(offlineMapReceiver, new IntentFilter(MapViewEvents.EVENT_EXTENT_PICKED));
        LocalBroadcastManager.getInstance(this).registerReceiver(offlineMapReceiver, new IntentFilter(OFFLINE_MAP_CREATED));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(AppUpdateService.BROADCAST_UPDATE_KEY));
    }

    @Override
    protected void onStop() {
        // unregisterReceiver drops every filter the receiver was registered with, so one call per
        // receiver undoes both of its registrations.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineMapReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MapViewBase) findViewById(R.id.map_view)).resume();
    }

    @Override
    protected void onPause() {
        // The location is saved before the view pauses so the next load can start there.
        MapLoaderHelper.saveLastMapLocation((MapViewBase) findViewById(R.id.map_view));
        ((MapViewBase) findViewById(R.id.map_view)).pause();
        super.onPause();
    }

    /**
     * The map view lets go of what it registered.
     */
    @Override
    protected void onDestroy() {
        ((MapViewBase) findViewById(R.id.map_view)).recycle();
        super.onDestroy();
    }

    public MapComponent getMapComponent() {
        // Each call returns the same process-wide instance, not one owned by this screen.
        return MapComponent.getInstance();
    }

    /**
     * Reloads the map's measurement layers, which lie on top of the others.
     */
    public void reloadTopLayers() {
        // If the drawer holds no fragment or a fragment of another type, nothing is reloaded.
        Fragment list = getSupportFragmentManager().findFragmentById(R.id.measurement_drawer);
        if (list instanceof BaseMeasurementListFragment) {
            ((BaseMeasurementListFragment) list).loadLayers();
        }
    }

    /**
     * Tells the user that a layer was removed.
     */
    public void onLayerDeleted() {
        Toast.makeText(this, R.string.layer_removed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops the record selection, which the map no longer shows.
     */
    public void clearSelectionData() {
        // Clears the selection in the shared service that the factory hands out.
        RecordSelectionServiceFactory.getInstance().getService().clearSelection();
    }
}
