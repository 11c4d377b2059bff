/*
 * Feeds the base EPSG picker the supported codes and names from two resource arrays. When the user
 * picks a code, it stores that code as the last choice for all before handing the pick to the base
 * class.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Picks among every reference system the app supports, and remembers the choice.
 */
public class AllSupportedEPSGPickerDialog extends BaseEPSGPickerDialog {

    @Override
    protected int[] getEpsgCodes() {
        // Read from resources each time it is called, not cached.
        return getResources().getIntArray(R.array.supported_epsg_codes);
    }

    @Override
    protected String[] getEpsgNames() {
        return getResources().getStringArray(R.array.supported_epsg_names);
    }

    @Override
    protected void onPicked(int epsgCode) {
        // The choice is stored before super.onPicked runs, so it is saved whatever the base class
        // does next.
        EPSGLastChoicePersister.setLastPickedEPSGCodeForAll(getActivity(), epsgCode);
        super.onPicked(epsgCode);
    }
}
