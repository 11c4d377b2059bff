/*
 * Shows the SILP connection form, prefilled from the configuration stored in AppProperties. The
 * connect button reads the fields into a new SilpConfiguration, stores it, and starts
 * SilpImportActivity with each field passed as an extra. Cancel closes the dialog without storing
 * anything.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The SILP service to order data from: the user types its address, port, login, password and
 * database (kept for the next time), then orders on the SILP screen.
 */
public class SilpConfigDialog extends DialogFragment {
    public static final String TAG = "silpConfigDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with no parent because AlertDialog places it inside its own
        // container.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_silp_config, null);
        SilpConfiguration saved = AppProperties.getInstance().getSilpConfiguration();
        // When nothing is stored yet, the fields keep the layout's defaults.
        if (saved != null) {
            text(view, R.id.silp_config_address).setText(saved.getAddress());
            text(view, R.id.silp_config_port).setText(String.valueOf(saved.getPort()));
            text(view, R.id.silp_config_login).setText(saved.getLogin());
            text(view, R.id.silp_config_password).setText(saved.getPass());
            text(view, R.id.silp_config_database).setText(saved.getDbName());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.silp_config_title)
                .setView(view)
                .setPositiveButton(R.string.silp_config_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connect(view);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Every field read here is assumed to be an EditText in the inflated layout.
     */
    private static EditText text(View view, int id) {
        return view.findViewById(id);
    }

    private void connect(View view) {
        int port;
        try {
            // Empty or non-numeric port text falls back to port 80.
            port = Integer.parseInt(text(view, R.id.silp_config_port).getText().toString().trim());
        } catch (NumberFormatException e) {
            port = 80;
        }
        // The address and database are trimmed, but the login and password are kept exactly as
        // typed, including spaces.
        SilpConfiguration configuration = new SilpConfiguration(text(view, R.id.silp_config_address).getText().toString().trim(), port,
                text(view, R.id.silp_config_login).getText().toString(), text(view, R.id.silp_config_password).getText().toString(),
                text(view, R.id.silp_config_database).getText().toString().trim());
        // The configuration is stored before the import screen starts, so the next opening of this
        // dialog shows these values.
        AppProperties.getInstance().setSilpConfiguration(configuration);
        startActivity(new Intent(getActivity(), SilpImportActivity.class)
                .putExtra(SilpImportActivity.ADDRESS_EXTRA, configuration.getAddress())
                .putExtra(SilpImportActivity.PORT_EXTRA, configuration.getPort())
                .putExtra(SilpImportActivity.LOGIN_EXTRA, configuration.getLogin())
                .putExtra(SilpImportActivity.PASS_EXTRA, configuration.getPass())
                .putExtra(SilpImportActivity.DB_NAME_EXTRA, configuration.getDbName()));
    }
}
