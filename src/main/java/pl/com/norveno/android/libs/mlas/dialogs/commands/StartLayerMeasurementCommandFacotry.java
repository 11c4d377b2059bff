package pl.com.norveno.android.libs.mlas.dialogs.commands;

/**
 * The key under which the app registers its command factory of this kind.
 */
public interface StartLayerMeasurementCommandFacotry {
}
