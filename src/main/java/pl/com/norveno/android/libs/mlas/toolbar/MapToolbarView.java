package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * The map's toolbar: a button for each item that the registered factory gives, which starts the
 * item's tool on the map. While a tool shows its own buttons, the items are hidden.
 */
public class MapToolbarView extends LinearLayout {
    private static final Object TOOL_BUTTON = new Object();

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

    public void addToolButton(View button) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getTag() != TOOL_BUTTON) {
                getChildAt(i).setVisibility(GONE);
            }
        }
        button.setTag(TOOL_BUTTON);
        addView(button);
    }

    public void removeToolButton(View button) {
        removeView(button);
        boolean toolButtons = false;
        for (int i = 0; i < getChildCount(); i++) {
            toolButtons |= getChildAt(i).getTag() == TOOL_BUTTON;
        }
        for (int i = 0; i < getChildCount() && !toolButtons; i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
    }
}
