/*
 * Immutable result of KilometerageCalculator: the point projected onto the nearest road segment
 * and the m value interpolated at that point.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools;

import com.vividsolutions.jts.geom.Coordinate;

public class KilometrageInCoordinate {
    public final Coordinate coordinate;
    public final float kilometrage;

    public KilometrageInCoordinate(Coordinate coordinate, float kilometrage) {
        this.coordinate = coordinate;
        this.kilometrage = kilometrage;
    }
}
