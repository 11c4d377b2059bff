/*
 * Shows a finished sync's outcome in a plain alert with an OK button. The result name and an
 * optional message come from the returned Intent, under the extra keys that
 * SatmonitorSynchronizator defines.
 */
package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;

public class SatmonitorSyncResultDialog {
    public static void showResult(final Activity act, final Intent data){
        // Enum valueOf throws if the extra is missing or is not exactly a SatmonitorSyncResult
        // constant name.
        final SatmonitorSyncResult result =
                SatmonitorSyncResult.valueOf(data.getStringExtra(SatmonitorSynchronizator.SYNC_RESULT));
        String additionalMessage = data.getStringExtra(SatmonitorSynchronizator.SYNC_ADDITIONAL_MESSAGE);
        // When no message was sent back, a FAIL result falls back to the unknown-error text and
        // any other result to the success text.
        if(StringUtils.isNullOrEmpty(additionalMessage)){
            if(SatmonitorSyncResult.FAIL.equals(result)){
                additionalMessage = act.getString(R.string.satmonitor_sync_unknown_error);
            }else{
                additionalMessage = act.getString(R.string.satmonitor_sync_finished_successfully);
            }
        }

        new AlertDialog.Builder(act)
                .setMessage(additionalMessage)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
