/*
 * Supplies the app's database upgrade and seed setup to the library's converter pool. It returns
 * one list of metadata converters, one list of data converters and the SQL asset files used to
 * seed a new database. Converters are added in the order of the version steps their names carry,
 * with app-specific TMap ones mixed among shared library ones. Each list call builds new converter
 * instances.
 */
package pl.com.norveno.android.apps.tmap.db;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.FifteenToSixteenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.FiveToSixMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.FourToFiveMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.OneToThreeDataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.OneToTwoMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SevenToEightMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SixToSevenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SixteenToSeventeenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SmthToTenDataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.TenToElevenMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.ThreeToFourMetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.ThreeToSixDataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.TwoToThreeMetaDbConverter;

public class TMapDbConverterPool extends DbConverterPoolHelper.DbConverterPool {

	/**
	 * The schema script comes first, then the EPSG script; that EPSG script is also what
	 * TMapBlankToSixDataDbConverter runs on databases older than 6.
	 */
	private static final String[] DB_SEED_FILES = {"sql/database_schema.sql", "sql/nad_epsgs.sql"};
	
	@Override
	public List<MetaDbConverter> includedMetaDbConverters() {
		List<MetaDbConverter> converters = new ArrayList<MetaDbConverter>();
		converters.add(new OneToTwoMetaDbConverter());
		converters.add(new TwoToThreeMetaDbConverter());
		converters.add(new ThreeToFourMetaDbConverter());
		converters.add(new FourToFiveMetaDbConverter());
		converters.add(new FiveToSixMetaDbConverter());
		converters.add(new SixToSevenMetaDbConverter());
		converters.add(new SevenToEightMetaDbConverter());
		converters.add(new TMapEightToNineMetaDbConverter());
		converters.add(new TMapNineToTenMetaDbConverter());
		converters.add(new TenToElevenMetaDbConverter());
		converters.add(new TMapElevenToTwelveMetaDbConverter());
		converters.add(new TMapTwelveToFourteenMetaDbConverter());
		converters.add(new FifteenToSixteenMetaDbConverter(true));
		converters.add(new SixteenToSeventeenMetaDbConverter());
		converters.add(new TMapEighteenToNineteenMetaDbConverter());
		return converters;
	}
	
	@Override
	public List<DataDbConverter> includedDataDbConverters() {
		List<DataDbConverter> converters = new ArrayList<DataDbConverter>();
		converters.add(new OneToThreeDataDbConverter());
		converters.add(new ThreeToSixDataDbConverter());
		converters.add(new TMapBlankToSixDataDbConverter());
		converters.add(new TMapSixToSevenDataDbConverter());
		converters.add(new SmthToTenDataDbConverter());
		converters.add(new TMapTenToElevenDataDbConverter());
	    return converters;
	}

	@Override
	public String[] getDbSeedFiles() {
		// Returns the same array on every call.
		return DB_SEED_FILES;
	}
}
