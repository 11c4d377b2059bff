/*
 * Holds a fill colour parsed from a colour string and an opacity from 0 to 255. It starts grey and
 * fully opaque when the style gives neither.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;

/**
 * A fill colour and its opacity (0 to 255).
 */
public class Fill {
    private int fillColor = Color.GRAY;
    private int fillOpacity = 255;

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(String radix16RGBColor) {
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on text it cannot read.
        fillColor = Color.parseColor(radix16RGBColor);
    }

    public int getFillOpacity() {
        return fillOpacity;
    }

    public void setFillOpacity(int fillOpacity) {
        this.fillOpacity = fillOpacity;
    }
}
