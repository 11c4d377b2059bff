package pl.com.norveno.android.libs.mlasextension.activities;

import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;

public class MLasExtendedMainActivity extends MLasMainActivity {
    private boolean projectNeedsSync;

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
