package pl.com.norveno.android.tileproviders;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * The map's scale as the renderer draws it.
 */
public final class AMLTileRenderer {
    private static final double METRES_PER_INCH = 0.0254;

    private AMLTileRenderer() {
    }

    /**
     * The scale denominator at which a tile of tileSize pixels, on a screen of xdpi pixels an
     * inch, shows the extent's width.
     */
    public static double countScale(int tileSize, float xdpi, MapExtent extent, MapReferenceSystem system) {
        double groundMetres = extent.getWidth() * (SRSTransformation.isGeographic(system.getSRID()) ? SRSTransformation.METRES_PER_DEGREE : 1);
        return groundMetres / (tileSize / xdpi * METRES_PER_INCH);
    }
}
