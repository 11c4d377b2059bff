/*
 * Deletes previously imported SILP rows whose date or plan year falls in an update item's from–to
 * range. removeOldData turns the range into bind strings, picks a fixed list of DELETE statements
 * by the import option, and runs each through execQueryWithDates, which prepares, binds both
 * bounds, steps once and closes the statement. Within each option, position and detail tables are
 * cleared before the head or measure table that their subqueries read, because those subqueries
 * find the rows to delete through that parent table.
 */
package pl.com.norveno.android.amldata.silp;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseWoodUpdateItem;

/**
 * Klasa dodatkowa - usuwa stare dane SILPa z zadanego zakresu dat.
 */
public class SilpUpdateHelper {

	public static void removeOldData(AMLDatabase database, AMLDatabaseWoodUpdateItem updateItem) throws jsqlite.Exception {
		final String fromDateString;
		final String toDateString;
		// Plan options compare against a plan_year column, so the bounds stay plain years. The
		// other options compare against full dates, so from 2019 to 2020 becomes '2019-01-01' to
		// '2020-12-31'. Both bounds are inclusive in every query.
		if (updateItem.importOption.equals(SilpImportOptions.PLANYPROJ) || updateItem.importOption.equals(SilpImportOptions.PLANY)) {
			fromDateString = String.valueOf(updateItem.from);
			toDateString = String.valueOf(updateItem.to);
		} else {
			fromDateString = updateItem.from + "-01-01";
			toDateString = updateItem.to + "-12-31";
		}
		// An option not listed here falls to default and deletes nothing.
		switch (updateItem.importOption) {
		case MAGAZYN:
			// Positions go first because their IN subquery reads c_ord_head; deleting the heads
			// first would leave the subquery empty and the positions behind. The c_quitt and
			// c_wood pairs below keep the same child-then-head order.
			execQueryWithDates(database, "DELETE FROM c_ord_pos WHERE ord_nr IN (SELECT ord_nr FROM c_ord_head WHERE ord_dat >= ? AND ord_dat <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM c_ord_head WHERE ord_dat >= ? AND ord_dat <= ?;", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM c_quitt_pos WHERE quitt_nr IN (SELECT quitt_nr FROM c_quitt_head WHERE quitt_dat >= ? AND quitt_dat <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM c_quitt_head WHERE quitt_dat >= ? AND quitt_dat <= ?;", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM c_wood_pos WHERE stock_nr IN (SELECT stock_nr FROM c_wood_head WHERE wood_dat >= ? AND wood_dat <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM c_wood_head WHERE wood_dat >= ? AND wood_dat <= ?;", fromDateString, toDateString);
			break;
		case PLANYPROJ:
			// Each detail table is matched by plan_pos through fc_object_measures, so
			// fc_object_measures itself must be deleted last.
			execQueryWithDates(database, "DELETE FROM fc_plan_activity WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM fc_plan_material WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM fc_plan_goal WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM fc_plan_info WHERE plan_pos IN (SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?;", fromDateString, toDateString);
			break;
		case PLANY:
			execQueryWithDates(database, "DELETE FROM f_plan_activity WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM f_plan_material WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM f_plan_goal WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM f_plan_info WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);", fromDateString, toDateString);
			
			// f_inout_desc and f_inout are reached through f_plan_inspection, so they are deleted
			// before it, and all three before f_object_measures.
			execQueryWithDates(database, "DELETE FROM f_inout_desc WHERE prot_int_num IN (SELECT prot_int_num FROM f_plan_inspection WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?))", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM f_inout WHERE prot_int_num IN (SELECT prot_int_num FROM f_plan_inspection WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?))", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM f_plan_inspection WHERE plan_pos IN (SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?)", fromDateString, toDateString);
			
			execQueryWithDates(database, "DELETE FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?;", fromDateString, toDateString);
			break;	
		case ZLECENIA:
			// Same child-then-head order, keyed on nr_zlc and filtered on ins_dat; ZESTAWIENIA
			// below does the same with nr_zst.
			execQueryWithDates(database, "DELETE FROM rn_zlc_poz_odb WHERE nr_zlc IN (SELECT nr_zlc FROM rn_zlc_odb WHERE ins_dat >= ? AND ins_dat <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM rn_zlc_odb WHERE ins_dat >= ? AND ins_dat <= ?;", fromDateString, toDateString);
			break;
		case ZESTAWIENIA:
			execQueryWithDates(database, "DELETE FROM rn_zest_poz_odb WHERE nr_zst IN (SELECT nr_zst FROM rn_zest_odb WHERE ins_dat >= ? AND ins_dat <= ?);", fromDateString, toDateString);
			execQueryWithDates(database, "DELETE FROM rn_zest_odb WHERE ins_dat >= ? AND ins_dat <= ?;", fromDateString, toDateString);
			break;	
		default:		
			break;
		}
	}
		
	/**
	 * Every query passed here has exactly two placeholders, lower bound first and upper bound
	 * second, and a single step runs the DELETE. No transaction is opened here, so if one
	 * statement throws, the earlier ones in removeOldData have already run and the exception goes
	 * to the caller.
	 */
	private static void execQueryWithDates(AMLDatabase database, String query, String from, String to) throws jsqlite.Exception {
		Stmt stmt = database.prepare(query);
		try {
			stmt.bind(1, from);
			stmt.bind(2, to);
			stmt.step();
		} finally {
			stmt.close();
		}
	}
	
}
