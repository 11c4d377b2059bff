package pl.com.norveno.android.libs.mlas.activities;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;

/**
 * An AppCompat screen with the shared database helper of the type it names.
 */
public class TaxusCompatOrmLiteActivity<H extends OrmLiteSqliteOpenHelper> extends TaxusOrmLiteActivity<H> {
}
