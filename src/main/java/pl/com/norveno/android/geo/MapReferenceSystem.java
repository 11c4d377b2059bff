package pl.com.norveno.android.geo;

import java.util.Arrays;

/**
 * The tile pyramid of a map's reference system: the grid's upper left corner and the resolution
 * (map units a pixel) of each scale index, halving from one index to the next.
 */
public class MapReferenceSystem {
    private static final int SCALE_COUNT = 20;
    private static final double WORLD_HALF_METRES = 20037508.342789244;
    /**
     * The width of a pixel in metres that scale denominators assume (OGC).
     */
    private static final double PIXEL_METRES = 0.00028;

    private final int crs;
    private final double originX;
    private final double originY;
    private final double[] resolutions = new double[SCALE_COUNT];
    private final boolean geographic;

    /**
     * Degrees start at 180 W, 90 N with two 256-pixel tiles round the world; other systems share
     * the web mercator grid.
     */
    public MapReferenceSystem(int crs) {
        this.crs = crs;
        geographic = SRSTransformation.isGeographic(crs);
        originX = geographic ? -180 : -WORLD_HALF_METRES;
        originY = geographic ? 90 : WORLD_HALF_METRES;
        double first = geographic ? 180.0 / 256 : 2 * WORLD_HALF_METRES / 256;
        for (int i = 0; i < SCALE_COUNT; i++) {
            resolutions[i] = first / (1 << i);
        }
    }

    public int getSRID() {
        return crs;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    public int getMaxScaleIndex() {
        return SCALE_COUNT - 1;
    }

    public double getScaleResolution(int scaleIndex) {
        return resolutions[scaleIndex];
    }

    /**
     * The resolutions from that scale index to the last one.
     */
    public double[] getLinearScaleResolutions(int fromScaleIndex) {
        return Arrays.copyOfRange(resolutions, fromScaleIndex, SCALE_COUNT);
    }

    /**
     * The scale denominator of that index (1 : n).
     */
    public long getScaleDenominator(int scaleIndex) {
        return Math.round(resolutions[scaleIndex] * (geographic ? SRSTransformation.METRES_PER_DEGREE : 1) / PIXEL_METRES);
    }

    /**
     * The index whose resolution comes nearest to the given one.
     */
    public int getScaleIndex(double resolution) {
        int index = 0;
        while (index < getMaxScaleIndex() && resolutions[index + 1] >= resolution) {
            index++;
        }
        return index;
    }
}
