/*
 * Holds a rectangle as four public doubles and gives the rest of the code overlap, union, centre,
 * size, a text form for storage, and Parcel support for passing it between Android components. The
 * fields are open, so nothing keeps min below max; if they are swapped, width and height come out
 * negative.
 */
package pl.com.norveno.android.libs.mapdata.geo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A rectangle in map coordinates; serialize gives "minX;minY;maxX;maxY".
 */
public class MapExtent implements Parcelable {
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;

    public MapExtent() {
    }

    public MapExtent(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public MapExtent(MapExtent other) {
        this(other.minX, other.minY, other.maxX, other.maxY);
    }

    /**
     * Whether the two share more than an edge.
     */
    public static boolean intersects(MapExtent a, MapExtent b) {
        // The comparisons are strict. For example, (0,0,1,1) and (1,0,2,1) meet only along x = 1,
        // so the result is false.
        return a.minX < b.maxX && b.minX < a.maxX && a.minY < b.maxY && b.minY < a.maxY;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public MapPoint getCenter() {
        return new MapPoint((minX + maxX) / 2, (minY + maxY) / 2);
    }

    public String serialize() {
        // Locale.ENGLISH keeps a dot as the decimal mark, so deserialize can parse the text back.
        // %s prints each double as Double.toString would, for example 1.5;2.0;3.0;4.0.
        return String.format(Locale.ENGLISH, "%s;%s;%s;%s", minX, minY, maxX, maxY);
    }

    public static MapExtent deserialize(String text) {
        // The text must have at least four parts. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and parts that are not numbers throw
        // NumberFormatException.
        String[] parts = text.split(";");
        return new MapExtent(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
    }

    /**
     * The smallest extent holding both.
     */
    public MapExtent union(MapExtent a, MapExtent b) {
        // This ignores the instance it is called on and uses only its two arguments.
        return new MapExtent(Math.min(a.minX, b.minX), Math.min(a.minY, b.minY), Math.max(a.maxX, b.maxX), Math.max(a.maxY, b.maxY));
    }

    public double getWidth() {
        return maxX - minX;
    }

    public double getHeight() {
        return maxY - minY;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(minX);
        dest.writeDouble(minY);
        dest.writeDouble(maxX);
        dest.writeDouble(maxY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MapExtent> CREATOR = new Creator<MapExtent>() {
        @Override
        public MapExtent createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the values are read back in the same
            // order writeToParcel wrote them.
            return new MapExtent(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public MapExtent[] newArray(int size) {
            return new MapExtent[size];
        }
    };
}
