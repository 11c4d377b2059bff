package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolbarView;

/**
 * A map view with the map's toolbar, in which the running tool puts its buttons.
 */
public class MapViewBaseWithToolbar extends MapViewBase {

    public MapViewBaseWithToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapToolbarView getToolbarView() {
        return (MapToolbarView) findViewById(R.id.map_toolbar);
    }
}
