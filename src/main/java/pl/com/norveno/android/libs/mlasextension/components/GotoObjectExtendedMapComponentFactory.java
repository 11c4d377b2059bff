/*
 * Adds nothing to GotoObjectMapComponentFactory and keeps its behaviour unchanged.
 */
package pl.com.norveno.android.libs.mlasextension.components;

import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;

public class GotoObjectExtendedMapComponentFactory extends GotoObjectMapComponentFactory {
}
