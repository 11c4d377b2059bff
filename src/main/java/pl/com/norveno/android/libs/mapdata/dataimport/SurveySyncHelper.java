/*
 * Copies survey rows from an attached "other" schema into the "main" schema of a vector database,
 * then refreshes each touched survey's rows in the table's _meta companion from a CSV file.
 * Finally it crops string columns that are longer than their declared length. sync first finds the
 * columns both schemas share and loads each side's survey rows. It sorts the other-schema rows
 * into updates and new rows by comparing modification dates, then runs REPLACE and INSERT...SELECT
 * statements before syncSurveyMeta and the length check. validateMultimedia is a separate pass: it
 * copies media files into a destination folder and strips references to files that are not there.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.ObjectExtractedStringMerger;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.SurveyMeta;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.SurveyMetaCsvParser;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.SurveyMetaAttributes;

/**
 * Each public entry point opens and closes its own statements, so calls can be made in any order
 * on one instance. The only state shared between calls is the configured layer list and the two
 * date parsers.
 */
public class SurveySyncHelper {

	/**
	 * Tried first by parseDate: date and time separated by a space.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Fallback for values whose date and time are separated by a literal 'T'.
	 */
	private static final String ALTERNATE_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Built once in the constructor with the default locale and time zone, because no Locale is
	 * passed, and reused by every parseDate call.
	 */
	private SimpleDateFormat surveyDateFormat;
	private SimpleDateFormat alternateSurveyDateFormat;

	private List<String> layerNames;

	public SurveySyncHelper(List<String> layerNames) {
		this.layerNames = layerNames;
		surveyDateFormat = new SimpleDateFormat(DATE_PATTERN);
		alternateSurveyDateFormat = new SimpleDateFormat(ALTERNATE_DATE_PATTERN);
	}

