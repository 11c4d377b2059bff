/*
 * Orders SILP data using connection details read from the extras into one SilpConfiguration. That
 * configuration is given to the area tab and, later, to the order. The screen binds to
 * SilpDownloadService on create and unbinds on destroy, and the connection keeps downloadService
 * set only while the service is bound. The Download action is enabled only when the service is
 * bound, the area tab is not connecting and at least one forestry is selected. It then builds the
 * order from both tabs, queues it and closes the screen.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import pl.com.norveno.android.amldata.silp.SilpAreaTab;
import pl.com.norveno.android.amldata.silp.SilpDataTab;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.amldata.silp.SilpImportConfig;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Orders SILP data: the forestries of the server (area tab) and the data options and years (data
 * tab) of the SILP service named in the extras; Download hands the order to SilpDownloadService.
 */
public class SilpImportActivity extends ActivityWithAdjustedActionBar {
    public static final String ADDRESS_EXTRA = "silpAddress";
    /**
     * A missing port extra is read as 0.
     */
    public static final String PORT_EXTRA = "silpPort";
    public static final String LOGIN_EXTRA = "silpLogin";
    public static final String PASS_EXTRA = "silpPass";
    public static final String DB_NAME_EXTRA = "silpDbName";

    private boolean update;
    /**
     * Built once in onCreate and shared by the area tab and every order.
     */
    private SilpConfiguration configuration;
    private SilpAreaTab areaTab;
    private SilpDataTab dataTab;
    /**
     * Null until the service connects and again after it disconnects.
     */
    private SilpDownloadService downloadService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = ((SilpDownloadService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silp_import);
        Intent intent = getIntent();
        // Missing string extras become null fields of the configuration.
        configuration = new SilpConfiguration(intent.getStringExtra(ADDRESS_EXTRA), intent.getIntExtra(PORT_EXTRA, 0),
                intent.getStringExtra(LOGIN_EXTRA), intent.getStringExtra(PASS_EXTRA), intent.getStringExtra(DB_NAME_EXTRA));
        dataTab = new SilpDataTab();
        areaTab = new SilpAreaTab();
        areaTab.setConfiguration(configuration);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.silp_import_data_container, dataTab)
                .add(R.id.silp_import_area_container, areaTab)
                .commit();
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        bindService(new Intent(this, SilpDownloadService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Matches the bind in onCreate.
        unbindService(connection);
        super.onDestroy();
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.silp_import_download, Menu.NONE, R.string.silp_import_download)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ArrayList<String> forestries = areaTab.getSelectedForestries();
        // Example: service bound, not connecting and two forestries selected, so the item is
        // enabled; with an empty or null selection it is disabled.
        menu.findItem(R.id.silp_import_download).setEnabled(downloadService != null && !areaTab.isConnecting()
                && forestries != null && !forestries.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.silp_import_download) {
            return super.onOptionsItemSelected(item);
        }
        // The data tab supplies the order object, which is then filled with the connection and the
        // forestries.
        SilpImportConfig order = dataTab.getDataRange();
        order.setSilpConfig(configuration);
        order.setForestries(areaTab.getSelectedForestries().toArray(new String[0]));
        // Started as well as bound, so the download goes on after this screen closes.
        startService(new Intent(this, SilpDownloadService.class));
        // The item is enabled only while downloadService is set.
        downloadService.addTask(order);
        finish();
        return true;
    }
}
