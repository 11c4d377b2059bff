/*
 * Pairs an EPSG code with a name; toString gives only the name, so anything that prints the item
 * shows the name, not the code.
 */
package pl.com.norveno.android.apps.tmap.fragments.utils;

public class DatumItem {
	private final int epsg;
	private final String name;

	public DatumItem(int epsg, String name) {
		this.epsg = epsg;
		this.name = name;
	}

	public int getEpsg() {
		return epsg;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
