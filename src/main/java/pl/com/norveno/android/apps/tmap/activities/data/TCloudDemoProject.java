/*
 * Immutable record of one downloadable demo project: its archive file name, description, EPSG code
 * and size, with a display name derived from the file name.
 */
package pl.com.norveno.android.apps.tmap.activities.data;

/**
 * Pozwala na przechowywanie danych o testowym projekcie zawartym na T-Cloud
 */
public class TCloudDemoProject {
	private final static String FILE_EXTENSION = ".zip";
	private final String file;
	private final String description;
	/**
	 * Holds 0 when the parser met the "undefined" marker instead of a code.
	 */
	private final int epsg;
	private final long size;
	
	public TCloudDemoProject(String file, String description, int epsg, long size) {
		super();
		this.file = file;
		this.description = description;
		this.epsg = epsg;
		this.size = size;
	}

	/**
	 * Removes every occurrence of ".zip", not only a trailing one, so "forest.zip" gives "forest";
	 * a null file throws NullPointerException.
	 */
	public static String getNameFromFile(String file){
		return file.replace(FILE_EXTENSION, "");
	}
	
	public String getFile() {
		return file;
	}

	public String getName() {
		return getNameFromFile(file);
	}
	
	public String getDescription() {
		return description;
	}

	public int getEpsg() {
		return epsg;
	}

	public long getSize() {
		return size;
	}
	
}
