package pl.com.norveno.android.libs.commons.content.res;

import android.content.Context;

/**
 * Looks up resources by naming convention.
 */
public final class ResourcesHelper {

    private ResourcesHelper() {
    }

    /**
     * The label of an enum constant: the string named "<EnumClass>_<CONSTANT>", or null when
     * there is none.
     */
    public static String getStringForEnum(Context context, Enum<?> e) {
        int id = context.getResources().getIdentifier(e.getDeclaringClass().getSimpleName() + "_" + e.name(), "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
