package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.views.TracklogShortcutView;

public class MLasExtendedMainActivity extends MLasMainActivity {
    private boolean projectNeedsSync;

    private final BroadcastReceiver tracklogShortcutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTracklogShortcut();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        updateTracklogShortcut();
        LocalBroadcastManager.getInstance(this).registerReceiver(tracklogShortcutReceiver,
                new IntentFilter(MapViewEventsExtended.ACTION_UPDATE_TRACKLOG_SHORTCUT));
    }

    private void updateTracklogShortcut() {
        ((TracklogShortcutView) findViewById(R.id.map_view_tracklog_shortcut)).updateState();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tracklogShortcutReceiver);
        super.onStop();
    }

    /**
     * Whether the open project has survey data to sync, which the map's sync button shows.
     */
    public void setProjectNeedsSync(boolean needsSync) {
        projectNeedsSync = needsSync;
    }

    public boolean isProjectNeedsSync() {
        return projectNeedsSync;
    }
}
