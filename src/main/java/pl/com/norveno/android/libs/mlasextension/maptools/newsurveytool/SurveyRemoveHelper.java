/*
 * Deletes one measured geometry after the user confirms in a dialog, doing the work on a
 * background AsyncTask. It looks up the geometry's GUID from the table name and primary key,
 * removes its multimedia, then the geometry and its survey metadata. A progress dialog fragment is
 * added before the work and removed afterwards by its tag. On success the optional feedback
 * listener is told, the measurement and bitmap caches are cleared and the map is redrawn; on
 * failure a toast is shown.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class SurveyRemoveHelper {

    /**
     * May be null, and it is checked before each use.
     */
    public SurveyRemoveHelperFeedback feedback;

    public SurveyRemoveHelper(SurveyRemoveHelperFeedback feedback) {
        this.feedback = feedback;
    }

    /**
     * Cancel is a neutral button with no listener, so it only closes the dialog.
     */
    public void showRemoveGeometryDialog(final AppCompatActivity activity, final MetaDatabaseHelper databaseHelper, final String tableName, final Long primaryKey) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.delete_selected_attributes))
                .setMessage(R.string.gps_measurment_remove_geometry_warning)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeGeometryTask(activity, databaseHelper, tableName, primaryKey);
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so the dialog fragment changes stay out of the background work.
     */
    private void removeGeometryTask(final AppCompatActivity activity, final MetaDatabaseHelper databaseHelper, final String tableName, final Long primaryKey) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                ProgressInfoDialogFragment progressInfoDialogFragment = new ProgressInfoDialogFragment();
                progressInfoDialogFragment.setProgressInfo(activity.getString(R.string.layermeasurementtool_removing_measurement));
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The progress fragment is added under its TAG so onPostExecute can find and
                // remove it.
                ft.add(progressInfoDialogFragment, ProgressInfoDialogFragment.TAG);
                // A plain commit throws IllegalStateException if the activity has already saved
                // its state at this point.
                ft.commit();

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                String guidOfGeom = null;
                // Multimedia is removed first, keyed by the geometry GUID. After a failure here the
                // geometry and metadata removal below never runs, and the task reports it.
                try {
                    guidOfGeom = AMLDatabase.getInstance().getGeometryGuid(tableName, primaryKey);

                    MultimediaRemover.removeMultimediaByObject(AMLDatabase.getInstance(), databaseHelper, tableName, guidOfGeom);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                // Both removals use the GUID found above, the geometry first and then its survey
                // metadata.
                AMLDatabase.getInstance().removeMeasuredGeometry(tableName, guidOfGeom);
                AMLDatabase.getInstance().removeSurveyMeta(tableName, guidOfGeom);

                return true;
            }

            @Override
            protected void onPostExecute(Boolean removed) {
                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                final FragmentTransaction ft = supportFragmentManager.beginTransaction();
                final Fragment prev = supportFragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
                if (prev != null) {
                    ft.remove(prev);
                }
                // Commits even when no progress fragment was found; the transaction is then empty.
                // The screen may have saved its state meanwhile.
                ft.commitAllowingStateLoss();

                // On failure the toast is shown and the listener, caches and map are left
                // untouched.
                if (!removed) {
                    Toast.makeText(activity, R.string.layermeasurementtool_removing_failed, Toast.LENGTH_LONG).show();
                    return;
                }

                if (feedback != null) {
                    feedback.onRemoveMeasurement();
                }

                // Both caches are cleared before invalidateMapView so the redraw cannot use
                // entries built before the removal.
                MapComponent mapComponent = MapComponent.getInstance();
                mapComponent.clearMeasurementCache(true);
                BitmapLruCache.getInstance().clear();

                mapComponent.invalidateMapView();

                super.onPostExecute(removed);
            }
        }.execute();
    }


    /**
     * Implemented by the caller to react once a measurement has been removed successfully; it is
     * called on the UI thread from onPostExecute.
     */
    public interface SurveyRemoveHelperFeedback {
        void onRemoveMeasurement();
    }

}
