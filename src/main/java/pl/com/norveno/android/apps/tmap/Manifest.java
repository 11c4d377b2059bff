/*
 * Holds the app's custom permission name as a string constant.
 */
package pl.com.norveno.android.apps.tmap;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pl.com.norveno.android.apps.tmap.permission.C2D_MESSAGE";
    }
}
