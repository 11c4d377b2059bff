package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * The map's toolbar: a button for each item that the registered factory gives, which starts the
 * item's tool on the map. While a tool shows its own buttons, the items are hidden.
 */
public class MapToolbarView extends LinearLayout {
    private static final Object TOOL_BUTTON = new Object();
    private static final String TOOL_SECTION = "tool";

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private String openedSection;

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

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    /**
     * Whether a section of the toolbar (a tool's buttons) is open.
     */
    public boolean isAboutToBeOpened() {
        return openedSection != null;
    }

    /**
     * Opens the section of the running tool ("OpenedSection" changes to the tool's buttons), or
     * with null closes it.
     */
    private void setOpenedSection(String section) {
        String old = openedSection;
        openedSection = section;
        changes.firePropertyChange("OpenedSection", old, section);
    }

    public void addToolButton(View button) {
        if (openedSection == null) {
            setOpenedSection(TOOL_SECTION);
        }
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
        if (!toolButtons) {
            setOpenedSection(null);
        }
    }
}
