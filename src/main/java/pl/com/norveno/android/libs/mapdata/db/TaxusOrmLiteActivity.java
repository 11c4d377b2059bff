package pl.com.norveno.android.libs.mapdata.db;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;

/**
 * An activity with the shared database helper of the type it names, taken on first use and
 * released when the activity is destroyed.
 */
public abstract class TaxusOrmLiteActivity<H extends OrmLiteSqliteOpenHelper> extends ActivityWithAdjustedActionBar {
    private H helper;

    public H getHelper() {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(this, helperClass());
        }
        return helper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    /**
     * The helper type the activity's class names as its type argument.
     */
    @SuppressWarnings("unchecked")
    private Class<H> helperClass() {
        Class<?> type = getClass();
        while (type != null) {
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (argument instanceof Class && OrmLiteSqliteOpenHelper.class.isAssignableFrom((Class<?>) argument)) {
                    return (Class<H>) argument;
                }
            }
            type = type.getSuperclass();
        }
        throw new IllegalStateException("No helper type on " + getClass());
    }
}
