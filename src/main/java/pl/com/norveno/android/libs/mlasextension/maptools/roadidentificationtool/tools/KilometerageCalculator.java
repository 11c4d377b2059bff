/*
 * Finds the kilometrage of a point along a road line given as WKT whose vertices carry an m value.
 * calculateKilometrage first rejects a null point, then parses the line into MCoordinates. It
 * scans every consecutive vertex pair for the segment nearest to the point in x/y. On that segment
 * it projects the point and interpolates m linearly between the segment ends. The result pairs the
 * projected point with the interpolated value, cast to float.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools;

import android.util.Pair;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.List;

public class KilometerageCalculator {
    public static KilometrageInCoordinate calculateKilometrage(String linestring, Coordinate coordinate) {
        // The null check runs before the WKT is parsed, so a missing point fails with
        // IllegalStateException and no parsing is done.
        validateInput(coordinate);
        List<MCoordinate> coordinates = WktExtractor.extractCoordinates(linestring);
        Pair<MCoordinate, MCoordinate> closest = findTheClosestPair(coordinate, coordinates);

        return calculateRealKilometrage(coordinate, closest);
    }

    private static KilometrageInCoordinate calculateRealKilometrage(Coordinate coordinate, Pair<MCoordinate, MCoordinate> closest) {
        LineSegment segment = new LineSegment(
                new Coordinate(closest.first.x, closest.first.y),
                new Coordinate(closest.second.x, closest.second.y)
        );

        // LineSegment.closestPoint clamps to the segment ends, so a point past either end maps to
        // that endpoint and gets exactly its m.
        Coordinate closestPoint = segment.closestPoint(coordinate);

        // Distances use only x and y via toXYCoordinate, so m never affects the segment length
        // used for interpolation.
        double realDistance = closest.first.toXYCoordinate().distance(closest.second.toXYCoordinate());
        double mDiff = closest.second.m - closest.first.m;
        double fromStart = closest.first.toXYCoordinate().distance(closestPoint);

        // This interpolates m linearly along the segment. For m going from 100 to 200 over 50
        // units, a point 10 units from the start gives 100 + 10*100/50 = 120. A segment of no
        // length gives its start's m.
        double realKilometrage = closest.first.m + (realDistance == 0 ? 0 : fromStart * mDiff / realDistance);
        // Narrowing to float loses precision for large measures, for example beyond about 16.7
        // million, where consecutive floats are more than 1 apart.
        return new KilometrageInCoordinate(closestPoint, (float) realKilometrage);
    }

    private static Pair<MCoordinate, MCoordinate> findTheClosestPair(Coordinate coordinate, List<MCoordinate> coordinates) {
        Double theClosestDistance = null;
        MCoordinate theClosestFrom = null;
        MCoordinate theClosestTo = null;

        // Runs over the size minus one consecutive pairs; a list of zero or one coordinates runs
        // no iterations.
        for (int i = 0; i < coordinates.size() - 1; i++) {
            LineSegment segment = new LineSegment(
                    new Coordinate(coordinates.get(i).x, coordinates.get(i).y),
                    new Coordinate(coordinates.get(i + 1).x, coordinates.get(i + 1).y)
            );
            double newDistance = segment.distance(coordinate);
            // The strict less-than keeps the earliest segment on ties, such as a point exactly on
            // a shared vertex, so the first of two touching segments wins.
            if(theClosestDistance == null || newDistance < theClosestDistance) {
                theClosestDistance = newDistance;
                theClosestFrom = coordinates.get(i);
                theClosestTo = coordinates.get(i + 1);
            }
        }

        // Null comes back only when the loop never ran, which means fewer than two coordinates.
        if(theClosestFrom == null) {
            return null;
        }
        return new Pair<>(theClosestFrom, theClosestTo);
    }

    private static void validateInput(Coordinate coordinate) {
        if (coordinate == null) {

            throw new IllegalStateException("Can not calculate kilometrage without geometry");
        }
    }
}
