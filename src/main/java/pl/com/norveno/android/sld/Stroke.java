/*
 * Keeps one line style as a packed colour int, an opacity and a width, defaulting to opaque black
 * at width 1; the setter takes the colour as a string.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;

/**
 * A line's colour, opacity (0 to 255) and width.
 */
public class Stroke {
    private int strokeColor = Color.BLACK;
    private int strokeOpacity = 255;
    private float strokeWidth = 1f;

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String radix16RGBColor) {
        // Color.parseColor throws IllegalArgumentException on an unreadable string.
        strokeColor = Color.parseColor(radix16RGBColor);
    }

    public int getStrokeOpacity() {
        return strokeOpacity;
    }

    public void setStrokeOpacity(int strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
