/*
 * Map view variant that inflates its own layout resource and marks itself recycled through the
 * inherited recycled flag.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import android.content.Context;
import android.util.AttributeSet;

import pl.com.norveno.android.apps.tmap.R;

public class MapViewMLasPro extends MapViewExtended {
    public MapViewMLasPro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public void recycle() {
        // The flag is set only after the base cleanup returns, so isRecycled stays false while
        // that cleanup runs.
        super.recycle();
        recycled = true;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.map_view_mlas_pro;
    }
}
