/*
 * Turns a JSON array of demo-project entries into TCloudDemoProject objects, one per element and
 * in array order. Each element needs "file", "size" and "epsg"; "desc" is optional and loses one
 * trailing newline.
 */
package pl.com.norveno.android.apps.tmap.activities.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser odpowiedzialny za obsluge odpowiedz w formacie JSON
 */
public class TCloudDemoProjectListParser {
	private static final String NAME_KEY = "file";
	private static final String SIZE_KEY = "size";
	private static final String EPSG_KEY = "epsg";
	private static final String DESC_KEY = "desc";
	private static final String NO_EPSG = "undefined";
	
	public TCloudDemoProjectListParser() {
	}
	
	/**
	 * Funkcja parsujaca JSON'a z listą domyślnych projektów na T-Cloud
	 * @param projects
	 * @return List<TCloudDemoProject>
	 * @throws JSONException
	 */
	public List<TCloudDemoProject> parseProjectList(JSONArray projects) throws JSONException {
			// Null or empty input gives an empty list instead of an exception.
			if(projects == null || projects.length() == 0) {
				return new ArrayList<TCloudDemoProject>(0);
			}
			List<TCloudDemoProject> projectsList = new ArrayList<TCloudDemoProject>(projects.length());
			for (int i=0; i < projects.length(); i++) {
				JSONObject jsonProject = projects.getJSONObject(i);
				
				// A missing key makes getString or getLong throw JSONException, which aborts the
				// whole parse and returns no partial list.
				String epsgString = jsonProject.getString(EPSG_KEY);
				// "undefined" maps to 0 and "2180" gives 2180; any other non-numeric text throws
				// NumberFormatException.
				int epsg = NO_EPSG.equals(epsgString) ? 0 : Integer.valueOf(epsgString);
				long size = jsonProject.getLong(SIZE_KEY);
				String name = jsonProject.getString(NAME_KEY);
				String description = null;
				if (jsonProject.has(DESC_KEY)) {
					description = jsonProject.getString(DESC_KEY);
					// Only one trailing newline is removed, so "Demo\n\n" becomes "Demo\n".
					if (description.endsWith("\n")) {
						description = replaceLast(description, "\n", "");
					}
				}
				TCloudDemoProject project = new TCloudDemoProject(name, description, epsg, size);
				projectsList.add(project);
			}
			return projectsList;
	}
	
	/**
	 * Replaces only the last occurrence of oldString; when it is absent the text comes back
	 * unchanged.
	 */
	private String replaceLast(String text, String oldString, String newString){
		int i = text.lastIndexOf(oldString);
		if(i == -1)
			return text;
		
		return text.substring(0, i) + newString + text.substring(i + oldString.length());
	}
}
