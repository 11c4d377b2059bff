/*
 * Lets a running task be switched to a new ImportGpkgTaskHandler.
 */
package pl.com.norveno.android.amldata.geopackage;

public interface UpdateHandlerInterface {
	void updateActivity(ImportGpkgTaskHandler context);
}
