/*
 * Acts as the launch screen: it decides which screen to open and then closes itself. Without
 * storage, it shows a dialog that ends the whole process. With storage, an address extra or a VIEW
 * intent's data string is forwarded to TMapMainActivity, and a launch that only brought the task
 * forward just finishes. Any other launch opens NewProjectActivity when MapProjectManager reports
 * no current project, otherwise TMapMainActivity.
 */
package pl.com.norveno.android.apps.tmap.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class InitActivity extends Activity{

	private static final String SHP_FILE_EXT = "shp";
	public static final String ZOOM_EXTENT = "zoomExtent";
	public static final int RESULT_ZOOM_TO_EXTENT = -44;

    private static final String FIND_GEO_LOCATION = "fing_geolocation";

	private static final String WYDZ_POL_TABLE = "wydz_pol";
	private static final String ID_ADRES_COLUMN = "PK_UID";
	private static final String ADR_LES_COLUMN = "adr_les";

	private static final String MTAKS_ADDRESS_EXTRA = "mtaks_address_extra";

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleManager.updateResources(base));
	}

   @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(!StorageHelper.checkForStorageAvailability()){
			showExternalMemoryError();
		}
		else{

			// The address extra is checked before the action, so an intent carrying both is
			// forwarded only as MTAKS_ADDRESS_EXTRA; finish() after startActivity keeps this
			// routing screen off the back stack.
			if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(MTAKS_ADDRESS_EXTRA)){
				Intent intent = new Intent(this, TMapMainActivity.class);
				intent.putExtra(MTAKS_ADDRESS_EXTRA, getIntent().getStringExtra(MTAKS_ADDRESS_EXTRA));
				startActivity(intent);
				finish();
			} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())){
                Intent intent = new Intent(this, TMapMainActivity.class);
                // The whole data URI string is passed on unparsed under FIND_GEO_LOCATION; a VIEW
                // intent without data passes null.
                intent.putExtra(FIND_GEO_LOCATION, getIntent().getDataString());
                startActivity(intent);
                finish();
            }else if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
				finish();
			}
			else{
				Intent intent = null;
				// With no current project the user must create one first; MultimediaStorage is
				// registered, with the application context, only on the path that opens an
				// existing project.
				if(MapProjectManager.getCurrentProject() == null){
					intent = new Intent(this, NewProjectActivity.class);
				}
				else{
					intent = new Intent(this, TMapMainActivity.class);
					MultimediaStorage.registerInstance(getApplicationContext());
				}
				startActivity(intent);
				finish();
			}
		}


	}

	@Override
	protected void onResume() {
		super.onResume();
		// onNewIntent does not call setIntent, so these checks always see the intent this activity
		// was created with. Without storage onCreate's error dialog stays.
		if(!StorageHelper.checkForStorageAvailability()){
			return;
		}
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(MTAKS_ADDRESS_EXTRA)){
			Intent intent = new Intent(this, TMapMainActivity.class);
			intent.putExtra(MTAKS_ADDRESS_EXTRA, getIntent().getStringExtra(MTAKS_ADDRESS_EXTRA));
			startActivity(intent);
			finish();
        } else if (Intent.ACTION_VIEW.equals(getIntent().getAction())){
            Intent intent = new Intent(this, TMapMainActivity.class);
            intent.putExtra(FIND_GEO_LOCATION, getIntent().getDataString());
            startActivity(intent);
            finish();
        }
	}

	/**
	 * Every way the dialog can close ends the process: OK kills it in its click handler, a
	 * back-button cancel reaches the dismiss listener, and touches outside are ignored.
	 */
	protected void showExternalMemoryError(){
		//Create an error dialog to inform user about external memory problem.

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.no_external_memory_dialog_title);
		alert.setIcon(R.drawable.ic_action_warning);
		alert.setMessage(R.string.no_external_memory_dialog_description);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Process.killProcess(Process.myPid());
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Process.killProcess(Process.myPid());
			}
		});

		alertDialog.show();
	}
}
