/*
 * Line drawing of a rule: the rule name and scale range from BaseSymbolizer plus a stroke. Only
 * the base fields go into a parcel, so a symbolizer read back from one has a null stroke.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;

/**
 * Draws lines of the rule. Only the scale range goes into a parcel.
 */
public class LineSymbolizer extends BaseSymbolizer {
    /**
     * SldParser sets this to the stroke read inside the LineSymbolizer element, or to null when
     * there is none.
     */
    private Stroke stroke;

    public LineSymbolizer(String ruleName, float minScale, float maxScale) {
        super(ruleName, minScale, maxScale);
    }

    protected LineSymbolizer(Parcel in) {
        super(in);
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
    public static final Creator<LineSymbolizer> CREATOR = new Creator<LineSymbolizer>() {
        @Override
        public LineSymbolizer createFromParcel(Parcel in) {
            return new LineSymbolizer(in);
        }

        @Override
        public LineSymbolizer[] newArray(int size) {
            return new LineSymbolizer[size];
        }
    };
}
