package pl.com.norveno.android.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;

/**
 * The map's view. The drawing is a stand-in for the map renderer (tiles and vectors are not drawn
 * here): it draws the map's background. The view offers the context toolbar at a long-pressed
 * point, runs the map's tools on the points tapped, tells the map component its size, so that pixels map onto the visible extent, and
 * zooms the map to 1 km around its centre (or the pixel the action names) and to the extent of the
 * map's layers.
 */
public class MapViewBase extends FrameLayout implements MapLoaderTask.MapLoaderListener {
    public static final int BACKGROUND = Color.rgb(0xF2, 0xEF, 0xE9);
    private static final double ONE_KM_HALF = 500;

    private final BroadcastReceiver zoomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MapComponent map = mapComponent;
            if (map != MapComponent.getInstance()) {
                // a map view of an app instance whose map component was replaced
                return;
            }
            try {
                if (MapViewEvents.ACTION_REFRESH_VIEW.equals(intent.getAction())) {
                    invalidate();
                    return;
                } else if (MapViewEvents.ACTION_ZOOM_TO_1KM_EXTENT.equals(intent.getAction())) {
                    PointF pixel = intent.getParcelableExtra(ToolbarItem.CENTER_POINT_EXTRA);
                    map.zoomAround(pixel == null ? map.getVisibleExtent().getCenter() : map.toMapPoint(pixel), ONE_KM_HALF);
                } else if (MapViewEvents.ACTION_ZOOM_TO_FULL_EXTENT.equals(intent.getAction())) {
                    map.zoomToExtent(map.getLayersExtent(((TaxusOrmLiteActivity<MetaDatabaseHelper>) getContext()).getHelper()));
                }
            } catch (InvalidExtentException | SQLException e) {
                Toast.makeText(context, R.string.invalid_extent, Toast.LENGTH_SHORT).show();
            }
            invalidate();
        }
    };

    private final PointF touched = new PointF();

    /**
     * The buttons on the map answer clicks and long presses through one listener.
     */
    public interface MapButtonClickListener extends OnClickListener, OnLongClickListener {
    }

    protected final MapComponent mapComponent = MapComponent.getInstance();
    protected final FragmentActivity activity;
    protected boolean recycled;
    private boolean paused;
    protected final LocalBroadcastManager localBroadcastManager = mapComponent.getLocalBroadcastManager();

    private final MapToolExecutor mapToolExecutor = new MapToolExecutor(this);
    private final TemporalMapLayerCollection temporalLayers = new TemporalMapLayerCollection();

    public MapViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FragmentActivity) context;
        setWillNotDraw(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomMapTool tool = mapToolExecutor.getExecutingCustomTool();
                if (tool != null) {
                    tool.onMapTap(mapComponent.toMapPoint(touched));
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showContextToolbar(new PointF(touched.x, touched.y));
                return true;
            }
        });
    }

    /**
     * A tool that follows the touches gets them first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touched.set(event.getX(), event.getY());
        }
        if (mapToolExecutor.getExecutingCustomTool() instanceof OnTouchListener) {
            ((OnTouchListener) mapToolExecutor.getExecutingCustomTool()).onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * The context toolbar: the tools that the registered factory gives for a point of the map.
     */
    private void showContextToolbar(final PointF pixel) {
        final List<ToolbarItem> items = ToolbarItemListFactory.getInstance().getContextToolbarItems(
                getResources().getConfiguration().orientation, getContext());
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getContext().getString(items.get(i).getTitleRes());
        }
        new AlertDialog.Builder(getContext()).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items.get(which) instanceof ContextToolStarter) {
                    ((ContextToolStarter) items.get(which)).startContextTool(mapComponent, pixel);
                }
            }
        }).show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(MapViewEvents.ACTION_ZOOM_TO_1KM_EXTENT);
        filter.addAction(MapViewEvents.ACTION_ZOOM_TO_FULL_EXTENT);
        filter.addAction(MapViewEvents.ACTION_REFRESH_VIEW);
        localBroadcastManager.registerReceiver(zoomReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        localBroadcastManager.unregisterReceiver(zoomReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        mapComponent.setViewSize(width, height);
    }

    /**
     * Starts the tool on the map, with the location permission asked for when the tool needs it.
     */
    public void executeCustomTool(CustomMapTool tool) {
        mapToolExecutor.start(tool);
        requestLocationPermissionIfNeeded();
    }

    /**
     * Whether a permission request was started for the running tool; none by default.
     */
    protected boolean requestLocationPermissionIfNeeded() {
        return false;
    }

    /**
     * Brings the controls that need a project (isInitialized) up to date.
     */
    protected void updateMapViewControlsState() {
    }

    /**
     * Zooms in by 2^offsetScale around the pixel.
     */
    public void zoomToAnimation(int x, int y, int offsetScale) {
        MapPoint center = mapComponent.toMapPoint(new PointF(x, y));
        MapExtent extent = mapComponent.getVisibleExtent();
        double factor = Math.pow(2, -offsetScale) / 2;
        mapComponent.setMapExtent(new MapExtent(center.x - extent.getWidth() * factor, center.y - extent.getHeight() * factor,
                center.x + extent.getWidth() * factor, center.y + extent.getHeight() * factor), -1);
        invalidate();
    }

    /**
     * The databases are ready: the map is drawn anew, from the loading thread.
     */
    @Override
    public void initializeMapComponents() {
        invalidateView();
    }

    /**
     * Draws the map anew from its layers (the renderer stand-in draws the background).
     */
    protected void reloadMapRenderer() {
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isRecycled() {
        return recycled;
    }

    /**
     * Ends the running tool; the view is done with.
     */
    public void recycle() {
        mapToolExecutor.stop(mapToolExecutor.getExecutingCustomTool());
    }

    public MapToolExecutor getMapToolExecutor() {
        return mapToolExecutor;
    }

    public MapComponent getMapComponent() {
        return mapComponent;
    }

    /**
     * The layers that the tools show on top of the map.
     */
    public TemporalMapLayerCollection getTemporalLayers() {
        return temporalLayers;
    }

    /**
     * Has the map drawn again, from any thread.
     */
    public void invalidateView() {
        postInvalidate();
    }

    public FragmentManager getFragmentManager() {
        return ((FragmentActivity) getContext()).getSupportFragmentManager();
    }

    public boolean isInitialized() {
        return mapComponent.isInitialized();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
    }
}
