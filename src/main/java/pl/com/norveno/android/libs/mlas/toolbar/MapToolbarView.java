package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * The map's toolbar: a button for each item that the registered factory gives, which starts the
 * item's tool on the map.
 */
public class MapToolbarView extends LinearLayout {

    public MapToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (final ToolbarItem item : ToolbarItemListFactory.getInstance().getMapToolbarItems(
                getResources().getConfiguration().orientation, context)) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(item.getIconRes());
            button.setContentDescription(context.getString(item.getTitleRes()));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item instanceof MapToolStarter) {
                        ((MapToolStarter) item).startMapTool(MapComponent.getInstance());
                    }
                }
            });
            addView(button);
        }
    }
}
