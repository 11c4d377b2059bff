package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model;

import android.content.res.Resources;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;

/**
 * A road record that the road identification lists as an entry of its results.
 */
public interface RoadIdentifiableModel {
    IdentifiedGeometryObject toIdentifiedGeometryObject(Resources resources);
}
