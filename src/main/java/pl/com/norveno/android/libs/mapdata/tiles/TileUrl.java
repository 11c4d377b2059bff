package pl.com.norveno.android.libs.mapdata.tiles;

/**
 * One tile of a tile grid: its column (x), row (y, from the top) and scale index (zoom), with the
 * tile's size in pixels.
 */
public class TileUrl {
    private final int x;
    private final int y;
    private final int zoom;
    private final int pixelSize;

    public TileUrl(int x, int y, int zoom, int pixelSize) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.pixelSize = pixelSize;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    public int getPixelSize() {
        return pixelSize;
    }

    /**
     * Fills the {z}, {x} and {y} of a tile address template.
     */
    public String fill(String template) {
        return template.replace("{z}", String.valueOf(zoom)).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y));
    }
}
