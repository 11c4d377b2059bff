/*
 * Builds a message from an array of ExternalIntents passed through newInstance, one line per
 * entry, and shows it with a single OK button.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Tells that no installed app does what was asked (take or pick a photo, film or recording, or
 * show one).
 */
public class NoActivityForIntentDialog extends DialogFragment {
    public static final String TAG = NoActivityForIntentDialog.class.getSimpleName();
    private static final String INTENTS_KEY = "externalIntents";

    /**
     * Each constant carries the string resource of its message.
     */
    public enum ExternalIntents {
        OPEN_PHOTO(R.string.no_app_open_photo),
        PLAY_MOVIE(R.string.no_app_play_movie),
        PLAY_AUDIO(R.string.no_app_play_audio),
        TAKE_PHOTO(R.string.no_app_take_photo),
        PICK_PHOTO(R.string.no_app_pick_photo),
        RECORD_MOVIE(R.string.no_app_record_movie),
        PICK_MOVIE(R.string.no_app_pick_movie),
        RECORD_VOICE(R.string.no_app_record_voice),
        PICK_VOICE(R.string.no_app_pick_voice);

        public final int message;

        ExternalIntents(int message) {
            this.message = message;
        }
    }

    /**
     * The array is stored in the arguments, which onCreateDialog reads and which the fragment
     * keeps when it is recreated.
     */
    public static NoActivityForIntentDialog newInstance(ExternalIntents[] intents) {
        NoActivityForIntentDialog dialog = new NoActivityForIntentDialog();
        Bundle args = new Bundle();
        args.putSerializable(INTENTS_KEY, intents);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder message = new StringBuilder();
        for (ExternalIntents intent : (ExternalIntents[]) getArguments().getSerializable(INTENTS_KEY)) {
            // A newline goes before every entry but the first, so [TAKE_PHOTO, PICK_PHOTO] gives
            // two lines and an empty array gives an empty message.
            message.append(message.length() > 0 ? "\n" : "").append(getString(intent.message));
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .create();
    }
}
