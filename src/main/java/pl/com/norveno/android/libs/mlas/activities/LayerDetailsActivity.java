/*
 * Shows the name, location and size of a raster GeoPackage layer's database file, and transfers
 * that file either into the current project folder or to a folder the user picks. onCreate reads
 * the map layer id from the intent or from saved state, loads the layer and fills the form. The
 * move_to button picks the direction by whether the file is local to the project. A
 * TransferGpkgTask does the copy and calls back onPreImport, onImportUpdate and onPostImport,
 * after which the GeoPackage row's db name is rewritten and the activity finishes. The running
 * task is handed over across configuration changes, so a recreated screen keeps receiving its
 * progress.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.norveno.android.amldata.geopackage.ImportGpkgTaskHandler;
import pl.com.norveno.android.amldata.geopackage.TransferGpkgTask;
import pl.com.norveno.android.amldata.geopackage.UpdateHandlerInterface;
import pl.com.norveno.android.exceptions.InvalidLayerTypeException;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerDetailsActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> implements ImportGpkgTaskHandler,
		View.OnClickListener, NewFilePickerDialog.NewOnFilePickedListener {

	public static final int LAYER_DETAILS_ACTIVITY_REQUEST = 39487;
	/**
	 * Bundle key for the map layer id, read from the launching intent's extras on first start and
	 * from saved state after recreation.
	 */
	public static final String MAP_LAYER_ID = "mapLayerId";

	private int mapLayerId;
	/**
	 * Every cast of its data to LayerRasterGeoPackage in this class relies on loadLayerData having
	 * accepted only the GP_RASTER type.
	 */
	private Layer layer;
	/**
	 * Non-null while a transfer started here, or handed over from a previous instance, is running;
	 * this is the object retained across configuration changes.
	 */
	private UpdateHandlerInterface task;

	@Override
	protected void attachBaseContext(Context base) {
		// Resources of this activity are resolved through the context LocaleManager returns, so
		// titles and toasts follow the locale it selects.
		super.attachBaseContext(LocaleManager.updateResources(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.edit_layer_details);
		setContentView(R.layout.activity_layer_details);
		// A non-null retained object means a transfer was running when the previous instance was
		// destroyed, so the form is swapped for the spinner and the task is rebound to this
		// instance.
		final Object o = getLastCustomNonConfigurationInstance();
		if (o != null) {
			findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
			findViewById(R.id.raster_input_form).setVisibility(View.GONE);
			findViewById(R.id.move_to).setVisibility(View.GONE);
			task = (UpdateHandlerInterface) o;
			task.updateActivity(this);
		}
		((Button) findViewById(R.id.move_to)).setOnClickListener(this);

		// With a running task only the layer is reloaded, because the hidden form needs no text
		// but onPostImport still needs the layer to update its GeoPackage row.
		if (task == null) {
			loadData(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
		} else {
			loadMapLayer(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (task != null) {
			return task;
		}
		return null;
	}

	private void loadData(Bundle savedInstanceState) {
		loadMapLayer(savedInstanceState);
		// a layer that could not be read closes the screen
		if (layer == null) {
			return;
		}
		loadFileName(layer);
		loadFileSize(layer);
		setButtonsVisibility(layer);
	}

	private void loadMapLayer(Bundle savedInstanceState) {
		// getInt returns 0 when the key is absent, so a missing extra looks up map layer id 0.
		mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID);
		layer = loadLayerData();
	}


	/**
	 * The default button text comes from the layout; only for a file outside the project is it
	 * replaced with the move-to-project label.
	 */
	private void setButtonsVisibility(Layer layer) {
		if (!isGpkgLocal(layer)) {
			((Button) findViewById(R.id.move_to)).setText(R.string.layer_details_move_to_project_button);
		}
	}

	private boolean isGpkgLocal(Layer layer) {
		return ((LayerRasterGeoPackage) layer.getData()).getDb().isGpkgLocal();
	}

	/**
	 * The file length in bytes is turned into readable text by StorageHelper.
	 */
	private void loadFileSize(Layer layer) {
		((TextView) findViewById(R.id.size_name)).setText(StorageHelper.bytesToHumanReadable(((LayerRasterGeoPackage) layer.getData())
				.getDb().getDbFile().length()));
	}

	private Layer loadLayerData() {
		Layer layer = null;
		try {
			// Reads the MapLayer row by id and takes its Layer, rejects non-raster types, then
			// fills the layer's data through QueryHelper so getData() carries the GeoPackage
			// details.
			layer = getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId).getLayer();
			isLayerTypeSupported(layer);
			QueryHelper.getLayerData(getHelper(), layer);
		} catch (SQLException e) {
			// On either failure a toast is shown, the result is set to cancelled and finish() is
			// called; finish only schedules closing, so control still returns to loadData.
			e.printStackTrace();
			Toast.makeText(this, R.string.edit_layer_details_read_failed, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		} catch (InvalidLayerTypeException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.edit_layer_details_type_not_supported, e.getType()), Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			layer = null;
		}
		return layer;
	}

	private void loadFileName(Layer layer) {
		LayerRasterGeoPackage lrgp = (LayerRasterGeoPackage) layer.getData();
		((TextView) findViewById(R.id.file_name)).setText(lrgp.getDb().getDbFile().getName());
		// A project-local file shows a fixed label; any other shows its parent folder's absolute
		// path inside the message.
		if (lrgp.getDb().isGpkgLocal()) {
			((TextView) findViewById(R.id.location_name)).setText(R.string.file_location_in_project);
		} else {
			((TextView) findViewById(R.id.location_name)).setText((getString(R.string.file_location_in_memory, lrgp.getDb().getDbFile().getParentFile()
					.getAbsolutePath())));
		}
	}

	private void isLayerTypeSupported(Layer layer) throws InvalidLayerTypeException {
		// Compares the enum's string form with the stored type string, so only GP_RASTER passes;
		// the rejected type is carried in the exception and shown in the toast.
		if (!Layer.LayerType.GP_RASTER.toString().equals(layer.getType())) {
			throw new InvalidLayerTypeException(layer.getType());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so that recreation reads the id from this bundle rather than from the intent.
		outState.putInt(MAP_LAYER_ID, mapLayerId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.move_to) {
			// A project-local file goes out to a picked folder; any other is copied into the
			// current project.
			if (isGpkgLocal(layer)) {
				showFilePicker();
			} else {
				startToProjectMove();
			}
		}
	}

	private void showFilePicker() {
		NewFilePickerDialog fragment = new NewFilePickerDialog();
		Bundle arguments = new Bundle(1);
		arguments.putInt("pickerType", 4);
		fragment.setArguments(arguments);
		// The dialog is added without a container; the picked folder arrives through onFilePicked,
		// which this activity implements.
		getSupportFragmentManager().beginTransaction()
				.add(fragment, "filePickerDialogFragment")
				.commit();
	}

	private void startToProjectMove() {
		// Target is the current project's folder under the projects path, keeping the source file
		// name.
		File targetFile = new File(new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName()),
				((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile().getName());
		SimpleDateFormat sdf = new SimpleDateFormat("_ddMMyyyy_HHmmss");
		// append a timestamp to the name until it no longer collides with an existing file
		while (targetFile.exists()) {
			// Each pass stamps the current candidate, so if a stamped name also exists the next
			// candidate carries two stamps, as in a_<stamp>_<stamp>.gpkg.
			targetFile = new File(targetFile.getParent(), FileHelper.getFileWithoutExtension(targetFile.getName()) + sdf.format(new Date()) + "."
					+ FileHelper.getExtensionOfFile(targetFile));
		}
		// The second constructor argument is false here, while the move to a picked folder passes
		// canDeleteSource().
		task = new TransferGpkgTask(this, false);
		((TransferGpkgTask) task).execute(((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile(), targetFile);
	}

	private void startToMassStorageMove(File target) {
		task = new TransferGpkgTask(this, canDeleteSource());
		((TransferGpkgTask) task).execute(((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile(), target);
	}

	private boolean canDeleteSource() {
		try {
			// Finds the GeoPackage id by db name, then counts LayerRasterGeoPackage rows with that
			// db_id; true only for a count of exactly 1, meaning no other raster layer uses the
			// file. SQL errors are rethrown unchecked.
			GeoPackage gp = getHelper().getDaoFor(GeoPackage.class).queryBuilder().selectColumns("id").where()
					.eq("db_name", ((LayerRasterGeoPackage) layer.getData()).getDb().getDbName()).queryForFirst();
			return 1 == getHelper().getDaoFor(LayerRasterGeoPackage.class).queryBuilder().where().eq("db_id", gp.getId())
					.countOf();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}


	public void onImportFinished(boolean success) {
		if (success) {
			// On failure no result is set, so the caller sees the activity's default cancelled
			// result.
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onPreImport() {
		// Same view swap as onCreate's restored-task branch, with the bar reset to 0.
		findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
		findViewById(R.id.raster_input_form).setVisibility(View.GONE);
		findViewById(R.id.move_to).setVisibility(View.GONE);
		((ProgressBar) findViewById(R.id.import_raster_preogress)).setProgress(0);
	}

	/**
	 * progress[0] is a percentage: 42 sets the bar to 42 and the text to "42%".
	 */
	@Override
	public void onImportUpdate(Integer... progress) {
		((ProgressBar) findViewById(R.id.import_raster_preogress)).setProgress(progress[0]);
		((TextView) findViewById(R.id.import_raster_msg)).setText(progress[0] + "%");
	}

	@Override
	public void onPostImport(File addGpkgToDb) {
		// A null file means the copy failed; otherwise the row is repointed, and success is
		// reported only if that database update succeeds.
		if (addGpkgToDb != null) {
			try {
				changeGeoPackagePath(addGpkgToDb.getAbsolutePath());
				onImportFinished(true);
			} catch (SQLException e) {
				e.printStackTrace();
				onImportFinished(false);
			}
		} else {
			Toast.makeText(this, R.string.add_raster_gpkg_can_not_copy, Toast.LENGTH_LONG).show();
			onImportFinished(false);
		}
	}

	private void changeGeoPackagePath(String absolutePath) throws SQLException {
		// Files under the projects path are stored by bare name, others by full path: a file at
		// <projects>/p/a.gpkg is stored as "a.gpkg", one elsewhere as its whole absolute path.
		if (isPathInProject(absolutePath)) {
			updateGeoPackagePath(new File(absolutePath).getName());
		} else {
			updateGeoPackagePath(absolutePath);
		}
	}

	private void updateGeoPackagePath(String name) throws SQLException {
		// Changes the GeoPackage held by the layer's data and writes it back through the DAO's
		// update.
		GeoPackage gpkg = ((LayerRasterGeoPackage) layer.getData()).getDb();
		gpkg.setDbName(name);
		getHelper().getDaoFor(GeoPackage.class).update(gpkg);
	}


	private boolean isPathInProject(String absolutePath) {
		// A plain string prefix test against the projects path, with no path normalisation.
		return absolutePath.startsWith(AppProperties.getInstance().getProjectsPath());
	}

	@Override
	public void onFilePicked(File selection) {
		if (StorageHelper.canIWriteHere(selection)) {
			// Requires the free space left after the file to exceed 102000400 bytes: 500,000,000
			// free minus a 300,000,000-byte file leaves 200,000,000, which passes.
			if (StorageHelper.getFreeSpace(selection.getAbsolutePath()) - ((LayerRasterGeoPackage) layer.getData()).getDb().getDbFile().length() > 102000400L) {
				// The target keeps the GeoPackage's db name as its file name; an existing file of
				// that name needs confirmation first.
				if (!new File(selection, ((LayerRasterGeoPackage) layer.getData()).getDb().getDbName()).exists()) {
					startToMassStorageMove(new File(selection, ((LayerRasterGeoPackage) layer.getData()).getDb().getDbName()));
				} else {
					fileExistOverwriteDialog(new File(selection, ((LayerRasterGeoPackage) layer.getData()).getDb().getDbName()));
				}
			} else {
				Toast.makeText(this, R.string.storage_management_insufficient_space_for_save, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.storage_management_can_not_write, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cancelling the picker leaves the screen unchanged.
	 */
	@Override
	public void onFilePickerCancel() {

	}

	private void fileExistOverwriteDialog(final File pickedFile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.storage_management_file_exists_title);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setMessage(getString(R.string.storage_management_file_exists_msg));
		builder.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// the move writes no file over another, so the one replaced goes first
				pickedFile.delete();
				startToMassStorageMove(pickedFile);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		// The dialog closes only through its buttons or back, not by touching outside it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
