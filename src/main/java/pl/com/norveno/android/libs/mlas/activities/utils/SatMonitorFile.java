/*
 * Holds one satellite-monitoring file entry: its name, description, URL, creation date text and
 * resolution, with getters and no setters, read by SatMonitorFilesAdapter.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

public class SatMonitorFile {
	private String name;
	private String desc;
	private String url;
	private String createDate;
	private Double resolution;

	public SatMonitorFile(String name, String desc, String url, String createDate, Double resolution) {
		this.name = name;
		this.desc = desc;
		this.url = url;
		this.createDate = createDate;
		this.resolution = resolution;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getDesc() {
		return desc;
	}

	public String getCreateDate() { return createDate;}

	public Double getResolution() { return resolution; }
}
