/*
 * Looks up the app's private maps in the meta database.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;

public final class PrivateMapHelper {

    private PrivateMapHelper() {
    }

    /**
     * The private map of that name, or null.
     */
    public static Map getPrivateMapWithName(MetaDatabaseHelper helper, String name) throws SQLException {
        // The query matches on the private and name columns together. If several rows match,
        // queryForFirst returns just one; if none match, it returns null.
        return helper.getDaoFor(Map.class).queryBuilder().where()
                .eq("private", true).and().eq("name", name).queryForFirst();
    }
}
