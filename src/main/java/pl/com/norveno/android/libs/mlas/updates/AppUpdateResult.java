/*
 * The outcome of one update check, sent in the update broadcast.
 */
package pl.com.norveno.android.libs.mlas.updates;

public enum AppUpdateResult {
    UPDATE_AVAILABLE,
    UPDATE_NOT_AVAILABLE,
    CONNECTION_ERROR
}
