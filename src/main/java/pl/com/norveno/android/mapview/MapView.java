package pl.com.norveno.android.mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the map renderer (tiles and vectors are not drawn here): it draws the map's
 * background and tells the map component its size, so that pixels map onto the visible extent.
 */
public class MapView extends View {
    private static final int BACKGROUND = Color.rgb(0xF2, 0xEF, 0xE9);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        MapComponent.getInstance().setViewSize(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
    }
}
