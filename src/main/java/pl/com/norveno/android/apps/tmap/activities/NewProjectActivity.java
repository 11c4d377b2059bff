/*
 * Collects a project name and an EPSG code, then builds a new project. Create validates both
 * inputs, opens the project through MapProjectManager and starts CreateProjectTask. That task
 * shows a blocking progress dialog, fills the vector, AML and meta databases off the main thread,
 * then opens MapLayerConfigActivity for result 1338. That result decides whether the caller gets
 * RESULT_OK or RESULT_CANCELED with the chosen name. A running task is retained across
 * configuration changes and rebound to the new activity instance.
 */
package pl.com.norveno.android.apps.tmap.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mapdata.projects.ProjectHelper;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AllSupportedEPSGPickerDialog;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class NewProjectActivity extends ActivityWithAdjustedActionBar implements View.OnClickListener, MapProjectManager.OnMapProjectOpenListener, BaseEPSGPickerDialog.OnEPSGPickedHandler {

	public static final String NEW_PROJECT_NAME_RESULT_KEY = "newProjectNameResultKey";
	public static final int NEW_PROJECT_REQ_CODE = 6542;
	/**
	 * Bundle key for the chosen code; it is written only when a code was picked, so its absence on
	 * restore means nothing was chosen.
	 */
	private static final String EPSG_VALUE_KEY = "epsgValueKey:";
	private EditText mProjectNameInput;
	private DropDownInstantAutoComplete selectEpsg;
	/**
	 * Null until a code is picked; validateInputs refuses creation while it stays null.
	 */
	private Integer selectedEpsg;
	/**
	 * The last toast shown by the name filter, kept so a new rejection cancels it instead of
	 * queueing behind it.
	 */
	private Toast currentToast;
	/**
	 * Returned from onRetainCustomNonConfigurationInstance so a creation still running survives a
	 * rotation and is rebound to the next instance in onCreate.
	 */
	private CreateProjectTask createProjectTask;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.project_mgmt_new);
		setContentView(R.layout.activity_new_project);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mProjectNameInput = findViewById(R.id.project_name_input);
		// Filter and watcher are installed before setText, so the prepared default name also
		// passes the filter and is checked against existing projects at once.
		mProjectNameInput.setFilters(new InputFilter[]{filter});
		mProjectNameInput.addTextChangedListener(projectNameWatch);
		String mapName = ProjectHelper.prepareNewMapName(getResources());
		mProjectNameInput.setText(mapName);
		mProjectNameInput.setSelection(mapName.length());

		selectEpsg = findViewById(R.id.selectEpsg);		
		selectEpsg.setOnClickListener(this);

		findViewById(R.id.bClearProjectName).setOnClickListener(this);

		// Code source order: the instance state, else the last code persisted for all pickers,
		// else the default_epsg resource; if that is empty too, nothing is selected.
		// Integer.valueOf throws NumberFormatException for a non-numeric stored or default code.
		if (savedInstanceState != null) {//recreate from save state
			if (savedInstanceState.containsKey(EPSG_VALUE_KEY)) {
				onEPSGPicked(savedInstanceState.getInt(EPSG_VALUE_KEY));
			}
		} else { //not recreated
			String lastPickedEPSGCode = EPSGLastChoicePersister.getLastPickedEPSGCodeForAll(this);
			if (StringUtils.isNullOrEmpty(lastPickedEPSGCode)) {
				String defaultEPSGcode = getString(R.string.default_epsg);
				if (!StringUtils.isNullOrEmpty(defaultEPSGcode)) {
					onEPSGPicked(Integer.valueOf(defaultEPSGcode));
				}
			}
			else{
				onEPSGPicked(Integer.valueOf(lastPickedEPSGCode));
			}
		}

		findViewById(R.id.create_project).setOnClickListener(this);

		// Non-null only when a previous instance was destroyed by a configuration change while
		// holding a task; updateActivity points it at this instance so onPostExecute uses a live
		// activity.
		Object retainedObject = getLastCustomNonConfigurationInstance();
		if(retainedObject != null){
			createProjectTask = (CreateProjectTask) retainedObject;
			createProjectTask.updateActivity(this);
		}

		// Cancelled is the default result; only onActivityResult replaces it.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (selectedEpsg != null) {
			outState.putInt(EPSG_VALUE_KEY, selectedEpsg);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		return createProjectTask;
	}

	private TextWatcher projectNameWatch = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//ignored
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			//ignored
		}

		@Override
		public void afterTextChanged(Editable s) {
			String inputText = s.toString();
			// Empty text hides the clear button and leaves any error as it is; any other text
			// shows the button and sets or clears the duplicate-name warning.
			if(StringUtils.isNullOrEmpty(inputText)){
				findViewById(R.id.bClearProjectName).setVisibility(View.GONE);
			}
			else if(ProjectHelper.projectExists(inputText)){
				mProjectNameInput.setError(getString(R.string.dialog_project_name_warning));
				findViewById(R.id.bClearProjectName).setVisibility(View.VISIBLE);
			}
			else{
				mProjectNameInput.setError(null);
				findViewById(R.id.bClearProjectName).setVisibility(View.VISIBLE);
			}
		}
	};

	private InputFilter filter = new InputFilter(){
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			// One bad character rejects the whole inserted chunk: pasting "ab-c" inserts nothing,
			// since returning "" drops the insert and null keeps it unchanged.
			for (int i = start; i < end; i++) {
				if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != '_') {
					Toast toast = Toast.makeText(NewProjectActivity.this, R.string.only_letters_and_digits, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);

					if(currentToast != null){
						currentToast.cancel();
					}
					currentToast = toast;

					toast.show();

					return "";
				}
			}

			return null;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts like back, and the item still reaches super afterwards.
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1338 with an escapeWithoutMap flag sets a result, and both outcomes carry
		// the typed name: false gives RESULT_OK, true gives RESULT_CANCELED.
		if(requestCode == 1338 && data.hasExtra("escapeWithoutMap")) {
			Intent intent = new Intent();
			intent.putExtra(NEW_PROJECT_NAME_RESULT_KEY, mProjectNameInput.getText().toString());
			if(!data.getBooleanExtra("escapeWithoutMap", false)) {
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED, intent);
			}
		}

		// Runs for every result, so on other request codes or a missing flag the caller gets the
		// RESULT_CANCELED set in onCreate.
		finish();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.bClearProjectName){
			mProjectNameInput.setText("");
			findViewById(R.id.bClearProjectName).setVisibility(View.GONE);
		} else if (v.getId() == R.id.selectEpsg){
			new AllSupportedEPSGPickerDialog().show(getSupportFragmentManager(), "dialog");
		} else if (v.getId() == R.id.create_project){
			if(validateInputs()){

				// The project is opened before the task starts building databases; this activity's
				// onProjectOpened then registers MultimediaStorage.
				MapProjectManager.openProject(mProjectNameInput.getText().toString(), selectedEpsg,
						getApplicationContext(), this);

				createProjectTask = new CreateProjectTask(this);
				createProjectTask.execute();
			}
		}
	}

	/**
	 * All checks run, rather than stopping at the first failure, so the name and EPSG fields can
	 * show errors together; the name rules match the watcher's.
	 */
	private boolean validateInputs(){
		boolean hasErrors = false;

		if(mProjectNameInput.getText().toString().isEmpty()){
			hasErrors = true;
			mProjectNameInput.setError(getString(R.string.project_name_error));
		} else{
			if(ProjectHelper.projectExists(mProjectNameInput.getText().toString())){
				mProjectNameInput.setError(getString(R.string.dialog_project_name_warning));
				hasErrors = true;
			}
			else{
				mProjectNameInput.setError(null);
			}
		}

		if(selectedEpsg == null){
			hasErrors = true;
			selectEpsg.setError("");
		}

		return !hasErrors;
	}

	@Override
	public void onProjectOpened(String projectName) {
		MultimediaStorage.registerInstance(getApplicationContext());
	}

	@Override
	public void onEPSGPicked(int epsgCode) {
		// For code 4326 the field reads the current_epsg_prefix string, a space, then 4326.
		selectEpsg.setText(getString(R.string.current_epsg_prefix) + " " + epsgCode);
		this.selectedEpsg = epsgCode;
	}

	/**
	 * Inner class: onPreExecute uses the fragment manager of the activity that created it, while
	 * onPostExecute uses the activity field, which updateActivity may have replaced.
	 */
	private class CreateProjectTask extends AsyncTask<Void, Void, Void>{

		private Activity activity;

		public CreateProjectTask(Activity activity){
			this.activity = activity;
		}

		public void updateActivity(Activity activity){
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			ProgressInfoDialogFragment progressInfoDialogFragment = new ProgressInfoDialogFragment();
			// Not cancelable, so the user cannot leave the dialog while the databases are built.
			progressInfoDialogFragment.setCancelable(false);
			progressInfoDialogFragment.setProgressInfo(activity.getString(R.string.project_creation_in_progress));
			getSupportFragmentManager().beginTransaction().add(progressInfoDialogFragment, ProgressInfoDialogFragment.TAG).commit();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The order matters: AMLDatabase must be initialised before getInstance is passed to
			// prepareAsNewProject, which runs the clear_survey_layers script; the meta database is
			// created last.
			VectorDatabaseHelper.createFromAssets(this.activity);
			AMLDatabase.initInstance(activity);
			VectorDatabaseHelper.prepareAsNewProject(this.activity, AMLDatabase.getInstance(), "sql/clear_survey_layers.sql");
			MetaDatabaseHelper.createFromAssetsAsNewProject(activity);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
			Fragment progressDialog = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if(progressDialog != null){
				// commitAllowingStateLoss lets the removal go through even when the activity's
				// state was already saved.
				fragmentManager.beginTransaction().remove(progressDialog).commitAllowingStateLoss();
			}

			Intent layerConfigIntent = new Intent(activity, MapLayerConfigActivity.class);
			layerConfigIntent.putExtra("newMapRequest", true);
			// 1338 is the request code onActivityResult waits for; newMapRequest is passed as
			// true.
			activity.startActivityForResult(layerConfigIntent, 1338);

			super.onPostExecute(result);
		}

	}


}
