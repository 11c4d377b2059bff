/*
 * Holds the drawing settings of one point rule (mark shape, size, border width, fill and stroke
 * colours, opacity, font glyph settings) and builds Android Paint objects from them on demand. The
 * fill, stroke and font paints are created lazily by their getters and cached in fields; most
 * setters that change a value a paint depends on set the cached paints to null, so the next getter
 * rebuilds them. Sizes and border widths are converted from dp to pixels when display metrics are
 * passed. The Parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * after the base class's own fields; the typeface and the paints are not parcelled and get rebuilt
 * on first use.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;

public class PointSymbolizer extends BaseSymbolizer {

    /**
     * Full alpha on the 0 to 255 scale used by Paint.setAlpha.
     */
    private static final int defaultOpacity = 255;
    private static final String TTF_EXTENSION = ".ttf";
    /**
     * Opaque black, used whenever a colour string is null or empty.
     */
    private static final int defaultPointColor = Color.parseColor("#FF000000");

	private static final String TAG = "PointSymbolizer";
    
    /**
     * Each constant records whether it is drawn as a geometric shape and whether it is filled;
     * createPointPaint reads hasFill to choose between FILL and STROKE style.
     */
    public static enum Marks {
        CIRCLE_WITH_FILL(true, true),
        CIRCLE_WITHOUT_FILL(true, false),
        SQUARE(true, true),
        TRIANGLE(true, true),
        CROSS(true, false),
        X(true, false),
        STAR(true, true),
        FONT(false, false),
        LABEL(false, false),
        GRAPHICS(false, false),
    	CARROW(true, true);
        
        public final boolean isShape;
        public final boolean hasFill;
        
        Marks(boolean isShape, boolean hasFill) {
            this.isShape = isShape; 
            this.hasFill = hasFill;
        }

        /**
         * Both circle variants map to "circle" and any other constant to its lower-case name, e.g.
         * STAR gives "star"; the English locale keeps the conversion the same whatever the device
         * language.
         */
        static String getNormalizedName(Marks style) {
        	if( (CIRCLE_WITH_FILL.equals(style)) || (CIRCLE_WITHOUT_FILL.equals(style)) ) {
        		return "circle";
        	}
        	return style.toString().toLowerCase(Locale.ENGLISH);
        }
    }

    private Marks pointStyle;
    /**
     * Border width in pixels, already converted from dp by setMarksBorderWidth.
     */
    private float marksBorderWidth;

	/**
	 * Point size in pixels; the font paint uses twice this value as its text size.
	 */
	private float pointSize;
    /**
     * Cached typeface, loaded from pointFontFilePath on first use and set back to null whenever
     * the font name or path changes.
     */
    private Typeface signTypeface = null;
    private String pointFontName = null;
	private String pointFontFilePath = null;
	private int pointFontNumber;

	private int pointOpacity = defaultOpacity;
	private String pointGraphicsFilePath = null;
	private int pointColor = defaultPointColor;

	/**
	 * Kąt obrotu markera
	 */
	private String tipRotationAngle = null;
	/**
	 * Lokalizacja końcówki markera
	 */
	private String tipMarkLocation = null;
	/**
	 * Kolor obwódki
	 */
	private int markStrokeColor = defaultPointColor;
	
	/**
	 * Cached paints; null means the matching getter builds a new one on its next call.
	 */
	private	Paint fontPaint = null;
	private Paint pointPaint = null;
	private Paint pointStrokePaint = null;

    public PointSymbolizer(String ruleName, float minScale, float maxScale) {
        super(ruleName, minScale, maxScale);
    }

    public PointSymbolizer(Parcel in) {
        super(in);
        String style = in.readString();
        // The style travels as the enum name or null; Marks.valueOf throws
        // IllegalArgumentException for a name that is not a constant.
        pointStyle = style == null ? null : Marks.valueOf(style);
        marksBorderWidth = in.readFloat();
		// Every read here must stay in the same order and type as the writes in writeToParcel, or
		// later fields are read from the wrong bytes.
		pointSize = in.readFloat();

        pointFontName = in.readString();
        pointFontFilePath = in.readString();
        pointFontNumber = in.readInt();

        pointOpacity = in.readInt();
		pointGraphicsFilePath = in.readString();
		pointColor = in.readInt();

		tipRotationAngle = in.readString();
		tipMarkLocation = in.readString();
		markStrokeColor = in.readInt();
    }

	public void setPointGraphicsFileName(String filePath) {
    }

	public String getPointGraphicsFilePath() {
		return pointGraphicsFilePath;
	}

	public void setPointOpacity(int opacity) {
		if( pointOpacity != opacity){
			pointOpacity = opacity;
		}
	}

	public int getPointOpacity() {
		return pointOpacity;
	}

	public void setMarksBorderWidth(float borderWidth, DisplayMetrics metrics) {
		// Converts dp to pixels before comparing, so the paints are dropped only when the pixel
		// width changes, e.g. 2 dp at density 2.0 becomes 4 px.
		float markBorewWidth = calculateDipSize(borderWidth, metrics);
		if (marksBorderWidth != markBorewWidth) {
			marksBorderWidth = markBorewWidth;
			resetPointPaint();
		}
	}

	public String getTipRotationAngle() {
		return tipRotationAngle;
	}

	public void setTipRotationAngle(String tipRotationAngle) {
		this.tipRotationAngle = tipRotationAngle;
	}

	public int getMarkStrokeColor() {
		return markStrokeColor;
	}

	public void setMarkStrokeColor(String radix16RGBColor) {
		// Null or empty input gives opaque black; otherwise Color.parseColor takes "#RRGGBB" or
		// "#AARRGGBB" and throws IllegalArgumentException on anything else. The colour's alpha
		// also becomes the point opacity, e.g. "#80FF0000" sets opacity 128 and "#FF0000" sets
		// 255.
		int newColor = StringUtils.isNullOrEmpty(radix16RGBColor) ? PointSymbolizer.defaultPointColor : Color.parseColor(radix16RGBColor);
		if (markStrokeColor != newColor) {
			markStrokeColor = newColor;
			setPointOpacity(Color.alpha(newColor));
			resetPointPaint();
			resetFontPaint();
		}
	}

	public String getTipMarkLocation() {
		return tipMarkLocation;
	}

	public void setTipMarkLocation(String tipMarkLocation) {
		this.tipMarkLocation = tipMarkLocation;
	}

	public void setMarkStrokeColor(int markStrokeColor) {
		this.markStrokeColor = markStrokeColor;
	}

	public int getPointColor() {
		return pointColor;
	}

	public String getPointFontName() {
		return pointFontName;
	}

	public String getPointFontFilePath() {
		return pointFontFilePath;
	}

	/**
	 * Unlike the other setters, this updates existing paints in place instead of dropping them,
	 * e.g. 10 dp at density 1.5 gives 15 px on the fill paint and 30 px on the font paint.
	 */
	public void setPointSize(float size, DisplayMetrics metrics) {
		float sizePx = calculateDipSize(size, metrics);
		if (pointSize != sizePx) {
			pointSize = sizePx;
			if (pointPaint != null) {
				pointPaint.setTextSize(sizePx);
			}
			if (fontPaint != null) {
				fontPaint.setTextSize(sizePx * 2);
			}
		}
	}

	private float calculateDipSize(float size, DisplayMetrics metrics) {
		// Without metrics the value is taken as already being in pixels.
		return metrics != null ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics) : size;
	}

	public Marks getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(Marks pointStyle) {
		if (this.pointStyle != pointStyle) {
			this.pointStyle = pointStyle;
			resetPointPaint();
		}
	}

	public void setPointFontName(MetaDatabaseHelper metaDatabaseHelper, String pointFontName) {
		// Nothing happens when the name is unchanged; otherwise pointFontName must not be null,
		// since endsWith is called on it.
		if (!StringUtils.equals(this.pointFontName, pointFontName)) {
			// Appends ".ttf" unless it is already there, e.g. "symbols" becomes "symbols.ttf" and
			// "symbols.ttf" stays as it is.
			String fontFileName = pointFontName.endsWith(TTF_EXTENSION) ? pointFontName : pointFontName+TTF_EXTENSION;
			File file = StyleResourcesReader.getFontFile(metaDatabaseHelper, fontFileName);
			if( file == null || !file.exists() ) {
				// Thrown before any field is written, so a missing font file leaves the old font
				// settings in place.
				throw new IllegalStateException("Font files doesn't exist: " + (file == null ? fontFileName : file.getPath()));
			}
			signTypeface = null;
			this.pointFontName = pointFontName;
			this.pointFontFilePath = file.getPath();
			resetFontPaint();
		}
	}

	/**
	 * Takes the name and path as given, without checking that the file exists, and always drops
	 * the cached typeface and font paint.
	 */
	public void setPointFontName(String pointFontName, String pointFontFilePath) {
		signTypeface = null;
		this.pointFontName = pointFontName;
		this.pointFontFilePath = pointFontFilePath;
		resetFontPaint();
	}
	public void clearFontProperties(){
		pointFontName = null;
		pointFontFilePath = null;
		signTypeface = null;
	}

	/**
	 * Loads the typeface once per font path; Typeface.createFromFile can fail on a bad file, which
	 * createFontPaint catches.
	 */
	private Typeface getSignTypeface() {
		if( signTypeface == null ) {
			signTypeface = Typeface.createFromFile(pointFontFilePath);
		}
		return signTypeface;
	}

	public int getPointFontNumber() {
		return pointFontNumber;
	}

	public void setPointFontNumber(int pointFontNumber) {
		if (this.pointFontNumber != pointFontNumber) {
			this.pointFontNumber = pointFontNumber;
		}
	}

	public void setPointColor(String radix16RGBColor) {
		// Same rules as the string form of setMarkStrokeColor: null or empty gives opaque black,
		// and the colour's alpha becomes the point opacity.
		int color = StringUtils.isNullOrEmpty(radix16RGBColor) ? PointSymbolizer.defaultPointColor : Color.parseColor(radix16RGBColor);
		if(pointColor != color){
			pointColor = color;
			setPointOpacity(Color.alpha(color));
			resetPointPaint();
			resetFontPaint();
		}
	}

	public void setPointColor(int pointColor) {
		// Takes the colour as is, with no opacity update; resetPointPaint drops all three cached
		// paints.
		this.pointColor = pointColor;
		resetPointPaint();
	}

	public float getPointSize() {
		return pointSize;
	}

	
	/**
	 * The first call builds the paint, which needs pointStyle to be set, since createPointPaint
	 * reads its hasFill flag.
	 */
	public Paint getPointPaint() {
		if(pointPaint != null) {
			return pointPaint;
		}
		pointPaint = createPointPaint();
		return pointPaint;
	}
	
	public Paint getPointStrokePaint() {
		if (pointStrokePaint != null) {
			return pointStrokePaint;
		}
		pointStrokePaint = createPointStrokePaint();
		return pointStrokePaint;
	}

	private Paint createPointPaint() {
		Paint pointPaint = new Paint();
		pointPaint.setAntiAlias(true);
		pointPaint.setColor(pointColor);
		// Called after setColor, so pointOpacity replaces whatever alpha the colour itself
		// carried.
		pointPaint.setAlpha(pointOpacity);
		pointPaint.setTextSize(pointSize);
		// Unfilled marks are outlined with the border width; filled marks are painted solid.
		if (!pointStyle.hasFill) {
			pointPaint.setStrokeWidth(marksBorderWidth);
			pointPaint.setStyle(Paint.Style.STROKE);
		} else {
			pointPaint.setStyle(Paint.Style.FILL);
		}
		return pointPaint;
	}

	private Paint createPointStrokePaint() {
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		// No setAlpha here, so the stroke keeps the alpha of markStrokeColor itself.
		strokePaint.setColor(markStrokeColor);
		strokePaint.setStrokeWidth(marksBorderWidth);
		strokePaint.setStyle(Paint.Style.STROKE);
		return strokePaint;
	}
	
	/**
	 * Also clears the font paint, because both paints take the point colour and opacity, and the
	 * stroke paint, which takes the stroke colour and the border width.
	 */
	private void resetPointPaint(){
		pointPaint = null;
		fontPaint = null;
		pointStrokePaint = null;
	}

	/**
	 * Can return null; since null is not cached, each call tries again until a positive size and a
	 * font name are set.
	 */
	public Paint getFontPaint() {
		if( fontPaint != null ) {
			return fontPaint;
		}
		fontPaint = createFontPaint();
		return fontPaint;		
	}

	private Paint createFontPaint() {
		// A font paint needs both a positive size and a font name, otherwise null is returned.
		if( pointSize > 0 && pointFontName != null ) {
			Paint fontPaint = new Paint();
			fontPaint.setAntiAlias(true);
			try {
				fontPaint.setTypeface(getSignTypeface());
			} catch (Exception e) {
				// On failure the error is only logged and the paint keeps the default typeface, so
				// the glyph still draws, in the wrong font.
				Log.e(TAG, String.format("Problem with typeface [%s]: %s", pointFontName, e.getMessage()));
			}
			fontPaint.setColor(pointColor);
			fontPaint.setAlpha(pointOpacity);
			fontPaint.setTextSize(pointSize * 2);
			return fontPaint;		
		} else {
			return null;
		}
	}
	
	private void resetFontPaint(){
		fontPaint = null;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order below must match the reads in the Parcel constructor field for field.
        dest.writeString(pointStyle == null ? null : pointStyle.toString());
        dest.writeFloat(marksBorderWidth);
		dest.writeFloat(pointSize);

        dest.writeString(pointFontName);
        dest.writeString(pointFontFilePath);
        dest.writeInt(pointFontNumber);

        dest.writeInt(pointOpacity);
		dest.writeString(pointGraphicsFilePath);
		dest.writeInt(pointColor);
		
		dest.writeString(tipRotationAngle);
		dest.writeString(tipMarkLocation);
		dest.writeInt(markStrokeColor);
    }

    public static final Parcelable.Creator<PointSymbolizer> CREATOR = new Parcelable.Creator<PointSymbolizer>() {
        @Override
        public PointSymbolizer createFromParcel(Parcel in) {
            return new PointSymbolizer(in);
        }

        @Override
        public PointSymbolizer[] newArray(int size) {
            return new PointSymbolizer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
