/*
 * Extends the base map view with buttons for project sync, starting a layer measurement, tracklog
 * and firelog shortcuts and an attribute-filter selection, and turns local broadcasts whose
 * actions start with "mapView:" into map actions. Those actions include survey tools,
 * identification tools, map printing, geometry blinking and zooming. Survey control also arrives
 * as EventBus events handled by onMapViewExtendedEvent. Many branches first read the tool
 * currently run by getMapToolExecutor and act only when it has the expected type. The constructor
 * registers a shared static receiver, a toolbar listener and the EventBus subscription, and
 * recycle removes all three.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.taxusit.pdfprint.PdfPrintActivity;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.views.ShowContentDescriptoinOnLongClick;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.DatabaseSyncActivity;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.AttributesFilterSelectionDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.AttributesFilterSelectionHandler;
import pl.com.norveno.android.libs.mlasextension.maptools.MtaksAddressIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.LocationPermissionHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.RoadIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent.EventType;
import pl.com.norveno.android.libs.mlasextension.mapview.commons.GeometryBlinker;
import pl.com.norveno.android.libs.mlasextension.mapview.delegates.LayerMeasurementGUIManager;
import pl.com.norveno.android.libs.mlasextension.mapview.views.FirelogShortcutView;
import pl.com.norveno.android.libs.mlasextension.mapview.views.TracklogShortcutView;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.PrintExtentPickerTool;

public class MapViewExtended extends MapView {

  /**
   * Log tag; used only when a blink geometry cannot be parsed from WKT.
   */
  private static final String TAG = MapViewExtended.class.getSimpleName();

  /**
   * Request code passed to startActivityForResult when the picked print extent is handed to
   * PdfPrintActivity.
   */
  private static final int REQUEST_FOR_PDF_DOCUMENT = 8880;

  /**
   * Static, so one receiver is shared by every instance; each constructor unregisters the previous
   * receiver before registering a new one, so broadcasts reach only the most recently built view.
   */
  private static BroadcastReceiver mapViewExtendedReceiver;

  /**
   * Keeps the tracklog shortcut in step with the toolbar: it is hidden whenever a toolbar section
   * is open.
   */
  private PropertyChangeListener toolbarChangeListener = new PropertyChangeListener() {

    @Override
    public void propertyChange(PropertyChangeEvent event) {
      if(event.getPropertyName().equals("OpenedSection")) {
        // The && binds tighter than ?:, so the button is VISIBLE only when the shortcut setting is
        // on and the new section value is null. With the setting on and any section opened
        // (non-null value), it becomes GONE.
        int visibility = TrackLogSettingPersister.isTracklogShortcutEnabled(getContext()) &&
            event.getNewValue() == null ? View.VISIBLE : View.GONE;
        tracklogShortcutButton.setVisibility(visibility);
      }
    }
  };

  /**
   * The view fields below are looked up in the layout inflated by the super constructor, so they
   * are final and never null after construction.
   */
  private final View projectSyncButton;

  private final TracklogShortcutView tracklogShortcutButton;
  private final FirelogShortcutView firelogShortcutButton;

  private final View addMeasurementButton;

  private final ImageButton attributesFilterButton;

  /**
   * The field initializer runs after super(...) returns and before the constructor body, so the
   * manager sees a constructed base view.
   */
  private final LayerMeasurementGUIManager layerMeasurementGUIManager = new LayerMeasurementGUIManager(this);

  /**
   * Stays null until setAttributesFilterSelectionHandler is called; until then filter-selection
   * broadcasts are ignored.
   */
  private AttributesFilterSelectionHandler selectionHandler;

  private final GeometryBlinker geometryBlinker;

  /**
   * super(context, attrs) inflates the layout returned by getLayoutResource, which is what makes
   * the findViewById calls below succeed.
   */
  public MapViewExtended(Context context, AttributeSet attrs) {
    super(context, attrs);
    ExtendedMapButtonClickListener listener = new ExtendedMapButtonClickListener();

    projectSyncButton = findViewById(R.id.map_view_syncProjectButton);
    projectSyncButton.setOnClickListener(listener);

    tracklogShortcutButton = findViewById(R.id.map_view_tracklog_shortcut);
    // Brings both shortcut buttons into line with the stored settings straight away; later changes
    // arrive through the update broadcasts.
    tracklogShortcutButton.updateState();

    firelogShortcutButton = findViewById(R.id.map_view_firelog_shortcut);
    firelogShortcutButton.updateState();

    addMeasurementButton = findViewById(R.id.map_view_addMeasurementButton);
    addMeasurementButton.setOnClickListener(listener);
    addMeasurementButton.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());

    attributesFilterButton = findViewById(R.id.map_view_attributes_filter_selection);
    attributesFilterButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // commitAllowingStateLoss lets the dialog be added even after the host has saved its
        // state, where a plain commit would throw.
        getFragmentManager().beginTransaction().add(
            new AttributesFilterSelectionDialog(), AttributesFilterSelectionDialog.TAG).commitAllowingStateLoss();
      }
    });
    attributesFilterButton.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());

    //register app mapView extended receivers
    if (mapViewExtendedReceiver != null) {
      // Drops the receiver of an earlier instance so that one broadcast is never handled twice.
      localBroadcastManager.unregisterReceiver(mapViewExtendedReceiver);
    }
    mapViewExtendedReceiver = getReciver();
    // One receiver is registered once per action; onReceive tells the actions apart by comparing
    // the action string.
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:startLayerMeasurement"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:zoomToAnimation"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:startIdentification"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:startRoadIdentification"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:insertPolygonWithArea"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:averageGpsPoints"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:blinkGeometry"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:showInsertShapeDialog"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:measurementsClear"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:updateTracklogShortcut"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:updateFirelogShortcut"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:fireExtend"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:startIdentificationmTaks"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:printMap"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:printMapextentPicked"));
    localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:attributesFilterSelection"));

    // Runs the override now that addMeasurementButton is assigned, so the button's enabled state
    // matches whether mapComponent is initialized.
    updateMapViewControlsState();

    geometryBlinker = new GeometryBlinker(this);

    // The listener only sees later toolbar changes, so a toolbar that is already opening is
    // handled here by hiding the shortcut directly.
    getToolbarView().addPropertyChangeListener(toolbarChangeListener);
    if(getToolbarView().isAboutToBeOpened()) {
      tracklogShortcutButton.setVisibility(View.GONE);
    }
    // Subscribes onMapViewExtendedEvent; recycle must unregister it, or the bus keeps a reference
    // to this view.
    EventBus.getDefault().register(this);
  }

  @Override
  public boolean isPaused() {
    return super.isPaused();
  }

  @Override
  public void pause() {
    super.pause();
  };

  @Override
  public void resume() {
    super.resume();
  }

  @Override
  public void recycle() {
    // Undoes the three registrations made in the constructor before the base view releases its own
    // resources.
    getToolbarView().removePropertyChangeListener(toolbarChangeListener);
    localBroadcastManager.unregisterReceiver(mapViewExtendedReceiver);
    EventBus.getDefault().unregister(this);
    super.recycle();
  }

  /**
   * Dispatches on the event type; a type that matches no branch is ignored. The survey branches do
   * nothing unless a survey tool is executing.
   */
  @Subscribe
  public void onMapViewExtendedEvent(MapViewExtendedEvent event) {
    if(EventType.NO_SURVEY_LAYERS.equals(event.getType())) {
      layerMeasurementGUIManager.onNoMeasurementLayers();
    }
    else if(EventType.SHOW_SURVEY_MNG_DIALOG.equals(event.getType())) {
      // This type is treated as unreachable: handling it throws IllegalStateException out of the
      // subscriber.
      throw new IllegalStateException("bumped on some removed code, this should not happen");
    }
    else if(EventType.REMOVE_SURVEY_COORDS.equals(event.getType())) {
      // Clears the coordinates collected by the running survey tool; any other tool, or no tool,
      // leaves the event without effect.
      CustomMapTool executingCustomTool = getMapToolExecutor().getExecutingCustomTool();
      if(executingCustomTool != null && executingCustomTool instanceof SurveyTool) {
        ((SurveyTool)executingCustomTool).removeAllCoordinates();
      }
    }
    else if(EventType.RESTORE_SURVEY_SOURCE.equals(event.getType())) {
      CustomMapTool executingCustomTool = getMapToolExecutor().getExecutingCustomTool();
      if(executingCustomTool != null && executingCustomTool instanceof SurveyComm) {
        ((SurveyTool)executingCustomTool).restorePreviousSurveyTool();
      }
    }
    else if(EventType.STOP_SURVEY.equals(event.getType())) {
      CustomMapTool executingCustomTool = getMapToolExecutor().getExecutingCustomTool();
      if(executingCustomTool != null && executingCustomTool instanceof SurveyTool) {
        ((SurveyTool)executingCustomTool).cancelMeasurement();
      }
    }
    else if(EventType.RELOAD_MAP.equals(event.getType())) {
      // Clears the selection info first and hides the filter button, then rebuilds the renderer,
      // so the redrawn map shows no stale selection.
      mapComponent.getSelectionLayerManager().clearSelectionInfo();
      setAttributesFilterButtonSelected(false);
      reloadMapRenderer();
    }
  }

  @Override
  protected void updateMapViewControlsState() {
    if(addMeasurementButton == null) {
      // the button may not be assigned yet
      return;
    }
    // Measurements can only start once the map component is initialized, so the button follows
    // that flag on every refresh.
    addMeasurementButton.setEnabled(mapComponent.isInitialized());
    super.updateMapViewControlsState();
  }

  public void setAddMeasurementButtonSelection(boolean selection) {
    // Writes the selection only when it differs, which avoids a needless state change on the view.
    if(addMeasurementButton.isSelected() != selection) {
      addMeasurementButton.setSelected(selection);
    }
  }

  /**
   * Casts to ImageButton because the layout defines this button as one. Edit mode only swaps the
   * icon; the click behaviour stays the same.
   */
  public void setAddMeasurementButtonInEditMode(boolean editMode) {
    ((ImageButton)addMeasurementButton).setImageResource(editMode ? R.drawable.layer_measurement_in_edit : R.drawable.layer_measurement);
  }

  public void showProjectNeedsSyncButton() {
    // Enabled and visible are always switched together, so a hidden button can never be clicked.
    projectSyncButton.setEnabled(true);
    projectSyncButton.setVisibility(View.VISIBLE);
  }

  public void hideProjectNeedsSyncButton() {
    projectSyncButton.setEnabled(false);
    projectSyncButton.setVisibility(View.GONE);
  }

  public void setAttributesFilterButtonSelected(boolean selected) {
    // The filter button is shown only while a selection is active. Selecting also closes the
    // drawer, but only when the host is MLasExtendedMainActivity.
    attributesFilterButton.setVisibility(selected ? VISIBLE : GONE);
    attributesFilterButton.setSelected(selected);
    if(selected && getContext() instanceof MLasExtendedMainActivity) {
      ((MLasExtendedMainActivity)getContext()).hideDrawer();
    }
  }

  public boolean isMeasurementToolExecuting() {
    // True only for a SurveyTool; identification, print or other custom tools count as not
    // measuring.
    CustomMapTool executingCustomTool = getMapToolExecutor().getExecutingCustomTool();
    return executingCustomTool != null && executingCustomTool instanceof SurveyTool;
  }

  public void blinkGeometry(String tableName, long pkuid) {
    // Blinks a stored feature given its table and pkuid; the blinkGeometry broadcast instead
    // blinks a geometry given as WKT.
    geometryBlinker.blink(tableName, pkuid);
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.map_view_ext;
  }

  /**
   * Handles clicks on the sync and add-measurement buttons; long clicks return false so other
   * long-click handling still applies.
   */
  protected class ExtendedMapButtonClickListener implements MapViewBase.MapButtonClickListener {

    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.map_view_syncProjectButton) {
        // Hides the sync button at once and cancels queued map tasks before the sync activity is
        // launched.
        projectSyncButton.setEnabled(false);
        projectSyncButton.setVisibility(View.GONE);
        if(mapComponent != null) {
          mapComponent.cancelTasksFromQueue();
        }

        startProjectSync();
      } else if (v.getId() == R.id.map_view_addMeasurementButton) {
        // Looks up the command factory in the shared container and casts its result; executing it
        // begins the layer-measurement flow for this map component.
        StartLayerMeasurementCommand layerMeasurmeentCommand = (StartLayerMeasurementCommand) CommandFactoryContainer.getInstance().getFactory(StartLayerMeasurementCommandFacotry.class).createCommand(mapComponent);
        layerMeasurmeentCommand.executeCommand();
      }
    }

    @Override
    public boolean onLongClick(View v) {
      return false;
    }
  };


  /**
   * Builds a VIEW intent for DatabaseSyncActivity. The download URL is the base sync URL resource
   * with the download path resource appended. For the TMAP_GRID config, a second URI is added,
   * made by appending the layers path to the same base, and login before download is always
   * requested.
   */
  private void startProjectSync() {
    Intent intent = new Intent(activity, DatabaseSyncActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    String synchronizationUrl = activity.getString(R.string.synchronization_url) + activity.getString(R.string.synchronization_download);
    if(InitConfigType.TYPE_TMAP_GRID.equals(InitConfigType.getCurrentConfig(getContext()))) {
      intent.putExtra("syncMeasurementPermissionsUri", activity.getString(R.string.synchronization_url) + activity.getString(R.string.synchronization_layers));
    }
    intent.putExtra("loginBeforeDownload", true);

    intent.setData(Uri.parse(synchronizationUrl));

    activity.startActivity(intent);
  }

  /**
   * A backup counts as unfinished only when the file exists and holds more than one byte; an empty
   * or one-byte file makes the unfinished-measurement dialog be skipped.
   */
  private boolean hasUnfinishedMeasurement(Context context) {
    return SurveyToolXmlFileBackup.backupFileExists() && SurveyToolXmlFileBackup.getBackupFile().length() > 1;
  }

  private boolean canStartSurveyHere() {
    // Uses the current map center tagged with the selected map CRS as the test location for
    // starting a survey.
    Point pt = JtsGeometryHelper.createPoint(mapComponent.getMapViewSettings().getMapCenter());
    pt.setSRID(AppProperties.getInstance().getSelectedMapCrs());
    boolean result = ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(pt);
    // On failure the user sees a dialog that names the project EPSG code, and false stops the
    // caller from starting a survey tool.
    if(result == false) {
      String message = String.format(getResources().getString(R.string.layermeasurementtool_measurement_out_of_map_extent), AppProperties.getInstance().getProjectEpsg());
      SurveyDialogs.showGeometryOutOfSridBoundsDialog(getContext(), message);
    }
    return result;
  }

  /**
   * Builds the shared receiver; every branch runs on the main thread that delivers local
   * broadcasts and works on this view's map tool executor.
   */
  private BroadcastReceiver getReciver() {
    return new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        if ("mapView:startLayerMeasurement".equals(intent.getAction())) {
          // When a survey is running and its tool refuses a layer change, the user is told so and
          // the broadcast is dropped before any extras are read.
          if (isMeasurementToolExecuting()) {
            CustomMapTool executingCustomTool = getMapToolExecutor().getExecutingCustomTool();
            if(executingCustomTool != null && executingCustomTool instanceof SurveyTool) {
              if (!((SurveyTool)executingCustomTool).canChangeLayer()) {
                layerMeasurementGUIManager.cantChangeLayer();
                return;
              }
            }
          }
          // With both layerName and pkuid, a running survey tool is reloaded for that feature.
          // Otherwise a new survey starts, but only if the map center fits the project reference
          // system.
          if (intent.hasExtra("layerName") && intent.hasExtra("pkuid")) {
            String layerName = intent.getStringExtra("layerName");
            long pkuid = intent.getLongExtra("pkuid", 0);

            if(isMeasurementToolExecuting()) {
              CustomMapTool executingCustomTool = getMapToolExecutor().getExecutingCustomTool();
              if(executingCustomTool != null && executingCustomTool instanceof SurveyTool) {
                ((SurveyTool)executingCustomTool).reloadTool(layerName, pkuid);
              }
            } else {
              if(canStartSurveyHere()) {
                executeCustomTool(createSurveyTool(layerName, pkuid, intent.getBooleanExtra("surveyIsRecnetSurvey", false)));
              }
            }
            // Assumes the view's context is an Activity; the drawer closes whenever this branch
            // runs, even if no tool was started.
            Activity activity = (Activity) getContext();
            if (activity instanceof MLasExtendedMainActivity) {
              ((MLasExtendedMainActivity) activity).hideDrawer();
            }
          }

          else if (intent.hasExtra("layerName")) {
            // With only layerName, the running tool is reloaded with a null pkuid, or a survey for
            // the layer starts through the single-argument factory.
            String layerName = intent.getStringExtra("layerName");
            if (isMeasurementToolExecuting()) {
              CustomMapTool executingCustomTool = getMapToolExecutor().getExecutingCustomTool();
              if(executingCustomTool != null && executingCustomTool instanceof SurveyTool) {
                ((SurveyTool)executingCustomTool).reloadTool(layerName, null);
              }
            } else {
              if (canStartSurveyHere()) {
                executeCustomTool(createSurveyTool(layerName));
              }
            }
          }

          // restore a measurement from its backup file
          else if (intent.hasExtra("backupFilePath")) {
            // Restoring from a backup path does not check for a running tool; only the map-center
            // reference-system check gates it.
            File backupFile = new File(intent.getStringExtra("backupFilePath"));
            if(canStartSurveyHere()) {
              executeCustomTool(createSurveyTool(backupFile));
            }
          }
          // otherwise show first dialog window
          else {
            // With no recognised extra: if a survey is running, the layer selector is shown. If
            // not, a usable backup file leads to the unfinished-measurement dialog first.
            if(isMeasurementToolExecuting()) {
              layerMeasurementGUIManager.showMeasurementLayerSelector();
            } else {
              if (hasUnfinishedMeasurement(getContext())) {
                layerMeasurementGUIManager.showUnfinishedMeasurementDialog();
              } else {
                layerMeasurementGUIManager.showMeasurementLayerSelector();
              }
            }
          }
        } else if ("mapView:zoomToAnimation".equals(intent.getAction())) {
          // Expects a centerPoint extra; its float coordinates are truncated to int (for example
          // 120.7 becomes 120), and offsetScale defaults to 0.
          PointF point = intent.getParcelableExtra("centerPoint");
          int offsetScale = intent.getIntExtra("offsetScale", 0);
          zoomToAnimation((int)point.x, (int)point.y, offsetScale);
        } else if ("mapView:startIdentification".equals(intent.getAction())) {
          boolean singleShowMode = intent.getBooleanExtra("singleShowMode", false);
          // The tool is started first, so that showScreenPositionInfo acts on an executing tool
          // when a centerPoint is supplied.
          ObjectIdentificationTool tool = new ObjectIdentificationTool(singleShowMode);
          executeCustomTool(tool);
          if(intent.hasExtra("centerPoint")) {
            PointF point = intent.getParcelableExtra("centerPoint");
            tool.showScreenPositionInfo(point.x, point.y);
         }
        } else if ("mapView:startRoadIdentification".equals(intent.getAction())) {
          boolean singleShowMode = intent.getBooleanExtra("singleShowMode", false);
          RoadIdentificationTool tool = new RoadIdentificationTool(singleShowMode);
          executeCustomTool(tool);
          if(intent.hasExtra("centerPoint")) {
            PointF point = intent.getParcelableExtra("centerPoint");
            tool.showScreenPositionInfo(point.x, point.y);
          }
        } else if ("mapView:startIdentificationmTaks".equals(intent.getAction())) {
            // Unlike the other identification actions, this one does nothing without a
            // centerPoint, and it removes that extra from the intent after use.
            if (intent.hasExtra("centerPoint")) {

              boolean singleShowMode = intent.getBooleanExtra("singleShowMode", false);
              MtaksAddressIdentificationTool tool = new MtaksAddressIdentificationTool(singleShowMode);
              executeCustomTool(tool);
              PointF point = intent.getParcelableExtra("centerPoint");
              tool.showScreenPositionInfo(point.x, point.y);
              intent.removeExtra("centerPoint");
            }
        }
        else if("mapView:blinkGeometry".equals(intent.getAction())) {
          // A null or malformed WKT string ends in the ParseException branch, which only logs a
          // warning, so nothing blinks.
          String wkt = intent.getStringExtra("geometry");
          try {
            WKTReader reader = new WKTReader();
            Geometry geometry = reader.read(wkt);
            geometryBlinker.blink(geometry);
          } catch (ParseException pe) {
            Log.w(TAG, "Cannot show geometry to blink");
          }
        }
        else if("mapView:insertPolygonWithArea".equals(intent.getAction())) {
          // The area defaults to -1 when the extra is missing. Both values reach the tool only if
          // it implements PolygonAreaFeedback; otherwise they are dropped.
          double polygonArea = intent.getDoubleExtra("predefinedPolygonArea", -1);
          GeometryShape polygonShape = (GeometryShape) intent.getSerializableExtra("polygonTypeKey");
          CustomMapTool executingCustomTool = getMapToolExecutor().getExecutingCustomTool();
          if(executingCustomTool != null && executingCustomTool instanceof InsertPolygonAreaDialog.PolygonAreaFeedback) {
            ((InsertPolygonAreaDialog.PolygonAreaFeedback)executingCustomTool).onNewPolygonArea(polygonShape, polygonArea);
          }
        }
        else if ("mapView:averageGpsPoints".equals(intent.getAction())) {
          // Stays null when the key is absent, so the feedback can tell a missing result apart
          // from an explicit false.
          Boolean averagedGpsPoints = null;
          if (intent.getExtras() != null && intent.getExtras().containsKey("averagedGpsPointsKey")) {
            averagedGpsPoints = intent.getBooleanExtra("averagedGpsPointsKey", false);
          }
          CustomMapTool executingCustomTool = getMapToolExecutor().getExecutingCustomTool();
          if (executingCustomTool != null && executingCustomTool instanceof AverageGpsPointsDialog.AveragingGpsFeedback) {
            ((AverageGpsPointsDialog.AveragingGpsFeedback) executingCustomTool).onAveragingGpsDialogResult(averagedGpsPoints);
          }
        }
        else if("mapView:showInsertShapeDialog".equals(intent.getAction())) {
          // Forwards the shape key unchanged; the GUI manager decides which dialog it opens.
          Serializable key = intent.getSerializableExtra("polygonTypeKey");
          layerMeasurementGUIManager.showInsertShapeDialog(key);
        }
        else if ("mapView:measurementsClear".equals(intent.getAction())) {
          // Clearing measurements is refused with a toast while a survey tool runs; otherwise the
          // confirmation dialog is shown through the support fragment manager.
          if(isMeasurementToolExecuting()) {
            Toast.makeText(activity, R.string.data_dialog_cannot_clear_measurement, Toast.LENGTH_LONG).show();
          } else {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            RemoveMeasurementsDialog removeMeasurementsDialog = new RemoveMeasurementsDialog();
            removeMeasurementsDialog.show(fragmentManager, RemoveMeasurementsDialog.TAG);
          }
        }
        else if("mapView:updateTracklogShortcut".equals(intent.getAction())) {
          tracklogShortcutButton.updateState();
        }
        else if("mapView:updateFirelogShortcut".equals(intent.getAction())) {
          firelogShortcutButton.updateState();
        }
        else if ("mapView:fireExtend".equals(intent.getAction())) {
          if (intent.hasExtra("mapView:zoomToFireExtend")) {
            // The point is treated as WGS84. It is reprojected to the last map SRID when the two
            // differ; if the map already uses WGS84, its coordinates are used as they are.
            Point point = (Point) intent.getSerializableExtra("mapView:zoomToFireExtend");

            Coordinate[] newCoords;
            if (SpatialReferenceSystem.WGS84.srid != AppProperties.getInstance().getLastMapSrid()) {
              SRSTransformation srsTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, AppProperties.getInstance().getLastMapSrid());
              newCoords = srsTransformation.getTransformation().transform(point.getCoordinates());
            } else {
              newCoords = point.getCoordinates();
            }

            // The coordinates are copied into a mutable list because zoomToGeometry takes a List.
            List<Coordinate> coords = new ArrayList<>();
            coords.addAll(Arrays.asList(newCoords));

            SurveyToolHelper.zoomToGeometry(getMapComponent(), coords);
          }
        }
        else if ("mapView:printMap".equals(intent.getAction())) {
          // From Android M on, writing external storage needs a runtime grant. Without it,
          // permission is requested under PRINT_PERMISSION_REQUEST and the extent picker is not
          // started in this call.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
              executeCustomTool(new PrintExtentPickerTool());
            } else {
              activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MLasExtendedMainActivity.PRINT_PERMISSION_REQUEST);
            }
          } else {
            executeCustomTool(new PrintExtentPickerTool());
          }
        }
        else if ("mapView:printMapextentPicked".equals(intent.getAction())) {
          // Requires an executing tool (the extent picker that sent this broadcast) and ends it
          // through onBackPressed before printing.
          getMapToolExecutor().getExecutingCustomTool().onBackPressed();
          // call PrintActivity
          Intent printIntent = new Intent(activity, PdfPrintActivity.class);
          // Copies every extra from the broadcast, including the picked extent, into the print
          // activity's intent.
          printIntent.putExtras(intent);
          activity.startActivityForResult(printIntent, REQUEST_FOR_PDF_DOCUMENT);
        } else if ("mapView:attributesFilterSelection".equals(intent.getAction())) {
          // Without a registered handler, filter-selection broadcasts are silently ignored.
          if (selectionHandler != null) {
            selectionHandler.handleIntent(intent);
          }
        }
      }
    };
  }

  public void setAttributesFilterSelectionHandler(AttributesFilterSelectionHandler handler) {
    selectionHandler = handler;
  }

  /**
   * These three protected factories build the survey tool for the feature, layer-only and
   * backup-file start paths; a subclass can override them to supply another CustomMapTool.
   */
  protected CustomMapTool createSurveyTool(final String tableName, final long pkuid, final boolean isRecent){
    return new SurveyTool(tableName, pkuid, isRecent);
  };
  protected CustomMapTool createSurveyTool(final String tableName){
    return new SurveyTool(tableName);
  };
  protected CustomMapTool createSurveyTool(final File backupFile){
    return new SurveyTool(backupFile);
  };

  /**
   * Asks for location permission when the executing survey tool requires it;
   * otherwise defers to the base implementation.
   */
  @Override
  protected boolean requestLocationPermissionIfNeeded() {
    CustomMapTool customMapTool = getMapToolExecutor().getExecutingCustomTool();
    if (customMapTool instanceof SurveyTool) {
      SurveyTool surveyTool = (SurveyTool) customMapTool;
      if (surveyTool.requiresLocationPermission()) {
        // The helper's answer is returned directly, so the base implementation's check does not
        // run for such a survey tool.
        return LocationPermissionHelper.askForPermissionsIfNeeded(getContext(), false);
      }
    }
    return super.requestLocationPermissionIfNeeded();
  }
}
