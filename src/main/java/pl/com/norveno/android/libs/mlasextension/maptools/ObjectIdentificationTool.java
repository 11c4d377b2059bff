/*
 * For a map point, queries each vector layer of the current map for objects lying within a search
 * radius of it, and builds one IdentifiedGeometryObject per row with its WKT geometry and
 * non-geometry attributes. The radius is a hundredth of the visible extent's width, so it shrinks
 * as the map zooms in. Results go to IdentifiedObjectsInfoDialog through a Bundle, or a toast says
 * nothing was found. A query or parse error in any layer discards the results of all layers and
 * gives that same toast.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.graphics.PointF;
import android.os.Bundle;
import android.widget.Toast;

import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;

/**
 * Identifies the objects of the map's vector layers at the point the user taps (within a
 * hundredth of the shown extent) and lists them with their attributes. In single show mode the
 * tool ends after one identification.
 */
public class ObjectIdentificationTool extends CustomMapToolBase {
    /**
     * Fraction of the visible width used as the search radius: with 2000 units shown, objects
     * within 20 units count.
     */
    private static final double TOLERANCE_OF_EXTENT = 0.01;

    private final boolean singleShowMode;

    public ObjectIdentificationTool(boolean singleShowMode) {
        this.singleShowMode = singleShowMode;
    }

    /**
     * Identifies at the pixel of the map view.
     */
    public void showScreenPositionInfo(float x, float y) {
        // The pixel is converted to a map point first, so singleShowMode applies here exactly as
        // for a tap.
        onMapTap(getMapView().getMapComponent().toMapPoint(new PointF(x, y)));
    }

    @Override
    public boolean onMapTap(MapPoint point) {
        // An invalid point returns false, so the tap is not reported as handled and no toast
        // appears.
        if (point.isInvalid()) {
            return false;
        }
        List<IdentifiedGeometryObject> found;
        try {
            found = identify(point);
        } catch (SQLException | jsqlite.Exception | ParseException e) {
            found = new ArrayList<>();
        }
        if (found.isEmpty()) {
            Toast.makeText(getMapView().getContext(), R.string.identification_nothing_found, Toast.LENGTH_SHORT).show();
        } else {
            Bundle arguments = new Bundle();
            // Copied into an ArrayList because the Bundle method takes that type.
            arguments.putParcelableArrayList(IdentifiedObjectsInfoDialog.SEARCH_RESULT_KEY, new ArrayList<>(found));
            IdentifiedObjectsInfoDialog dialog = new IdentifiedObjectsInfoDialog();
            dialog.setArguments(arguments);
            ((MapView) getMapView()).getFragmentManager().beginTransaction().add(dialog, "dialog").commitAllowingStateLoss();
        }
        if (singleShowMode) {
            finishTool();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<IdentifiedGeometryObject> identify(MapPoint point) throws SQLException, jsqlite.Exception, ParseException {
        MapComponent map = getMapView().getMapComponent();
        int epsg = AppProperties.getInstance().getProjectEpsg();
        // Radius in project units, passed as the last bound parameter of every layer's query.
        double tolerance = map.getVisibleExtent().getWidth() * TOLERANCE_OF_EXTENT;
        // The map view's context must be the activity that provides the metadata helper; the cast
        // relies on it.
        MetaDatabaseHelper helper = ((TaxusOrmLiteActivity<MetaDatabaseHelper>) getMapView().getContext()).getHelper();
        List<IdentifiedGeometryObject> found = new ArrayList<>();
        // Only the layers whose map_id equals the id of the current map are searched.
        for (MapLayer mapLayer : helper.getDaoFor(MapLayer.class).queryForEq("map_id", QueryHelper.getCurrentMap(helper).getId())) {
            // Layers whose data is not a LayerVector are skipped.
            if (!(QueryHelper.getLayerData(helper, mapLayer.getLayer()).getData() instanceof LayerVector)) {
                continue;
            }
            LayerVector layer = (LayerVector) mapLayer.getLayer().getData();
            List<LayerVectorAttribute> attributes = new ArrayList<>();
            // Holds ", \"column\"" for each non-geometry attribute, in the same order as
            // attributes, which the column indexes in the row loop depend on.
            StringBuilder columns = new StringBuilder();
            for (LayerVectorAttribute attribute : layer.getAttributes()) {
                if (!LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
                    attributes.add(attribute);
                    columns.append(", \"").append(attribute.getColumnName()).append('"');
                }
            }
            // Table and column names are quoted because they cannot be bound as parameters; the
            // geometry is transformed to the project code twice, once for the returned WKT and
            // once for the distance test.
            Stmt stmt = AMLDatabase.getInstance().prepare("SELECT PK_UID, AsText(Transform(Geometry, ?))" + columns + " FROM \""
                    + layer.getDataTableName() + "\" WHERE PtDistWithin(Transform(Geometry, ?), MakePoint(?, ?, ?), ?)");
            try {
                stmt.bind(1, epsg);
                stmt.bind(2, epsg);
                stmt.bind(3, point.x);
                stmt.bind(4, point.y);
                stmt.bind(5, epsg);
                stmt.bind(6, tolerance);
                while (stmt.step()) {
                    // Column 0 is PK_UID and column 1 the WKT; the last flag is true only when the
                    // layer's survey write mode is READ_ONLY.
                    IdentifiedGeometryObject object = new IdentifiedGeometryObject(new WKTReader().read(stmt.column_string(1)),
                            stmt.column_long(0), layer.getDataTableName(), mapLayer.getName(), epsg, null, null,
                            layer.isEditable(), layer.getSurveyWriteMode() == LayerVector.SurveyWriteMode.READ_ONLY);
                    // Attribute i is read from column i + 2, after PK_UID and the geometry.
                    for (int i = 0; i < attributes.size(); i++) {
                        object.addAttribute(attributes.get(i).getColumnName(), stmt.column_string(i + 2),
                                attributes.get(i).getName(), attributes.get(i).getTypeEnum());
                    }
                    found.add(object);
                }
            } finally {
                // Closes the statement even when reading the WKT throws.
                stmt.close();
            }
        }
        return found;
    }
}
