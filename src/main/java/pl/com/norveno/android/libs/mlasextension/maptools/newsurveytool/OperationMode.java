package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

/**
 * What a survey measures: a point, a line or a polygon, after the layer's geometry type.
 */
public enum OperationMode {
    MEASURE_POINT,
    MEASURE_LINE,
    MEASURE_POLYGON
}
