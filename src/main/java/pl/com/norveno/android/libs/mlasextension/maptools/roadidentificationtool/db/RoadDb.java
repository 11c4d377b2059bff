/*
 * Reads a road section and its attribute records from a spatial SQLite database through jsqlite
 * prepared statements. getSection takes the first section row returned by a geometry query around
 * a map extent. It then stores on that section a kilometrage and coordinate computed from the
 * extent's center and the section geometry. Every other public method except getRoads takes that
 * section and matches rows by its id_odcinka and by a kilometre range, or a ±10 window around a
 * point kilometre, that contains the stored kilometrage, so they need a section that went through
 * getSection. Each method prepares, steps and closes its own statement on the one shared database,
 * and reports no match and a database error alike as null.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.db;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DDojazdPoz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DDroga;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DInwent;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DKierWywoz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DKonstOp;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DNawierz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DObInfr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DObciazPr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DOdcinek;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DOgranicz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DPodbud;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DRowPrzydr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DStanNaw;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DSzerJezd;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DSzerKoron;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DUrzadzenie;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DUtwPob;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWezel;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWodosp;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWydziel;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DZalecenie;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools.KilometerageCalculator;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools.KilometrageInCoordinate;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools.WktExtractor;

public class RoadDb
{
	/**
	 * Shared by every query method and set only in the constructor, so all statements run against
	 * the database object the caller supplied.
	 */
	private AMLDatabase vectorDatabase;

	/**
	 * Stores the database without checking it; a null here surfaces only as an uncaught
	 * NullPointerException at the first query, because the catch blocks handle jsqlite.Exception
	 * alone.
	 */
	public RoadDb(AMLDatabase database)
	{
		vectorDatabase = database;
	}

	/**
	 * Looks up the road matching the section's road number and nr_nadl, decoding its ownership,
	 * type and class codes through dictionary tables; the section's kilometrage is not used here.
	 * Returns null when no row matches or a jsqlite error occurs.
	 */
	public DDroga getRoads(DOdcinek section)
	{
		DDroga road = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			// Columns are later read by name through findColumnIdxByNameInStmt, so their order in
			// this select list can change without touching the constructor call below.
			sql.append("SELECT ").append("d_wlasn_sl").append('.').append("wlasn_op").append(',');
			sql.append("d_rodz_dr_sl").append('.').append("rodz_dr_op").append(',');
			sql.append("d_droga").append('.').append("nr_drogi").append(',');
			sql.append("d_droga").append('.').append("nazwa_dr").append(',');
			sql.append("d_klasa_dr_sl").append('.').append("klasa_dr_op");
			sql.append(" FROM ").append("d_droga");
			// LEFT JOINs keep the road row even when a code has no dictionary entry; only that
			// descriptive column comes back NULL instead of the whole road disappearing.
			sql.append(" LEFT JOIN ").append("d_rodz_dr_sl").append(" ON ");
			sql.append("d_droga").append('.').append("rodz_dr_k").append('=');
			sql.append("d_rodz_dr_sl").append('.').append("rodz_dr_k");
			sql.append(" LEFT JOIN ").append("d_wlasn_sl").append(" ON ");
			sql.append("d_droga").append('.').append("wlasn_k").append('=');
			sql.append("d_wlasn_sl").append('.').append("wlasn_k");
			sql.append(" LEFT JOIN ").append("d_klasa_dr_sl").append(" ON ");
			sql.append("d_droga").append('.').append("klasa_dr_k").append('=');
			sql.append("d_klasa_dr_sl").append('.').append("klasa_dr_k");
			// Values go in through placeholders, so the road number text never becomes part of the
			// SQL itself.
			sql.append(" WHERE ").append("d_droga").append('.').append("nr_drogi").append(" = ").append('?');
			sql.append(" AND ").append("d_droga").append('.').append("nr_nadl").append(" = ").append('?');

			stmt = vectorDatabase.prepare(sql.toString());
			// The road number is trimmed before binding so padding in the section's value does not
			// defeat the equality test; nr_nadl is bound as its string form. A null nrDrogi or
			// nrNadl throws a NullPointerException here, which the catch below does not handle.
			stmt.bind(1, section.nrDrogi.trim());
			stmt.bind(2, section.nrNadl.toString());

			// Only the first matching row is used; with no ORDER BY, which row that is when
			// several match is left to SQLite.
			if (stmt.step())
			{
				// The geometry given to DDroga is the section's geometry converted by
				// WktExtractor.toXY with the same 2180 value getSection uses as the SRID, not a
				// geometry from d_droga; the two nulls are fields this query does not fill.
				road = new DDroga(stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_drogi")), stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "wlasn_op")), stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "rodz_dr_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "klasa_dr_op")), stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nazwa_dr")), null, null, WktExtractor.toXY(section.geometry, 2180));
			}
		}
		catch (jsqlite.Exception e)
		{
			// The error is only printed, and road is still null at this point, so the caller sees
			// a database failure exactly as it sees no match.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// stmt is still null when prepare itself threw, so the check keeps close from
				// raising a NullPointerException inside finally.
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return road;
	}

	/**
	 * Finds the section under the map extent and computes where along it the extent's center lies.
	 * A bufferInMeters above zero turns on the buffer flag passed to the query builder; zero or
	 * negative turns it off. Returns null, skipping the kilometrage step, when no row comes back
	 * or the query fails.
	 */
	public DOdcinek getSection(int bufferInMeters, MapExtent mapBox)
	{
		DOdcinek section = null;

		// Minimums are rounded down and maximums up when above 200, so the box handed to the query
		// can only grow outward, never shrink; see getStringValueOf.
		String minX = getStringValueOf(mapBox.getMinX(), true);
		String minY = getStringValueOf(mapBox.getMinY(), true);
		String maxX = getStringValueOf(mapBox.getMaxX(), false);
		String maxY = getStringValueOf(mapBox.getMaxY(), false);
		String strOfBufferInMeters = String.valueOf(bufferInMeters);
		// SRID of the d_odcinek geometry as text, the same number getRoads passes to WktExtractor.
		String d_odcinek_SRID = String.valueOf(2180);
		boolean isBufferRequire = bufferInMeters > 0;

		// These four attributes are read back by name below, together with the geometry column
		// named BGeom that the generated query must supply; adding a field here means adding a
		// matching read in the DOdcinek constructor call.
		List<String> attribs = new ArrayList<String>();
		attribs.add("nr_drogi");
		attribs.add("nr_nadl");
		attribs.add("id_odcinka");
		attribs.add("km_global");
		// AMLDatabase builds the whole query from the table name, attributes, extent center,
		// rounded box, buffer and SRID; the row order of that query decides which section is
		// picked below.
		final String sqlWithGeom = vectorDatabase.getQueryForGeometryWithAttributes("d_odcinek", attribs, new StringBuilder(), mapBox.getCenter(), minX, minY, maxX, maxY, strOfBufferInMeters, d_odcinek_SRID, isBufferRequire, true).toString();

		Stmt stmt = null;
		try
		{
			stmt = vectorDatabase.prepare(sqlWithGeom);
			// Only the first row becomes the section; if the extent covers several sections the
			// rest are ignored.
			if (stmt.step())
			{
				// id_odcinka is read as a long, km_global and nr_nadl as ints and the geometry as
				// text; the nulls are fields this query does not select.
				section = new DOdcinek(null, stmt.column_long(vectorDatabase.findColumnIdxByNameInStmt(stmt, "id_odcinka")), null, null, stmt.column_int(vectorDatabase.findColumnIdxByNameInStmt(stmt, "km_global")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_drogi")), null, null, stmt.column_int(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_nadl")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "BGeom")));
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		// oblicz kilometraz
		if (section != null)
		{
			// Runs only for a found section and after its statement is closed; every range getter
			// below binds getKilometraz(), so they depend on this step having run.
			calculateKilometerage(section, JtsGeometryHelper.createCoordinate(mapBox.getCenter()));
		}

		return section;
	}

	/**
	 * Asks KilometerageCalculator to place coordinate along the section geometry, then writes the
	 * returned kilometrage and the coordinate it reports onto the section, changing the caller's
	 * object in place.
	 */
	private void calculateKilometerage(DOdcinek section, Coordinate coordinate)
	{
		KilometrageInCoordinate kic = KilometerageCalculator.calculateKilometrage(section.geometry, coordinate);
		section.setKilometraz(kic.kilometrage);
		section.setWspolrzedneKilometrazu(kic.coordinate);
	}

	/**
	 * Formats one bound of the query box, rounding it outward to a whole number only when it is
	 * above 200: the flag picks floor (used for minimums) or ceil (used for maximums). A minimum
	 * of 500123.7 becomes "500123.0" and a maximum of 500456.2 becomes "500457.0", while 19.75
	 * stays "19.75". The test is strict, so 200.5 is rounded but 200.0 is not, and negative values
	 * are never rounded. Double text always carries a decimal part, and values of 10,000,000 or
	 * more come out in exponent form such as "1.0E7".
	 */
	private String getStringValueOf(double value, boolean isWhenValueMoreThan200)
	{
		if (value > 200)
		{
			if (isWhenValueMoreThan200)
				value = Math.floor(value);
			else
				value = Math.ceil(value);
		}
		return String.valueOf(value);
	}

	/**
	 * Returns the surface record whose km_od to km_do range covers the section's kilometrage, with
	 * its kind, type and material codes decoded through dictionary tables; null when no range
	 * covers it.
	 */
	public DNawierz getRoadSurface(DOdcinek section)
	{
		DNawierz surface = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_rodz_naw_sl").append('.').append("rodz_naw_op").append(',');
			sql.append("d_typ_naw_sl").append('.').append("typ_naw_op").append(',');
			sql.append("d_mat_naw_sl").append('.').append("mat_naw_op");
			sql.append(" FROM ").append("d_nawierz");
			sql.append(" LEFT JOIN ").append("d_rodz_naw_sl").append(" ON ");
			sql.append("d_nawierz").append('.').append("rodz_naw_k").append('=');
			sql.append("d_rodz_naw_sl").append('.').append("rodz_naw_k");
			sql.append(" LEFT JOIN ").append("d_typ_naw_sl").append(" ON ");
			sql.append("d_nawierz").append('.').append("typ_naw_k").append('=');
			sql.append("d_typ_naw_sl").append('.').append("typ_naw_k");
			sql.append(" LEFT JOIN ").append("d_mat_naw_sl").append(" ON ");
			sql.append("d_nawierz").append('.').append("mat_naw_k").append('=');
			sql.append("d_mat_naw_sl").append('.').append("mat_naw_k");

			// The range test is half-open: km_od <= k and km_do > k. With rows covering [0, 150)
			// and [150, 300), a kilometrage of 150 matches only the second, so adjacent ranges
			// never both match at their shared boundary.
			sql.append(" WHERE ").append("d_nawierz").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');

			sql.append("d_nawierz").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_nawierz").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			// Placeholders 2 and 3 both receive the same kilometrage because it is compared
			// against both ends of the range.
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			// Only the first covering row is used; if ranges overlap, which one wins depends on
			// SQLite's row order.
			if (stmt.step())
			{
				surface = new DNawierz(null, stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "rodz_naw_op")), stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "typ_naw_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "mat_naw_op")), null, null, null);
			}
		}
		catch (jsqlite.Exception e)
		{
			// A failure is printed and then returned as null, the same as when no range covers the
			// kilometrage.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return surface;
	}

	/**
	 * Returns the condition description of the d_stan_naw range covering the section's
	 * kilometrage, using the same half-open range test as getRoadSurface.
	 */
	public DStanNaw getRoadSurfaceCondition(DOdcinek section)
	{
		DStanNaw condition = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_stan_sl").append('.').append("stan_op");
			sql.append(" FROM ").append("d_stan_naw");
			// LEFT JOIN keeps a range whose stan_k has no dictionary entry; the description passed
			// to DStanNaw is then read from a NULL column.
			sql.append(" LEFT JOIN ").append("d_stan_sl").append(" ON ");
			sql.append("d_stan_naw").append('.').append("stan_k").append('=');
			sql.append("d_stan_sl").append('.').append("stan_k");

			sql.append(" WHERE ").append("d_stan_naw").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');

			sql.append("d_stan_naw").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_stan_naw").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			if (stmt.step())
			{
				// Only the description is filled; the other four constructor arguments stay null.
				condition = new DStanNaw(null, stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "stan_op")), null, null, null);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return condition;
	}

	/**
	 * Reads the szer_j value of the d_szer_jezd range covering the kilometrage, with no dictionary
	 * join; null when no range covers it or the query fails.
	 */
	public DSzerJezd getRoadWidth(DOdcinek section)
	{
		DSzerJezd width = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_szer_jezd").append('.').append("szer_j");
			sql.append(" FROM ").append("d_szer_jezd");

			sql.append(" WHERE ").append("d_szer_jezd").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');

			sql.append("d_szer_jezd").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_szer_jezd").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			if (stmt.step())
			{
				// The stored double is narrowed to float and passed as the third constructor
				// argument; float keeps only about seven significant digits.
				width = new DSzerJezd(null, null, (float) stmt.column_double(vectorDatabase.findColumnIdxByNameInStmt(stmt, "szer_j")), null, null);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return width;
	}

	/**
	 * Same pattern as getRoadWidth, reading szer_k from d_szer_koron for the range that covers the
	 * kilometrage.
	 */
	public DSzerKoron getTreeCrown(DOdcinek section)
	{
		DSzerKoron width = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_szer_koron").append('.').append("szer_k");
			sql.append(" FROM ").append("d_szer_koron");

			sql.append(" WHERE ").append("d_szer_koron").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');

			sql.append("d_szer_koron").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_szer_koron").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			if (stmt.step())
			{
				// Narrowed to float like the width in getRoadWidth; the remaining arguments stay
				// null.
				width = new DSzerKoron(null, null, (float) stmt.column_double(vectorDatabase.findColumnIdxByNameInStmt(stmt, "szer_k")), null, null);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return width;
	}

	/**
	 * Returns the nr_doj_poz text of the first d_dojazd_poz range covering the kilometrage, or
	 * null when none covers it.
	 */
	public DDojazdPoz getFireProtectionRoute(DOdcinek section)
	{
		DDojazdPoz route = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_dojazd_poz").append('.').append("nr_doj_poz");
			sql.append(" FROM ").append("d_dojazd_poz");

			sql.append(" WHERE ").append("d_dojazd_poz").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');

			sql.append("d_dojazd_poz").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_dojazd_poz").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			if (stmt.step())
			{
				// nr_doj_poz is read as a string whatever its stored type, since SQLite converts
				// the column to text for column_string.
				route = new DDojazdPoz(null, stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_doj_poz")), null, null, null);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return route;
	}

	/**
	 * Collects every limitation whose range covers the kilometrage, not just the first. The list
	 * is created only when the first row arrives, so no matches gives null rather than an empty
	 * list and callers must test for null.
	 */
	public List<DOgranicz> getLimitations(DOdcinek section)
	{
		List<DOgranicz> limits = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_rodz_ogr_sl").append('.').append("rodz_ogr_op").append(',');
			sql.append("d_ogranicz").append('.').append("rodz_ogr_in").append(',');
			sql.append("d_ogranicz").append('.').append("wart_ogr").append(',');
			sql.append("d_ogranicz").append('.').append("trwale").append(',');
			sql.append("d_ogranicz").append('.').append("data_od").append(',');
			sql.append("d_ogranicz").append('.').append("data_do");
			sql.append(" FROM ").append("d_ogranicz");
			// The join lists the dictionary column first, the reverse of the other queries;
			// equality is symmetric, so the result is the same.
			sql.append(" LEFT JOIN ").append("d_rodz_ogr_sl").append(" ON ");
			sql.append("d_rodz_ogr_sl").append('.').append("rodz_ogr_k").append('=');
			sql.append("d_ogranicz").append('.').append("rodz_ogr_k");

			sql.append(" WHERE ").append("d_ogranicz").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');

			sql.append("d_ogranicz").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_ogranicz").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			// Walks all covering rows; if a step throws midway, the rows already added stay in the
			// list and that partial list is returned after the error is printed.
			while (stmt.step())
			{
				if (limits == null)
					limits = new ArrayList<DOgranicz>();

				// Positional arguments: dictionary description, free-text type, value narrowed to
				// float, then trwale, data_od and data_do as strings; the nulls are fields this
				// query does not fill.
				DOgranicz limitation = new DOgranicz(
						null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "rodz_ogr_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "rodz_ogr_in")),
						(float) stmt.column_double(vectorDatabase.findColumnIdxByNameInStmt(stmt, "wart_ogr")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "trwale")),
						null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "data_od")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "data_do")),
						null, null);

				limits.add(limitation);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return limits;
	}

	/**
	 * Collects all d_obciaz_pr rows covering the kilometrage, each with its dictionary description
	 * and free-text entry; null when none match.
	 */
	public List<DObciazPr> getLegalBurdens(DOdcinek section)
	{
		List<DObciazPr> burdens = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_obc_pr_sl").append('.').append("obc_pr_op").append(',');
			sql.append("d_obciaz_pr").append('.').append("obc_pr_in");
			sql.append(" FROM ").append("d_obciaz_pr");
			sql.append(" LEFT JOIN ").append("d_obc_pr_sl").append(" ON ");
			sql.append("d_obciaz_pr").append('.').append("obc_pr_k").append('=');
			sql.append("d_obc_pr_sl").append('.').append("obc_pr_k");

			sql.append(" WHERE ").append("d_obciaz_pr").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');

			sql.append("d_obciaz_pr").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_obciaz_pr").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			// Like getLimitations, the list exists only once a row is found, and a failure partway
			// through returns the rows read so far.
			while (stmt.step())
			{
				if (burdens == null)
					burdens = new ArrayList<DObciazPr>();

				DObciazPr burden = new DObciazPr(null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "obc_pr_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "obc_pr_in")),
						null, null, null);

				burdens.add(burden);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return burdens;
	}

	/**
	 * Collects the decoded podbud descriptions of every d_podbud range covering the kilometrage;
	 * null when none match.
	 */
	public List<DPodbud> getRoadFoundation(DOdcinek section)
	{
		List<DPodbud> bottoms = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_podbud_sl").append('.').append("podbud_op");
			sql.append(" FROM ").append("d_podbud");
			// LEFT JOIN keeps ranges with an unknown podbud_k, so the list can contain entries
			// built from a NULL description.
			sql.append(" LEFT JOIN ").append("d_podbud_sl").append(" ON ");
			sql.append("d_podbud").append('.').append("podbud_k").append('=');
			sql.append("d_podbud_sl").append('.').append("podbud_k");

			sql.append(" WHERE ").append("d_podbud").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');

			sql.append("d_podbud").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_podbud").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			while (stmt.step())
			{
				if (bottoms == null)
					bottoms = new ArrayList<DPodbud>();

				DPodbud bottom = new DPodbud(null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "podbud_op")),
						null, null, null);

				bottoms.add(bottom);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return bottoms;
	}

	/**
	 * Returns the first d_row_przydr range covering the kilometrage, with no dictionary join; null
	 * when none covers it.
	 */
	public DRowPrzydr getRoadsideDitch(DOdcinek section)
	{
		DRowPrzydr ditch = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_row_przydr").append('.').append("dwustronny").append(',');
			sql.append("d_row_przydr").append('.').append("zakryty");
			sql.append(" FROM ").append("d_row_przydr");

			sql.append(" WHERE ").append("d_row_przydr").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			sql.append("d_row_przydr").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_row_przydr").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			if (stmt.step())
			{
				// dwustronny and zakryty are both read as strings whatever their stored type, and
				// passed in that order.
				ditch = new DRowPrzydr(null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "dwustronny")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "zakryty")),
						null, null, null);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return ditch;
	}

	/**
	 * Collects every d_konst_op row covering the kilometrage with its decoded type, free-text type
	 * and nr_inw; null when none match.
	 */
	public List<DKonstOp> getRetainingStructures(DOdcinek section)
	{
		List<DKonstOp> structures = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_typ_kon_sl").append('.').append("typ_kon_op").append(',');
			sql.append("d_konst_op").append('.').append("typ_kon_in").append(',');
			sql.append("d_konst_op").append('.').append("nr_inw");
			sql.append(" FROM ").append("d_konst_op");
			sql.append(" LEFT JOIN ").append("d_typ_kon_sl").append(" ON ");
			sql.append("d_konst_op").append('.').append("typ_kon_k").append('=');
			sql.append("d_typ_kon_sl").append('.').append("typ_kon_k");

			sql.append(" WHERE ").append("d_konst_op").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			sql.append("d_konst_op").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_konst_op").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			while (stmt.step())
			{
				if (structures == null)
					structures = new ArrayList<DKonstOp>();

				// The nr_inw value is the fourth argument, after the dictionary description and
				// the free-text type.
				DKonstOp structure = new DKonstOp(
						null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "typ_kon_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "typ_kon_in")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_inw")),
						null, null, null);

				structures.add(structure);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return structures;
	}

	/**
	 * Returns the nr_inw of the first d_inwent range covering the kilometrage, or null when none
	 * covers it.
	 */
	public DInwent getInventory(DOdcinek section)
	{
		DInwent inventory = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_inwent").append('.').append("nr_inw");
			sql.append(" FROM ").append("d_inwent");

			sql.append(" WHERE ").append("d_inwent").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			sql.append("d_inwent").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_inwent").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			if (stmt.step())
			{
				inventory = new DInwent(null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_inw")),
						null, null, null);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return inventory;
	}

	/**
	 * Collects every d_zalecenie row covering the kilometrage with its decoded description and
	 * free-text entry; null when none match.
	 */
	public List<DZalecenie> getOrders(DOdcinek section)
	{
		List<DZalecenie> orders = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_zalec_sl").append('.').append("zalec_op").append(',');
			sql.append("d_zalecenie").append('.').append("zalec_in");
			sql.append(" FROM ").append("d_zalecenie");
			sql.append(" LEFT JOIN ").append("d_zalec_sl").append(" ON ");
			sql.append("d_zalecenie").append('.').append("zalec_k").append('=');
			sql.append("d_zalec_sl").append('.').append("zalec_k");

			sql.append(" WHERE ").append("d_zalecenie").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			sql.append("d_zalecenie").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_zalecenie").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			while (stmt.step())
			{
				if (orders == null)
					orders = new ArrayList<DZalecenie>();

				DZalecenie order = new DZalecenie(null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "zalec_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "zalec_in")),
						null, null, null);

				orders.add(order);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return orders;
	}

	/**
	 * Collects the adress_forest of every d_wydziel range covering the kilometrage; null when none
	 * match.
	 */
	public List<DWydziel> getSubareas(DOdcinek section)
	{
		List<DWydziel> subareas = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("f_arodes").append('.').append("adress_forest");

			sql.append(" FROM ").append("d_wydziel");
			// This is an inner JOIN, unlike the other queries: a d_wydziel row whose id_wydziel
			// has no f_arodes row with an equal arodes_int_num is dropped instead of returned with
			// a NULL address.
			sql.append(" JOIN ").append("f_arodes").append(" ON ");
			sql.append("d_wydziel").append('.').append("id_wydziel").append('=');
			sql.append("f_arodes").append('.').append("arodes_int_num");

			sql.append(" WHERE ").append("d_wydziel").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			sql.append("d_wydziel").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_wydziel").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			while (stmt.step())
			{
				if (subareas == null)
					subareas = new ArrayList<DWydziel>();

				DWydziel sub = new DWydziel(null, stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "adress_forest")), null, null,
						null);

				subareas.add(sub);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return subareas;
	}

	/**
	 * Returns the first d_kier_wywoz range covering the kilometrage, reading dwu_kier and
	 * zgod_kier as strings; null when none covers it.
	 */
	public DKierWywoz getRoadDirection(DOdcinek section)
	{
		DKierWywoz direction = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_kier_wywoz").append('.').append("dwu_kier").append(',');
			sql.append("d_kier_wywoz").append('.').append("zgod_kier");
			sql.append(" FROM ").append("d_kier_wywoz");

			sql.append(" WHERE ").append("d_kier_wywoz").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			sql.append("d_kier_wywoz").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_kier_wywoz").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			if (stmt.step())
			{
				direction = new DKierWywoz(null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "dwu_kier")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "zgod_kier")),
						null, null, null, null);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return direction;
	}

	/**
	 * Collects every d_wodosp object near the kilometrage with its inventory number, decoded
	 * material and decoded condition; null when none match.
	 */
	public List<DWodosp> getWaterfalls(DOdcinek section)
	{
		List<DWodosp> waters = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_material_sl").append('.').append("mat_op").append(',');
			sql.append("d_stan_sl").append('.').append("stan_op").append(',');
			sql.append("d_wodosp").append('.').append("nr_inw");
			sql.append(" FROM ").append("d_wodosp");
			sql.append(" LEFT JOIN ").append("d_material_sl").append(" ON ");
			sql.append("d_wodosp").append('.').append("mat_k").append('=');
			sql.append("d_material_sl").append('.').append("mat_k");
			sql.append(" LEFT JOIN ").append("d_stan_sl").append(" ON ");
			sql.append("d_wodosp").append('.').append("stan_k").append('=');
			sql.append("d_stan_sl").append('.').append("stan_k");

			sql.append(" WHERE ").append("d_wodosp").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			// These objects have a single km, not a range, so the test accepts k in [km - 10, km +
			// 10). For km = 500 a kilometrage of 490 matches and 509.9 matches, but 510 does not,
			// so objects within 10 kilometrage units of the computed position are listed.
			sql.append("d_wodosp").append('.').append("km").append("-10 <= ").append('?');
			sql.append(" AND ").append("d_wodosp").append('.').append("km").append("+10 > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			while (stmt.step())
			{
				if (waters == null)
					waters = new ArrayList<DWodosp>();

				// Argument order differs from the select list: nr_inw comes before mat_op and
				// stan_op, following the DWodosp constructor.
				DWodosp water = new DWodosp(
						null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_inw")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "mat_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "stan_op")),
						null, null);

				waters.add(water);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return waters;
	}

	/**
	 * Returns only the id_utw_pob of the first d_utw_pob range covering the kilometrage, read as
	 * an int; the other fields stay null.
	 */
	public DUtwPob getPavedRoadside(DOdcinek section)
	{
		DUtwPob paving = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_utw_pob").append('.').append("id_utw_pob");
			sql.append(" FROM ").append("d_utw_pob");

			sql.append(" WHERE ").append("d_utw_pob").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			sql.append("d_utw_pob").append('.').append("km_od").append(" <= ").append('?');
			sql.append(" AND ").append("d_utw_pob").append('.').append("km_do").append(" > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			if (stmt.step())
			{
				paving = new DUtwPob(stmt.column_int(vectorDatabase.findColumnIdxByNameInStmt(stmt, "id_utw_pob")),
						null, null, null);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return paving;
	}

	/**
	 * Collects every d_urzadzenie object within the same ±10 window around the kilometrage used by
	 * getWaterfalls, with decoded device kind, material and condition plus its znak columns; null
	 * when none match.
	 */
	public List<DUrzadzenie> getTrafficSafetyDevices(DOdcinek section)
	{
		List<DUrzadzenie> devices = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_urzadz_sl").append('.').append("urzadz_op").append(',');
			sql.append("d_urzadzenie").append('.').append("urzadz_in").append(',');
			sql.append("d_urzadzenie").append('.').append("urzadz_k").append(',');
			sql.append("d_urzadzenie").append('.').append("znak_k").append(',');
			sql.append("d_urzadzenie").append('.').append("znak_in").append(',');
			sql.append("d_urzadzenie").append('.').append("znak_uwagi").append(',');
			sql.append("d_urzadzenie").append('.').append("nr_inw").append(',');
			sql.append("d_material_sl").append('.').append("mat_op").append(',');
			sql.append("d_stan_sl").append('.').append("stan_op");
			sql.append(" FROM ").append("d_urzadzenie");
			sql.append(" LEFT JOIN ").append("d_urzadz_sl").append(" ON ");
			sql.append("d_urzadzenie").append('.').append("urzadz_k").append('=');
			sql.append("d_urzadz_sl").append('.').append("urzadz_k");
			sql.append(" LEFT JOIN ").append("d_material_sl").append(" ON ");
			sql.append("d_urzadzenie").append('.').append("mat_k").append('=');
			sql.append("d_material_sl").append('.').append("mat_k");
			// d_material_sl and d_stan_sl are the same dictionaries joined in getWaterfalls and
			// getInfrastructureObjects.
			sql.append(" LEFT JOIN ").append("d_stan_sl").append(" ON ");
			sql.append("d_urzadzenie").append('.').append("stan_k").append('=');
			sql.append("d_stan_sl").append('.').append("stan_k");

			sql.append(" WHERE ").append("d_urzadzenie").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			// Point test: a device at km = 1200 matches kilometrage from 1190 up to but not
			// including 1210.
			sql.append("d_urzadzenie").append('.').append("km").append("-10 <= ").append('?');
			sql.append(" AND ").append("d_urzadzenie").append('.').append("km").append("+10 > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			while (stmt.step())
			{
				if (devices == null)
					devices = new ArrayList<DUrzadzenie>();

				// The znak columns are read as strings after the inventory number, material and
				// condition; keep this order aligned with the DUrzadzenie constructor when
				// editing.
				DUrzadzenie device = new DUrzadzenie(
						null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "urzadz_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "urzadz_in")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_inw")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "mat_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "stan_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "znak_k")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "znak_in")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "znak_uwagi")),
						null, null);

				devices.add(device);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return devices;
	}

	/**
	 * Collects every d_ob_infr object within ±10 of the kilometrage, with decoded type, material,
	 * surface material and condition, its dimensions and several flags; null when none match.
	 */
	public List<DObInfr> getInfrastructureObjects(DOdcinek section)
	{
		List<DObInfr> objects = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_typ_ob_sl").append('.').append("typ_ob_op").append(',');
			sql.append("d_ob_infr").append('.').append("typ_ob_in").append(',');
			sql.append("d_ob_infr").append('.').append("nr_inw").append(',');
			sql.append("d_ob_infr").append('.').append("drozn_k").append(',');
			sql.append("d_material_sl").append('.').append("mat_op").append(',');
			sql.append("d_mat_naw_sl").append('.').append("mat_naw_op").append(',');
			sql.append("d_stan_sl").append('.').append("stan_op").append(',');

			sql.append("d_ob_infr").append('.').append("wym_szer").append(',');
			sql.append("d_ob_infr").append('.').append("wym_dl").append(',');
			sql.append("d_ob_infr").append('.').append("wym_sred").append(',');

			sql.append("d_ob_infr").append('.').append("czasowy").append(',');

			sql.append("d_ob_infr").append('.').append("projekt");

			sql.append(" FROM ").append("d_ob_infr");
			sql.append(" LEFT JOIN ").append("d_typ_ob_sl").append(" ON ");
			sql.append("d_ob_infr").append('.').append("typ_ob_k").append('=');
			sql.append("d_typ_ob_sl").append('.').append("typ_ob_k");
			sql.append(" LEFT JOIN ").append("d_material_sl").append(" ON ");
			sql.append("d_ob_infr").append('.').append("mat_k").append('=');
			sql.append("d_material_sl").append('.').append("mat_k");
			// Two material dictionaries are joined: d_material_sl through mat_k and d_mat_naw_sl
			// through mat_naw_k, so one object can carry both descriptions.
			sql.append(" LEFT JOIN ").append("d_mat_naw_sl").append(" ON ");
			sql.append("d_ob_infr").append('.').append("mat_naw_k").append('=');
			sql.append("d_mat_naw_sl").append('.').append("mat_naw_k");
			sql.append(" LEFT JOIN ").append("d_stan_sl").append(" ON ");
			sql.append("d_ob_infr").append('.').append("stan_k").append('=');
			sql.append("d_stan_sl").append('.').append("stan_k");

			sql.append(" WHERE ").append("d_ob_infr").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			// Same half-open window as getWaterfalls: an object at km = 300 matches kilometrage in
			// [290, 310).
			sql.append("d_ob_infr").append('.').append("km").append("-10 <= ").append('?');
			sql.append(" AND ").append("d_ob_infr").append('.').append("km").append("+10 > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			while (stmt.step())
			{
				if (objects == null)
					objects = new ArrayList<DObInfr>();

				// Argument order differs from the select list: mat_naw_op comes before mat_op,
				// wym_dl is read as an int while wym_szer and wym_sred are narrowed to float, and
				// projekt precedes czasowy; keep this aligned with the DObInfr constructor when
				// editing.
				DObInfr object = new DObInfr(
						null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "typ_ob_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "typ_ob_in")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_inw")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "mat_naw_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "mat_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "stan_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "drozn_k")),
						stmt.column_int(vectorDatabase.findColumnIdxByNameInStmt(stmt, "wym_dl")),
						(float) stmt.column_double(vectorDatabase.findColumnIdxByNameInStmt(stmt, "wym_szer")),
						(float) stmt.column_double(vectorDatabase.findColumnIdxByNameInStmt(stmt, "wym_sred")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "projekt")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "czasowy")),
						null, null);

				objects.add(object);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return objects;
	}

	/**
	 * Collects every d_wezel entry within ±10 of the kilometrage with its decoded kind, uzgodniony
	 * flag and number; null when none match.
	 */
	public List<DWezel> getNodes(DOdcinek section)
	{
		List<DWezel> nodes = null;

		Stmt stmt = null;
		try
		{
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ").append("d_wezel").append('.').append("nr_wezla").append(',');
			sql.append("d_r_wezla_sl").append('.').append("r_wezla_op").append(',');
			sql.append("d_wezel").append('.').append("uzgodniony");
			sql.append(" FROM ").append("d_wezel");
			sql.append(" LEFT JOIN ").append("d_r_wezla_sl").append(" ON ");
			sql.append("d_wezel").append('.').append("r_wezla_k").append('=');
			sql.append("d_r_wezla_sl").append('.').append("r_wezla_k");

			sql.append(" WHERE ").append("d_wezel").append('.').append("id_odcinka").append(" = ").append('?');
			sql.append(" AND ").append('(');
			// Point test as in getWaterfalls: a node at km = 80 matches kilometrage from 70 up to
			// but not including 90.
			sql.append("d_wezel").append('.').append("km").append("-10 <= ").append('?');
			sql.append(" AND ").append("d_wezel").append('.').append("km").append("+10 > ").append('?');
			sql.append(')');

			stmt = vectorDatabase.prepare(sql.toString());
			stmt.bind(1, section.idOdcinka);
			stmt.bind(2, section.getKilometraz());
			stmt.bind(3, section.getKilometraz());

			while (stmt.step())
			{
				if (nodes == null)
					nodes = new ArrayList<DWezel>();

				// nr_wezla is selected first but passed last of the three read values, after
				// r_wezla_op and uzgodniony.
				DWezel node = new DWezel(
						null,
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "r_wezla_op")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "uzgodniony")),
						stmt.column_string(vectorDatabase.findColumnIdxByNameInStmt(stmt, "nr_wezla")),
						null, null);

				nodes.add(node);
			}
		}
		catch (jsqlite.Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (jsqlite.Exception e)
			{
				e.printStackTrace();
			}
		}

		return nodes;
	}
}