	/**
	 * Returns true on the first case-insensitive match. An empty layer list always yields false.
	 */
	public boolean isLayerSupported(String baseTableName){
		for (String layerName : layerNames) {
			if(layerName.equalsIgnoreCase(baseTableName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects "main" and "other" schemas to be attached to db, each with tableName holding guid,
	 * add_date, mod_date, user_name, surveytype and hash columns. Returns true only when the crop
	 * statement was run. Exceptions propagate as they occur, so steps already executed are not
	 * undone here.
	 */
	public boolean sync(Context context,
						VectorDatabase db,
						String tableName,
						List<LayerVectorAttribute> otherSchemaAttributes,
						File syncDirectory
						) throws SQLException, jsqlite.Exception, ParseException {

		boolean updated = false;

		//loading attributes of the table in the main schema.
		List<LayerVectorAttribute> mainSchemaAttributes = new LayerAttributeExtractor().getVectorLayerAttributes(tableName, db, false);

		//finding common attributes.
		ArrayList<LayerVectorAttribute> commonAttributes = new ArrayList<LayerVectorAttribute>();
		// Keeps the other schema's attribute objects in main's column order, matching names
		// case-insensitively. A column present in only one schema is never copied.
		for(LayerVectorAttribute mainAttribute : mainSchemaAttributes){
			for(LayerVectorAttribute otherAttribute : otherSchemaAttributes){
				if(otherAttribute.getColumnName().equalsIgnoreCase(mainAttribute.getColumnName())){
					commonAttributes.add(otherAttribute);
					break;
				}
			}
		}

		// Main rows are keyed by lower-cased guid so that the lookups below ignore guid case. If
		// two main rows differ only in case, the later one wins.
		Map<String, SurveyMetaAttributes> mainSchemaSurveys = loadSurveyMetaAttributesMap(	db, tableName, "main");
		List<SurveyMetaAttributes> otherSchemaSurveys = loadSurveyMetaAttributes(db, tableName, "other");

		List<SurveyMetaAttributes> updatedSurveys = new ArrayList<SurveyMetaAttributes>();
		List<SurveyMetaAttributes> newSurveys = new ArrayList<SurveyMetaAttributes>();

		//sorting 'other' schema surveys into new ones and ones updating the main database.
		for(SurveyMetaAttributes otherSurvey : otherSchemaSurveys){
			boolean existsInMain = false;
			if(mainSchemaSurveys.containsKey(otherSurvey.uuid.toLowerCase())){
				existsInMain = true;
				SurveyMetaAttributes mainSurvey = mainSchemaSurveys.get(otherSurvey.uuid.toLowerCase());
				// If both mod_dates are null the row updates. If only other's is null, main is
				// kept. If only main's is null, the row updates. If both are set, the row updates
				// when other is newer or equal, so a tie favours the other schema.
				if(otherSurvey.modDate == null && mainSurvey.modDate == null){
					updatedSurveys.add(otherSurvey);
				} else if (otherSurvey.modDate == null && mainSurvey.modDate != null) {
					//the main schema survey is kept.
				} else if (otherSurvey.modDate != null && mainSurvey.modDate == null) {
					updatedSurveys.add(otherSurvey);
				} else if(otherSurvey.modDate.after(mainSurvey.modDate) || otherSurvey.modDate.equals(mainSurvey.modDate)){
					//the 'other' schema survey is not older than the one in main schema.
					//it should be used for update.
					updatedSurveys.add(otherSurvey);
				}
			}
			// A guid missing from main counts as new whatever its dates are.
			if(!existsInMain){
				newSurveys.add(otherSurvey);
			}
		}

		// REPLACE removes an existing main row only when a copied row hits a unique constraint on
		// main's table; without one, the row is added alongside the old one.
		updateSurveys(db, tableName, updatedSurveys, commonAttributes);

		//copying nonexistent rows.
		copyNewSurveys(db, tableName, newSurveys, commonAttributes);

		// Older other-schema surveys that were skipped are left out, so their main _meta rows stay
		// untouched.
		List<SurveyMetaAttributes> modifiedSurveys = new ArrayList<SurveyMetaAttributes>();
		modifiedSurveys.addAll(updatedSurveys);
		modifiedSurveys.addAll(newSurveys);

		syncSurveyMeta(db, tableName, modifiedSurveys, syncDirectory);

		RawResourcesTextReader textReader = new RawResourcesTextReader(context.getResources(), "UTF-8");

		// The crop runs only if the check query finds at least one row over its limit.
		if(areFieldsExceeded(textReader, tableName, commonAttributes, db)){
			String updateAttributesString = prepareAttributesUpdate(commonAttributes);

			if(!StringUtils.isNullOrEmpty(updateAttributesString)){
				updated = true;

				StringBuilder sql = new StringBuilder(textReader.readText(R.raw.aml_import_shp_universal_measurement_crop_fields));
				// Both placeholders are replaced as plain text; the table name goes into the SQL
				// unquoted.
				sql = new StringBuilder(sql.toString().replace("${attribute_limit}", updateAttributesString).replace("${table}", tableName));

				Stmt stmt = null;
				try {
					stmt = db.prepare(sql.toString());
					// A single step executes the crop statement; no result rows are read.
					stmt.step();
				} finally {
					if(stmt != null){
						stmt.close();
					}
				}
			}
		}

		return updated;
	}

	/**
	 * Reads tableName.csv from syncDirectory. A missing or invalid file leaves every _meta row as
	 * it was. Old meta is deleted before inserting, so each modified guid's entries are replaced
	 * rather than appended.
	 */
	public void syncSurveyMeta(VectorDatabase db, String tableName, List<SurveyMetaAttributes> modifiedSurveys, File syncDirectory) throws jsqlite.Exception {
		File metaSource = new File(syncDirectory, tableName + ".csv");

		SurveyMetaCsvParser parser = new SurveyMetaCsvParser();

		if( metaSource.exists() && parser.isMetaFileValid(metaSource)){
			Map<String, List<SurveyMeta>> surveyMetaByGuid = parser.getData(metaSource);

			deleteOldSurveyMeta(db, tableName, modifiedSurveys);

			insertNewSurveyMeta(db, tableName, modifiedSurveys, surveyMetaByGuid);
		}
	}

	/**
	 * Gives every row of tableName (no schema prefix) its meta from metaSource. Nothing is deleted
	 * first, so the CSV rows are added to whatever _meta already holds.
	 */
	public void importSurveyMeta(VectorDatabase db, String tableName, File metaSource) throws jsqlite.Exception {
		SurveyMetaCsvParser parser = new SurveyMetaCsvParser();

		if (metaSource.exists() && parser.isMetaFileValid(metaSource)) {
			Map<String, List<SurveyMeta>> surveyMetaByGuid = parser
					.getData(metaSource);

			List<SurveyMetaAttributes> surveys = new ArrayList<SurveyMetaAttributes>();
			Stmt selectStmt = null;
			try {
				selectStmt = db.prepare("SELECT guid FROM " + tableName);

				while (selectStmt.step()) {
					// insertNewSurveyMeta reads only the guid, so the other fields stay null.
					surveys.add(new SurveyMetaAttributes(selectStmt.column_string(0), null, null, null, null, null));
				}
			} finally {
				if (selectStmt != null) {
					selectStmt.close();
				}
			}

			insertNewSurveyMeta(db, tableName, surveys, surveyMetaByGuid);
		}
	}

	/**
	 * The guid lookup in the CSV map is exact and case-sensitive, unlike the schema matching in
	 * sync. Surveys without CSV entries are skipped. One statement is prepared per guid and reused
	 * for all of that guid's entries.
	 */
	private void insertNewSurveyMeta(VectorDatabase db, String tableName, List<SurveyMetaAttributes> modifiedSurveys,
			Map<String, List<SurveyMeta>> surveyMetaByGuid) throws jsqlite.Exception {
		for(SurveyMetaAttributes survey : modifiedSurveys){
			if(surveyMetaByGuid.containsKey(survey.uuid)){
				Stmt surveyMeta = null;
				try {

					List<SurveyMeta> surveyMetaList = surveyMetaByGuid.get(survey.uuid);

					// one statement for all the guid's entries, reset after each
					surveyMeta = db.prepare("INSERT INTO " + tableName +
							"_meta(" +
							"guid," +
							"vector_idx," +
							"survey_method," +
							"height_amsl," +
							"height_geoid," +
							"x_project," +
							"y_project," +
							"longitude," +
							"latitude," +
							"pdop," +
							"hrms," +
							"vrms," +
							"fixed_sats," +
							"gps_status" +
							") " +
							" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					for(SurveyMeta meta : surveyMetaList){


						surveyMeta.bind(1, meta.guid);
						surveyMeta.bind(2, meta.vectorIdx);
						surveyMeta.bind(3, meta.surveyMethod);

						// For nullable fields, the bind overload that takes no value is used when
						// the value is null.
						if(meta.heightAmsl == null){
							surveyMeta.bind(4);
						} else {
							surveyMeta.bind(4, meta.heightAmsl);
						}

						if(meta.heightGeoid == null){
							surveyMeta.bind(5);
						} else {
							surveyMeta.bind(5, meta.heightGeoid);
						}

						surveyMeta.bind(6, meta.xProject);
						surveyMeta.bind(7, meta.yProject);
						surveyMeta.bind(8, meta.longitude);
						surveyMeta.bind(9, meta.latitude);


						if(meta.pdop == null){
							surveyMeta.bind(10);
						} else {
							surveyMeta.bind(10, meta.pdop);
						}

						if(meta.hrms == null){
							surveyMeta.bind(11);
						} else {
							surveyMeta.bind(11, meta.hrms);
						}

						if(meta.vrms == null){
							surveyMeta.bind(12);
						} else {
							surveyMeta.bind(12, meta.vrms);
						}

						if(meta.fixedSats == null){
							surveyMeta.bind(13);
						} else {
							surveyMeta.bind(13, meta.fixedSats);
						}

						if(meta.gpsStatus == null){
							surveyMeta.bind(14);
						} else {
							surveyMeta.bind(14, meta.gpsStatus);
						}

						surveyMeta.step();
						// reset lets the same prepared statement step again; the next entry's
						// binds overwrite every position.
						surveyMeta.reset();
					}

				} finally {
					if(surveyMeta != null){
						surveyMeta.close();
					}
				}
			}
		}
	}

	private void deleteOldSurveyMeta(VectorDatabase db, String tableName, List<SurveyMetaAttributes> modifiedSurveys)
			throws jsqlite.Exception {
		// The early return also keeps an empty builder away from setLength(-1), which would throw,
		// and keeps an empty IN () out of the SQL.
		if(modifiedSurveys.isEmpty()){
			return;
		}

		StringBuilder binds = new StringBuilder();

		// One placeholder per survey; the trailing comma is cut by setLength, so three surveys
		// give "?,?,?".
		for(@SuppressWarnings("unused") SurveyMetaAttributes survey : modifiedSurveys){
			binds.append("?,");
		}
		binds.setLength(binds.length()-1);

		Stmt deleteStmt = null;
		try {
			deleteStmt = db.prepare("DELETE FROM "+ tableName +"_meta WHERE guid in (" + binds.toString() + ")");
			for(int i = 0; i < modifiedSurveys.size(); i++){
				deleteStmt.bind(i+1, modifiedSurveys.get(i).uuid);
			}

			deleteStmt.step();
		} finally {
			if (deleteStmt != null){
				deleteStmt.close();
			}
		}
	}

	/**
	 * Builds a single INSERT...SELECT with the guids inlined as literals. The same column list is
	 * used on both sides, so values line up by position.
	 */
	private void copyNewSurveys(VectorDatabase db, String tableName,
			List<SurveyMetaAttributes> newSurveys,
			ArrayList<LayerVectorAttribute> commonAttributes) throws jsqlite.Exception {

		if(newSurveys == null || newSurveys.isEmpty()) {
			return;
		}

		Stmt stmt = null;
		String insertSQL = null;

		try {

			String columnNames = new ObjectExtractedStringMerger<LayerVectorAttribute>().
					mergeItemsWithChar(commonAttributes, ',', new ObjectExtractedStringMerger.ValueExtractor<LayerVectorAttribute>() {
						@Override
						public String extractValue(LayerVectorAttribute value) {
							return value.getColumnName();
						}
					});

			String guIDString = new ObjectExtractedStringMerger<SurveyMetaAttributes>().
					mergeItemsWithChar(newSurveys, ',', new ObjectExtractedStringMerger.ValueExtractor<SurveyMetaAttributes>() {
						@Override
						public String extractValue(SurveyMetaAttributes value) {
							// Single quotes are doubled for SQL literals, so the guid a'b becomes
							// 'a''b'.
							return "'" + value.uuid.replace("'", "''") + "'";
						}
					});

			// The guids were read from other.tableName itself, so exact comparison finds their
			// rows.
			insertSQL =	"INSERT INTO main." + tableName + "(" + columnNames + ") " +
					"SELECT " + columnNames + " " +
					"FROM other." + tableName + " " +
					"WHERE guid in (" + guIDString + ");";

			stmt = db.prepare(insertSQL);

			stmt.step();
		} finally {
			if(stmt != null){
				stmt.close();
			}
		}
	}

	/**
	 * One REPLACE statement is prepared once and then bound, stepped and reset for each guid in
	 * turn.
	 */
	private void updateSurveys(VectorDatabase db, String tableName,
			List<SurveyMetaAttributes> updatedSurveys,
			ArrayList<LayerVectorAttribute> commonAttributes) throws jsqlite.Exception {

		if(updatedSurveys == null || updatedSurveys.isEmpty()){
			return;
		}

		Stmt updateStmt = null;
		String updateSQL = null;

		try {

			String columnName = new ObjectExtractedStringMerger<LayerVectorAttribute>().
					mergeItemsWithChar(commonAttributes, ',', new ObjectExtractedStringMerger.ValueExtractor<LayerVectorAttribute>() {
						@Override
						public String extractValue(LayerVectorAttribute value) {
							return value.getColumnName();
						}
					});

			updateSQL = "REPLACE INTO main." + tableName + " (" + columnName + ") " +
					"SELECT " + columnName + " " +
					"FROM other." + tableName + " " +
					"WHERE guid =?;";

			updateStmt = db.prepare(updateSQL);

			for(SurveyMetaAttributes updatedSurvey : updatedSurveys){
				updateStmt.bind(1, updatedSurvey.uuid);
				updateStmt.step();
				updateStmt.reset();
			}
		} finally {
			if(updateStmt != null){
				updateStmt.close();
			}
		}
	}

	/**
	 * Returns the rows in query order with duplicates kept. add_date is always parsed, while a
	 * null or empty mod_date becomes null, which sync treats as having no date.
	 */
	private List<SurveyMetaAttributes> loadSurveyMetaAttributes(
			VectorDatabase db,
			String tableName,
			String schema) throws jsqlite.Exception, ParseException {

		List<SurveyMetaAttributes> result = new ArrayList<SurveyMetaAttributes>();

		Stmt selectStmt = null;

		try {
			selectStmt = db.prepare("SELECT guid, add_date, mod_date, user_name, surveytype, hash FROM " + schema + "."+ tableName + ";");

			while(selectStmt.step()){
				SurveyMetaAttributes value = new SurveyMetaAttributes(
						selectStmt.column_string(0),
						parseDate(selectStmt.column_string(1)),
						StringUtils.isNullOrEmpty(selectStmt.column_string(2))
							? null
							: parseDate(selectStmt.column_string(2)),
						selectStmt.column_string(3),
						selectStmt.column_string(4),
						selectStmt.column_string(5)
						);
				result.add(value);
			}
		} finally {
			if(selectStmt != null){
				selectStmt.close();
			}
		}

		return result;
	}

	/**
	 * Same query and parsing as loadSurveyMetaAttributes, but indexed by lower-cased guid while
	 * the stored uuid keeps its original case.
	 */
	private Map<String, SurveyMetaAttributes> loadSurveyMetaAttributesMap(
			VectorDatabase db,
			String tableName,
			String schema) throws jsqlite.Exception, ParseException {

		Map<String, SurveyMetaAttributes> result = new HashMap<String, SurveyMetaAttributes>();

		Stmt selectStmt = null;

		try {
			selectStmt = db.prepare("SELECT guid, add_date, mod_date, user_name, surveytype, hash FROM " + schema + "."+ tableName + ";");

			while(selectStmt.step()){

				String guidRaw = selectStmt.column_string(0);
				String guidKey = guidRaw.toLowerCase();

				SurveyMetaAttributes value = new SurveyMetaAttributes(
						guidRaw,
						parseDate(selectStmt.column_string(1)),
						StringUtils.isNullOrEmpty(selectStmt.column_string(2))
							? null
							: parseDate(selectStmt.column_string(2)),
						selectStmt.column_string(3),
						selectStmt.column_string(4),
						selectStmt.column_string(5)
						);
				result.put(guidKey, value);
			}
		} finally {
			if(selectStmt != null){
				selectStmt.close();
			}
		}

		return result;
	}

	/**
	 * Tries the space-separated pattern and, on failure, the 'T' pattern. If both fail, the second
	 * ParseException reaches the caller.
	 */
	private Date parseDate(String dateString) throws ParseException{
		try{
			return surveyDateFormat.parse(dateString);
		} catch(ParseException e) {
			//if standard format failed --> retry with alternate.
			Log.w(SurveySyncHelper.class.getSimpleName(), "Unable to parse date, trying alternate format...");
			return alternateSurveyDateFormat.parse(dateString);
		}
	}


	/**
	 * Errors are printed, not thrown, so callers get no failure signal.
	 */
	public void validateMultimedia(VectorDatabase db,
			Map<String, List<LayerVectorAttribute>> layerAttributesMap,
			File mediaSource,
			File photoDestination
			) {

		//copying files. A copy that failed leaves the references as they are.
		if (!copyMedia(mediaSource, photoDestination) && mediaSource.exists()) {
			// Stops only when the source exists but a copy failed. A missing source still goes on
			// to prune references against what the destination already holds.
			return;
		}

		//removing not found media
		try {
			// One SQLException stops the layers that remain, while layers already processed keep
			// their updates.
			for (String layerName : layerAttributesMap.keySet()) {
				fixMultimedia(db, layerAttributesMap.get(layerName), layerName, photoDestination);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each multimedia column is scanned row by row and the needed UPDATEs are queued. They run
	 * only after every SELECT statement is closed, so the table is never written while a read is
	 * open.
	 */
	private void fixMultimedia(VectorDatabase db, List<LayerVectorAttribute> attributeList, final String layerName, File photoDestination) throws SQLException {

		if(!photoDestination.exists()){
			return;
		}

		final ArrayList<String> multimediaAttributes = new ArrayList<String>();
		for(LayerVectorAttribute attribute : attributeList){
			if(LayerVectorAttributeType.isMultimediaAttribute(attribute.getTypeEnum()))
				multimediaAttributes.add(attribute.getColumnName());
		}

		ArrayList<String> sql = new ArrayList<String>();
		ArrayList<String[]> sqlValues = new ArrayList<String[]>();

		for (int i = 0; i < multimediaAttributes.size(); i++) {
			Stmt stmt = null;
			String query = String.format(Locale.ENGLISH, "SELECT %1$s, %2$s FROM %3$s",
					LayerVectorAttributeType.UUID.defaultName,
					multimediaAttributes.get(i),
					layerName
				);

			try{
				stmt = db.prepare(query);

				while (stmt.step()) {
					// -1 marks a NULL value, so any rebuilt string differs from it. A NULL
					// therefore always gets an UPDATE setting it to an empty string: counts 0 and
					// 0 match, but length 0 differs from -1.
					int oryginalLen = -1;
					ArrayList<String> photoNames;
					if (stmt.column_string(1) == null) {
						photoNames = new ArrayList<String>();
					} else {
						oryginalLen = stmt.column_string(1).trim().length();
						photoNames = StringUtils.splitStringByChar(stmt.column_string(1), ';');
					}

					ArrayList<String> existsPhotos = new ArrayList<String>();
					int oryginalAttributes = photoNames.size();

					// Removing duplicates through a HashSet may reorder the names, so
					// "a.jpg;a.jpg;b.jpg" may come back as "b.jpg;a.jpg".
					HashSet<String> noDuplicates = new HashSet<String>(photoNames);
					if (noDuplicates.size() != oryginalAttributes) {
						photoNames.clear();
						photoNames.addAll(noDuplicates);
					}

					for (String photoName : photoNames) {
						// Blank entries are counted in oryginalAttributes but never kept, so their
						// presence triggers an UPDATE that drops them.
						if (StringUtils.isNullOrEmpty(photoName.trim()))
							continue;
						File photo = new File(photoDestination, photoName);
						if (photo.exists()) {
							existsPhotos.add(photoName);
						}
					}

					String trimAttributes = StringUtils.mergeItemsWithChar(existsPhotos, ';').trim();

					// For "a.jpg;b.jpg" with only a.jpg on disk, 2 differs from 1, so the value
					// becomes "a.jpg". The length test also catches changes that keep the count
					// but alter the stored text.
					if (oryginalAttributes != existsPhotos.size() || trimAttributes.length() != oryginalLen) {

						query = String.format(Locale.ENGLISH, "UPDATE %1$s SET %2$s=? WHERE %3$s=?;",
								layerName,
								multimediaAttributes.get(i),
								LayerVectorAttributeType.UUID.defaultName
							);
						sql.add(query);
						// Stored in the order they are bound later: the new value, then the row's
						// guid.
						sqlValues.add(new String[] { trimAttributes, stmt.column_string(0) });
					}
				}
			} catch (jsqlite.Exception e) {
				e.printStackTrace();
			} finally {
				if(stmt != null){
					try {
						stmt.close();
					} catch (jsqlite.Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Each queued UPDATE gets its own statement; a failure is printed and the rest still run.
		for (int q = 0; q < sql.size(); q++) {
			Stmt stmt = null;
			try{
				stmt = db.prepare(sql.get(q));
				String[] values = sqlValues.get(q);
				stmt.bind(1, values[0]);
				stmt.bind(2, values[1]);
				stmt.step();
			} catch (jsqlite.Exception e) {
				e.printStackTrace();
			} finally {
				if(stmt != null){
					try {
						stmt.close();
					} catch (jsqlite.Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds a SET list for string columns that are not general attributes. In SQLite, substr with
	 * start 0 returns one fewer character than asked for, so a declared length of 10 gives
	 * substr(col, 0, 11), which keeps 10 characters.
	 */
	private String prepareAttributesUpdate(ArrayList<LayerVectorAttribute> commonAttributes) {
		StringBuilder result = new StringBuilder();
		for(LayerVectorAttribute commonAttribute : commonAttributes){
			if(LayerVectorAttributeType.STRING.equals(commonAttribute.getTypeEnum())
					&& !LayerVectorAttributeType.isGeneralAttribute(commonAttribute)){
				if(result.length() > 0){
					result.append(", ");
				}
				result.append(String.format(Locale.ENGLISH, "%1$s = substr(%1$s, 0, %2$d)", commonAttribute.getColumnName(), commonAttribute.getLength() + 1));
			}
		}
		// Any non-empty result is longer than one character, so this only turns "no columns" into
		// "".
		return (result.length() > 1) ? result.toString() : "";
	}

	/**
	 * className is used as the table name. With no eligible string columns, no query runs and the
	 * result is false.
	 */
	private boolean areFieldsExceeded(RawResourcesTextReader textReader, String className, ArrayList<LayerVectorAttribute> commonAttributes, VectorDatabase db) throws jsqlite.Exception {
		String attributesString = prepareAttributesLimitString(commonAttributes);

		if(!StringUtils.isNullOrEmpty(attributesString)){
			String sql = textReader.readText(R.raw.aml_import_shp_universal_measurement_exceeded_fields)
					.replace("${attribute_limit}", attributesString)
					.replace("${table}", className);

			Stmt stmt = null;
			try {
				stmt = db.prepare(sql);
				return stmt.step();
			} finally {
				if(stmt != null){
					stmt.close();
				}
			}
		}
		return false;
	}

	private String prepareAttributesLimitString(
			ArrayList<LayerVectorAttribute> commonAttributes) {
		StringBuilder result = new StringBuilder();
		for(LayerVectorAttribute commonAttribute : commonAttributes){
			if(LayerVectorAttributeType.STRING.equals(commonAttribute.getTypeEnum())
					&& !LayerVectorAttributeType.isGeneralAttribute(commonAttribute)){
				if(result.length() > 0){
					result.append(" OR ");
				}
				// Joins one test per column, for example "LENGTH(a)>10 OR LENGTH(b)>50", so one
				// over-long column is enough for a row to match.
				result.append(String.format(Locale.ENGLISH, "LENGTH(%1$s)>%2$d", commonAttribute.getColumnName(), commonAttribute.getLength()));
			}
		}
		return (result.length() > 1) ? result.toString() : "";
	}

	/**
	 * Returns false when the source is missing or a copy throws. Files copied before the failure
	 * stay in place, and files already in the destination are never overwritten.
	 */
	private boolean copyMedia(File source, File destination){
		if(!source.exists()){
			return false;
		}
		if(!destination.exists()){
			destination.mkdirs();
		}

		File[] files = source.listFiles();
		for(File file : files){
			try {
				File destFile = new File(destination, file.getName());
				if(!destFile.exists())
					FileHelper.copy(file, destFile);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * The point template is chosen only when geometryColumn equals POINT's string form; any other
	 * value gets the multigeometry template.
	 */
	private String getGeometryString(RawResourcesTextReader textReader, String geometryColumn) {
		if(LayerVectorAttributeType.POINT.toString().equals(geometryColumn)){
			return textReader.readText(R.raw.aml_import_shp_universal_measurement_pointgeometry);
		} else {
			return textReader.readText(R.raw.aml_import_shp_universal_measurement_multigeometry);
		}
	}

}
