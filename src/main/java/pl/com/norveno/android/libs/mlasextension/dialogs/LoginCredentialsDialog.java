/*
 * Shows the stored sync user name and password in two fields of an inflated layout. On OK it
 * stores the edited values through SyncCredentials; Cancel leaves the stored values as they were.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.EditText;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.sync.SyncCredentials;

/**
 * The user name and password for the project sync server.
 */
public class LoginCredentialsDialog extends AppCompatDialogFragment {
    public static final String TAG = LoginCredentialsDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login_credentials, null);
        final EditText user = view.findViewById(R.id.login_credentials_user);
        final EditText password = view.findViewById(R.id.login_credentials_password);
        // The fields start with the saved values, so pressing OK without edits stores the same
        // pair again.
        user.setText(SyncCredentials.getUser(getActivity()));
        password.setText(SyncCredentials.getPassword(getActivity()));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.login_credentials_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the user name is trimmed: "  user1 " is stored as "user1", while
                        // spaces in the password are kept as typed.
                        SyncCredentials.save(getActivity(), user.getText().toString().trim(), password.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
