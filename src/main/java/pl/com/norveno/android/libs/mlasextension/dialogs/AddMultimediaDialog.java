/*
 * Keeps the media type and column in the fragment arguments and, on a tap, reports the choice to
 * the hosting activity.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;

/**
 * Asks whether a multimedia attribute gets a new photo, film or recording, or an existing file;
 * the activity, its listener, takes the answer.
 */
public class AddMultimediaDialog extends DialogFragment {
    public static final String TAG = AddMultimediaDialog.class.getSimpleName();
    private static final String TYPE_KEY = "multimediaType";
    private static final String COLUMN_KEY = "multimediaColumn";

    public interface AddMultimediaDialogListener {
        void onPickNewOrExisting(SaveSurveyActivity.MultimediaType type, String multimediaColumn, boolean createNew);
    }

    /**
     * Arguments rather than fields carry the values, so they survive the fragment being recreated;
     * the enum goes in as a Serializable.
     */
    public static AddMultimediaDialog newInstance(SaveSurveyActivity.MultimediaType type, String multimediaColumn) {
        AddMultimediaDialog dialog = new AddMultimediaDialog();
        Bundle args = new Bundle();
        args.putSerializable(TYPE_KEY, type);
        args.putString(COLUMN_KEY, multimediaColumn);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The type is read once, when the dialog is built, and is kept for the click.
        final SaveSurveyActivity.MultimediaType type = (SaveSurveyActivity.MultimediaType) getArguments().getSerializable(TYPE_KEY);
        return new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[]{getString(R.string.add_multimedia_new), getString(R.string.add_multimedia_existing)},
                        new DialogInterface.OnClickListener() {
                            // The hosting activity must implement AddMultimediaDialogListener, or
                            // the cast fails with ClassCastException. Item order fixes the meaning
                            // of which: index 0, the new-file item, gives createNew true. The
                            // column is read from the arguments at tap time.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((AddMultimediaDialogListener) getActivity()).onPickNewOrExisting(type, getArguments().getString(COLUMN_KEY), which == 0);
                            }
                        })
                .create();
    }
}
