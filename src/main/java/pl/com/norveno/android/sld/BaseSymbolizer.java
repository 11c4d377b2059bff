package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What all symbolizers of a rule share: the rule's name and the scale range they draw in.
 */
public abstract class BaseSymbolizer implements Parcelable {
    private final String ruleName;
    private final float minScale;
    private final float maxScale;

    protected BaseSymbolizer(String ruleName, float minScale, float maxScale) {
        this.ruleName = ruleName;
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    protected BaseSymbolizer(Parcel in) {
        ruleName = in.readString();
        minScale = in.readFloat();
        maxScale = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ruleName);
        dest.writeFloat(minScale);
        dest.writeFloat(maxScale);
    }
}
