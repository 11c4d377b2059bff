package pl.com.norveno.android.mapview;

import android.content.res.Resources;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The tile grid of the map's reference system: which tiles of a scale cover an extent, and the
 * extent of a tile.
 */
public class MapViewSettings {
    private static final Map<Integer, MapReferenceSystem> REFERENCE_SYSTEMS = new ConcurrentHashMap<>();
    public final int tileSize = 256;
    /**
     * The screen's pixels an inch, across.
     */
    public final float xdpi = Resources.getSystem().getDisplayMetrics().xdpi;

    /**
     * The reference system's tile pyramid, made once for each system.
     */
    public static MapReferenceSystem getMapReferenceSystem(int crs) {
        return REFERENCE_SYSTEMS.computeIfAbsent(crs, MapReferenceSystem::new);
    }

    /**
     * The reference system of the map the project shows.
     */
    public MapReferenceSystem getMapReferenceSystem() {
        return getMapReferenceSystem(AppProperties.getInstance().getSelectedMapCrs());
    }

    /**
     * The scale index nearest to the map's resolution now.
     */
    public int getScaleIndex() {
        return MapComponent.getInstance().getScaleIndex();
    }

    public MapPoint getMapCenter() {
        return MapComponent.getInstance().getMapCenter();
    }

    /**
     * The point of the map's reference system under the pixel of the map view, which shows the
     * project's system.
     */
    public MapPoint mapCoordsFromScreenCoords(float x, float y) {
        return MapComponent.getInstance().toMapSystem().transform(MapComponent.getInstance().toMapPoint(new PointF(x, y)));
    }

    public PointF screenCoordsFromMapCoords(double x, double y) {
        return MapComponent.getInstance().toPixel(MapComponent.getInstance().fromMapSystem().transform(new MapPoint(x, y)));
    }

    public MapReferenceSystem getMapSystem() {
        return getMapReferenceSystem();
    }

    /**
     * The extent grown to the edges of the tiles of that pixel size that cover it at the scale.
     */
    public MapExtent calculateTilesOutlineExtent(MapExtent extent, int scale, int pixelSize) {
        MapReferenceSystem system = getMapReferenceSystem();
        double cell = pixelSize * system.getScaleResolution(scale);
        int[] range = tileRange(system, extent, cell);
        return new MapExtent(system.getOriginX() + range[0] * cell, system.getOriginY() - (range[3] + 1) * cell,
                system.getOriginX() + (range[2] + 1) * cell, system.getOriginY() - range[1] * cell);
    }

    /**
     * The tiles of the map's tile size that cover the extent at the scale.
     */
    public List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent extent, int scale) {
        return tilesOf(null, 0, 0, extent, scale, tileSize);
    }

    /**
     * The tiles of that pixel size that cover the extent at the scale and touch the geometry.
     */
    public List<TileUrl> calculateMetaTileUrlsForExtentAndScale(Geometry geometry, int geometryEpsg, int mapCrs, MapExtent extent,
                                                                int scale, int pixelSize, boolean forGeopackage, int initScale) {
        return tilesOf(geometry, geometryEpsg, mapCrs, extent, scale, pixelSize);
    }

    public List<TileUrl> calculateTileUrlsForExtentAndScaleAndMagic(Geometry geometry, int geometryEpsg, int mapCrs, MapExtent extent,
                                                                    int scale, int pixelSize, boolean forGeopackage, int initScale) {
        return tilesOf(geometry, geometryEpsg, mapCrs, extent, scale, pixelSize);
    }

    public List<TileUrl> calculateTileUrlsForExtentAndScaleAndMagic2(Geometry geometry, int geometryEpsg, int mapCrs, MapExtent extent,
                                                                     int scale, int pixelSize, boolean forGeopackage, int initScale) {
        return tilesOf(geometry, geometryEpsg, mapCrs, extent, scale, pixelSize);
    }

    /**
     * The extent of a tile that spans magic map tiles a side, at its scale's resolution.
     */
    public MapExtent calculateExtentOfMetaTile(TileUrl tile, int magic) {
        return calculateExtentOfMetaTileForGeopackage2(tile, magic, getMapReferenceSystem().getScaleResolution(tile.getZoom()));
    }

    /**
     * The extent of a tile that spans magic map tiles a side, at the resolution q.
     */
    public MapExtent calculateExtentOfMetaTileForGeopackage2(TileUrl tile, int magic, double q) {
        MapReferenceSystem system = getMapReferenceSystem();
        double cell = tileSize * magic * q;
        double minX = system.getOriginX() + tile.getX() * cell;
        double maxY = system.getOriginY() - tile.getY() * cell;
        return new MapExtent(minX, maxY - cell, minX + cell, maxY);
    }

    private List<TileUrl> tilesOf(Geometry geometry, int geometryEpsg, int mapCrs, MapExtent extent, int scale, int pixelSize) {
        MapReferenceSystem system = getMapReferenceSystem();
        double cell = pixelSize * system.getScaleResolution(scale);
        if (geometry != null && geometryEpsg != mapCrs) {
            geometry = new SRSTransformation(geometryEpsg, mapCrs).transform(geometry);
        }
        GeometryFactory factory = new GeometryFactory();
        int[] range = tileRange(system, extent, cell);
        List<TileUrl> tiles = new ArrayList<>();
        for (int y = range[1]; y <= range[3]; y++) {
            for (int x = range[0]; x <= range[2]; x++) {
                double minX = system.getOriginX() + x * cell;
                double maxY = system.getOriginY() - y * cell;
                if (geometry == null || geometry.intersects(factory.toGeometry(new Envelope(minX, minX + cell, maxY - cell, maxY)))) {
                    tiles.add(new TileUrl(x, y, scale, pixelSize));
                }
            }
        }
        return tiles;
    }

    /**
     * First column, first row, last column and last row of the cells that cover the extent.
     */
    private static int[] tileRange(MapReferenceSystem system, MapExtent extent, double cell) {
        return new int[]{(int) Math.floor((extent.minX - system.getOriginX()) / cell), (int) Math.floor((system.getOriginY() - extent.maxY) / cell),
                (int) Math.ceil((extent.maxX - system.getOriginX()) / cell) - 1, (int) Math.ceil((system.getOriginY() - extent.minY) / cell) - 1};
    }
}
