/*
 * Draws one row of glyphs from one font, each centred in an equal cell, with the cell count per
 * row taken from SymbolPickerActivity. The same cell width maps a tap back to a glyph index, and
 * that glyph and its font name go to the activity's onSymbolPicked.
 */
package pl.com.norveno.android.libs.mlasextension.fontpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;

/**
 * One row of font glyphs in the symbol picker. A tap on a glyph picks it in the hosting
 * SymbolPickerActivity.
 */
public class FontPickerRowView extends View {
    private static final int ROW_HEIGHT_DP = 56;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] glyphs = new int[0];
    private String font;

    public FontPickerRowView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(32 * getResources().getDisplayMetrics().density);
    }

    /**
     * The character codes to show, all of the given font.
     */
    public void setGlphs(int[] glyphs, String font) {
        this.glyphs = glyphs;
        this.font = font;
        setContentDescription(font);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    private float getCellWidth() {
        return (float) getWidth() / SymbolPickerActivity.getSymbolsPerRow(getContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full width offered and a fixed height of 56 dp, e.g. 168 px at density 3,
        // whatever height the parent suggests.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (ROW_HEIGHT_DP * getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ascent is negative, so subtracting the average of descent and ascent moves the baseline
        // down just enough to centre the text vertically.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        float cellWidth = getCellWidth();
        for (int i = 0; i < glyphs.length; i++) {
            // Code points above 0xFFFF become a surrogate pair here. With width 1080 and 6 per
            // row, glyph 2 is centred at x 450.
            canvas.drawText(new String(Character.toChars(glyphs[i])), (i + 0.5f) * cellWidth, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getContext() instanceof SymbolPickerActivity) {
            // With cells 180 px wide, a tap at x 450 gives index 2; the check drops taps on empty
            // cells past the last glyph.
            int index = (int) (event.getX() / getCellWidth());
            if (index >= 0 && index < glyphs.length) {
                ((SymbolPickerActivity) getContext()).onSymbolPicked(font, glyphs[index]);
            }
        }
        // Returning true for every event, ACTION_DOWN included, is what makes the view receive the
        // later ACTION_UP.
        return true;
    }
}
