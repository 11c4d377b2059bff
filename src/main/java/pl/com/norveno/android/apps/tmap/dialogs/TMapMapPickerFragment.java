/*
 * A base map picker that answers true when asked if the project name shows.
 */
package pl.com.norveno.android.apps.tmap.dialogs;

import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;

public class TMapMapPickerFragment extends MapPickerFragment {

    @Override
    protected boolean isProjectNameVisible() {
        return true;
    }

}
