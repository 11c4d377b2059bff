package pl.com.norveno.android.amldata.silp;

/**
 * A forestry the SILP server offers: its address code and its name.
 */
public class SilpForestryItem {
	public final String forestryAddress;
	public final String forestryName;

	public SilpForestryItem(String forestryAddress, String forestryName) {
		this.forestryAddress = forestryAddress;
		this.forestryName = forestryName;
	}
}
