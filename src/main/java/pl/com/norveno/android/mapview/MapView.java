package pl.com.norveno.android.mapview;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import pl.com.norveno.android.libs.mlas.R;

/**
 * The map with its controls on it: the info panels, the track log shortcut and the map's toolbar.
 */
public class MapView extends MapViewBase {

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_map, this, true);
    }

    public FragmentManager getFragmentManager() {
        return ((FragmentActivity) getContext()).getSupportFragmentManager();
    }
}
