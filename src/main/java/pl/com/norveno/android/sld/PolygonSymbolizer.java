/*
 * Polygon drawing of a rule: the rule name and scale range from BaseSymbolizer plus a fill and a
 * stroke. Only the base fields travel in a parcel, so after unparcelling both the fill and the
 * stroke are null.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;

/**
 * Draws polygons of the rule. Only the scale range goes into a parcel.
 */
public class PolygonSymbolizer extends BaseSymbolizer {
    /**
     * SldParser sets each from the element read inside the PolygonSymbolizer, or to null when that
     * element is absent.
     */
    private Fill fill;
    private Stroke stroke;

    public PolygonSymbolizer(String ruleName, float minScale, float maxScale) {
        super(ruleName, minScale, maxScale);
    }

    protected PolygonSymbolizer(Parcel in) {
        super(in);
    }

    public Fill getFill() {
        return fill;
    }

    public void setFill(Fill fill) {
        this.fill = fill;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds through the Parcel constructor, which reads the fields in the order
     * BaseSymbolizer.writeToParcel writes them.
     */
    public static final Creator<PolygonSymbolizer> CREATOR = new Creator<PolygonSymbolizer>() {
        @Override
        public PolygonSymbolizer createFromParcel(Parcel in) {
            return new PolygonSymbolizer(in);
        }

        @Override
        public PolygonSymbolizer[] newArray(int size) {
            return new PolygonSymbolizer[size];
        }
    };
}
