/*
 * Builds an alert dialog listing the EPSG codes a subclass supplies, each shown as "EPSG:<code>
 * <name>". The tapped code goes to onPicked, which by default hands it to the host activity.
 */
package pl.com.norveno.android.libs.commons.epsg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.R;

/**
 * Lists EPSG codes with their names; the code picked goes to the host activity, which implements
 * OnEPSGPickedHandler.
 */
public abstract class BaseEPSGPickerDialog extends AppCompatDialogFragment {

    public interface OnEPSGPickedHandler {
        void onEPSGPicked(int epsgCode);
    }

    protected abstract int[] getEpsgCodes();

    protected abstract String[] getEpsgNames();

    /**
     * The cast throws ClassCastException when the host does not implement OnEPSGPickedHandler;
     * subclasses may override this to send the code elsewhere.
     */
    protected void onPicked(int epsgCode) {
        ((OnEPSGPickedHandler) getActivity()).onEPSGPicked(epsgCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int[] codes = getEpsgCodes();
        String[] names = getEpsgNames();
        // names needs at least as many entries as codes, with names[i] naming codes[i], and any
        // extra names are ignored; for codes {1234} and names {"Name"} the row reads "EPSG:1234
        // Name".
        String[] items = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            items[i] = "EPSG:" + codes[i] + " " + names[i];
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.epsg_picker_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, and rows follow the order of codes, so
                        // codes[which] is the code shown.
                        onPicked(codes[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
