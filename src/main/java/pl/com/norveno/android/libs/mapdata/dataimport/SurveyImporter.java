/*
 * Imports survey layers from Shapefiles into the main vector database, either as a new layer or by
 * synchronizing layers that already exist there. Each operation first builds a temporary SQLite
 * database in the app's external cache through SurveyDbCreator. It then attaches that database to
 * the main one and copies or syncs the data inside a single transaction. On success it commits,
 * detaches and deletes the temporary directory; on failure it rolls back and detaches. Every call
 * on one instance uses the same temporary file path. Synchronization also checks each Shapefile's
 * companion XML definition against the project CRS and charset before anything is built.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.InvalidShapeExceptionMultigeometry;
import jsqlite.TableResult;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.FastXmlMetaSurveyParser;
import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.LayerMetaSurveyData;
import pl.com.norveno.android.libs.mapdata.dataimport.surveyimport.SurveyDbCreator;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Klasa ta uzywana jest do importu nowych pomiarow jak i do synchronizacji juz istniejacych warstw z pomiarami.
 */
public class SurveyImporter {

	private static final String TAG = "SurveyImporter";
	
	/**
	 * Matched against the raw name in normalizeString, so any name beginning with a digit gets a
	 * "v" prefix.
	 */
	private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
	
	private static final String TEMP_DIR_NAME = "surveyimporter";
	private static final String TEMP_DB_NAME = "vectors_temp.sqlite";

	private static final String CSV_FILE_EXT = ".csv";
	private static final String SHP_FILE_EXT = ".shp";

	private VectorDatabase mainVectorDb;
	/**
	 * Full path of the temporary database file; cleanUp deletes its whole parent directory, not
	 * just the file.
	 */
	private File tempDbName;

	private final SurveyImporterFeedback feedback;
	
	/**
	 * @param db - glowna baza z wektorami - tam beda wrzucane pomiary
	 * @throws jsqlite.Exception
	 */
	public SurveyImporter(Context ctx, VectorDatabase db, SurveyImporterFeedback feedback) throws jsqlite.Exception {
		this.mainVectorDb = db;
		this.feedback = feedback;
		
		// Builds the path externalCache/surveyimporter/vectors_temp.sqlite in two steps.
		tempDbName = new File(ctx.getExternalCacheDir(), TEMP_DIR_NAME);
		tempDbName = new File(tempDbName, TEMP_DB_NAME);
	
		// Removes a temporary database left over from an earlier run before the directory is
		// created again.
		cleanUp();

		if(!tempDbName.getParentFile().exists()) {
			tempDbName.getParentFile().mkdirs();
		}
	}
	
	/**
	 * Usuwa katalog tymczasowy wraz z tymczasowa baza
	 */
	public void cleanUp() {
		if(tempDbName.getParentFile().exists()){
			FileHelper.deleteDirectoryWithContent(tempDbName.getParentFile());
		}
	}

	/**
	 * Synchronizuje warstwy z pomiarami z plikow Shapefile z glowna baza wektorow.
	 * 
	 * @param shpFileList - lista plikow Shapefile z warstwami pomiarow
	 * @param multimediaDirMainApp - katalog z multimediami aplikacji
	 * @param strictXmlDefinitionCheck - scisle sprawdzanie definicji xml
	 */
	public SurveySyncResult syncSurveyFeatures(Context ctx, MetaDatabaseHelper afterSync, List<String> layerReadOnlyStatus, File[] shpFileList, int srid, String newLayerNameSuffix, File multimediaDirMainApp, boolean strictXmlDefinitionCheck) throws EncodingException, InvalidShapeException {
		// No files counts as success, with a null list of imported layers and no message.
		if(shpFileList == null || shpFileList.length == 0) {
			return new SurveySyncResult(true, null);
		}

		//wyjdz jesli blad w obrebie struktury
		switch (validateXmlDef(shpFileList, strictXmlDefinitionCheck)) {
		case NO_XML_DEF:
			return new SurveySyncResult(false, null, ctx.getString(R.string.survey_import_no_xml));
		case MISMATCH_CRS:
			return new SurveySyncResult(false, null, ctx.getString(R.string.survey_import_invalid_crs));
		case MISMATCH_CHARSET:
			return new SurveySyncResult(false, null, ctx.getString(R.string.survey_import_invalid_charset));
		default:
			break;
		}
		
		// The same helper is passed to prepareDbForSurveySync and then used for the sync loop, so
		// any state it gathers during preparation is available when syncing.
		SurveySyncHelper surveySync = new SurveySyncHelper(layerReadOnlyStatus);

		SurveyDbCreator surveyDbCreator = new SurveyDbCreator(tempDbName);
		// Maps each layer name to its attribute list; null means no file's structure could be
		// prepared.
		final Map<String, List<LayerVectorAttribute>> synchronizedLayers = surveyDbCreator.prepareDbForSurveySync(afterSync, shpFileList, srid, newLayerNameSuffix, surveySync, feedback);
		if(synchronizedLayers==null){
			//komunikat o bledzie NIC nie zostalo zaimportowane
			StringBuilder namesBuilder = new StringBuilder();
			for(File file : shpFileList) {
				namesBuilder.append(normalizeString(FileHelper.getFileWithoutExtension(file).getName()));
				namesBuilder.append(", ");
			}
			// Drops the trailing ", ". The list is non-empty here because of the early return
			// above. For example, files a.shp and b.shp give "a, b", which has one comma, so the
			// plural quantity is 2.
			namesBuilder.setLength(namesBuilder.length()-2);
			String errorMsg = String.format(ctx.getResources().getQuantityString(R.plurals.survey_import_missmatch_structure, StringUtils.countOccurrences(namesBuilder.toString(), ",") + 1), namesBuilder.toString());
			cleanUp();
			return new SurveySyncResult(false, null, errorMsg);
		}

		final List<String> importedLayers = new ArrayList<String>();

		// wszystkie operacje na bazie glownej
		try {
			try {
				// The temporary database must be attached before the transaction starts, so the
				// sync can read its tables alongside the main ones.
				mainVectorDb.attach_other_db(tempDbName.getAbsolutePath());
				mainVectorDb.beginTransaction();
				
				for(String layerName : synchronizedLayers.keySet()) {
					// Source files for every layer are looked up in the directory of the first
					// Shapefile.
					boolean layerUpdated = surveySync.sync(ctx, mainVectorDb, layerName, synchronizedLayers.get(layerName), shpFileList[0].getParentFile());
					if(layerUpdated) {
						importedLayers.add(layerName);
					}
				}

				// The multimedia folder name comes from resources and is resolved inside that same
				// directory.
				surveySync.validateMultimedia(mainVectorDb, synchronizedLayers,
						new File(shpFileList[0].getParentFile(), ctx.getString(R.string.multimedia_dir)),
						multimediaDirMainApp);
				
			} catch(jsqlite.Exception | SQLException | ParseException e) {
				// Known database or parse errors undo the whole transaction and report failure
				// without a message.
				e.printStackTrace();
				try {
					mainVectorDb.rollbackTransaction();
					mainVectorDb.detach_other_db();
					return new SurveySyncResult(false, null);
				} catch (jsqlite.Exception e1) {
					e1.printStackTrace();
					return new SurveySyncResult(false, null);
				}
			}
		} catch(Throwable e) {
			// Any other throwable, including runtime errors, is rolled back, detached and cleaned
			// up, then rethrown. If the rollback itself fails, a failure result is returned
			// instead of rethrowing.
			try {
				//niezatwierdzona transakcja spowoduje blokowanie bazy
				mainVectorDb.rollbackTransaction();
				mainVectorDb.detach_other_db();
				cleanUp();
			} catch (jsqlite.Exception e1) {
				e1.printStackTrace();
				return new SurveySyncResult(false, null);
			}
			throw e;
		}

		try {
			// The commit happens only after every layer has synced, so an error in any layer
			// undoes all of them.
			mainVectorDb.commitTransaction();
			mainVectorDb.detach_other_db();
			cleanUp();
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
			return new SurveySyncResult(false, null);
		}

		//sklej komunikat
		String partiallyProcessedMsg = null;
		// When fewer layers were prepared than files were given, this builds a message naming the
		// files left out. A file counts as processed when its normalized base name equals a map
		// key, ignoring case.
		if(synchronizedLayers.keySet().size() != shpFileList.length) {
			StringBuilder namesBuilder = new StringBuilder();
			for(File file : shpFileList) {
				boolean wasProcessed = false;
				for (String name : synchronizedLayers.keySet()) {
					if (name.equalsIgnoreCase(normalizeString(FileHelper.getFileWithoutExtension(file).getName()))) {
						wasProcessed = true;
					}
				}

				if(!wasProcessed) {
					namesBuilder.append(normalizeString(FileHelper.getFileWithoutExtension(file).getName()));
					namesBuilder.append(", ");
				}
			}
			namesBuilder.setLength(namesBuilder.length()-2);
			partiallyProcessedMsg = String.format(ctx.getResources().getQuantityString(R.plurals.survey_import_missmatch_structure, StringUtils.countOccurrences(namesBuilder.toString(), ",") + 1), namesBuilder.toString());
		}

		return new SurveySyncResult(true, importedLayers, partiallyProcessedMsg);
	}

	/**
	 * Each Shapefile needs an XML file with the same base name. A missing or unparseable XML gives
	 * NO_XML_DEF. The CRS must equal the project EPSG, and the encoding must exactly match the
	 * measurement charset, case included.
	 */
	private XmlValidationResult validateXmlDef(File[] files, boolean strictXmlDefinitionCheck) {
		LayerMetaSurveyData metaData;

		for (File shpFile : files) {
			File xmlFile = new File(FileHelper.getFileWithoutExtension(shpFile).getAbsolutePath() + ".xml");
			if (!xmlFile.exists()) {
				return XmlValidationResult.NO_XML_DEF;
			}

			metaData = FastXmlMetaSurveyParser.parse(xmlFile, strictXmlDefinitionCheck);

			if (metaData == null) {
				return XmlValidationResult.NO_XML_DEF;
			}

			//sprawdz zgodnosc xml-a z wlasnosciami apki
			if(AppProperties.getInstance().getProjectEpsg() != metaData.crs) {
				return XmlValidationResult.MISMATCH_CRS;
			}
			if(!AppProperties.getInstance().getMeasurementCharset().equals(metaData.encoding)) {
				return XmlValidationResult.MISMATCH_CHARSET;
			}
		}

		return XmlValidationResult.OK;
	}

	/**
	 * Strips diacritics and normalizes whitespace and capitalization. Because table names cannot
	 * start with a digit, "v" is added in front when the original input begins with one.
	 */
	private static String normalizeString(String input) {
		String result = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(input));
		if (input.matches(STARTS_WITH_DIGIT_PATTERN)) {
			// tabele nie zaczynaja sie cyfra
			result = "v" + result;
		}
		return result;
	}

	/**
	 * Importuje nowa warstwe z pomiarami z pliku Shapefile do glownej bazy wektorow.
	 * 
	 * @return false jesli nie udalo sie przygotowac struktury lub operacja zostala wycofana
	 * @throws InvalidShapeException
	 */
	public boolean importNewSurveyLayer(File shpFile, String dbLayerName, int epsgSrid, int epsgReprojectTo, String encoding) throws EncodingException, InvalidShapeException {
		// Builds a temporary table named dbLayerName and returns its attribute list; null means
		// the structure could not be prepared.
		SurveyDbCreator surveyDbCreator = new SurveyDbCreator(tempDbName);
		List<LayerVectorAttribute> layerDefinition = surveyDbCreator.prepareDbForNewSurveys(shpFile, dbLayerName, epsgSrid,
				epsgReprojectTo, encoding);
		if(layerDefinition==null){
			//wyswietl komunikat o niemoznosci zaimportowania struktury
			cleanUp();
			return false;
		}

		// wszystkie operacje na bazie glownej
		try {
			try {
				// Runs on the temporary database before it is attached. Its exception is rethrown
				// after cleanup rather than being turned into a false result.
				checkMultiGeometry(dbLayerName);

				mainVectorDb.attach_other_db(tempDbName.getAbsolutePath());
				mainVectorDb.beginTransaction();

				// The target table must exist before the copy, which fills it using the
				// transformed select expressions from created[0] and the column names from
				// created[1].
				createGeometryTable(mainVectorDb, dbLayerName, epsgReprojectTo, layerDefinition);
				
				String[] created = prepareColumnsString(layerDefinition, epsgReprojectTo);
				mainVectorDb.copy_table_from_attached_db(dbLayerName, created[1], created[0]);
				
				// Fills the survey meta table from a CSV file that shares the Shapefile's base
				// name.
				createSurveyMetaTable(mainVectorDb, dbLayerName, shpFile);

			} catch(InvalidShapeExceptionMultigeometry e) {
				cleanUp();
				throw e;
			} catch(jsqlite.Exception e) {
				e.printStackTrace();
				try {
					mainVectorDb.rollbackTransaction();
					mainVectorDb.detach_other_db();
					return false;
				} catch (jsqlite.Exception e1) {
					e1.printStackTrace();
					return false;
				}
			}
		} catch(Throwable e) {
			try {
				//niezatwierdzona transakcja spowoduje blokowanie bazy
				mainVectorDb.rollbackTransaction();
				mainVectorDb.detach_other_db();
				cleanUp();
			} catch (jsqlite.Exception e1) {
				e1.printStackTrace();
			}
			throw e;
		}

		try {
			mainVectorDb.commitTransaction();
			mainVectorDb.detach_other_db();
			cleanUp();
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	private void createSurveyMetaTable(VectorDatabase vectordb, String dbLayerName, File shpFile) throws jsqlite.Exception {
		vectordb.createSurveyMetaTable(dbLayerName);
		// The whole name is lowercased before ".shp" is replaced, so "Roads.SHP" becomes
		// "roads.csv" in the same directory.
		File surveyMetaFile = new File(shpFile.getParentFile(),
				shpFile.getName().toLowerCase().replace(SHP_FILE_EXT, CSV_FILE_EXT));
		// A null read-only list is enough here, since only the meta import is used.
		SurveySyncHelper surveySync = new SurveySyncHelper(null);
		surveySync.importSurveyMeta(vectordb, dbLayerName, surveyMetaFile);
	}

	/**
	 * Rzuca wyjatek, jesli warstwa w bazie tymczasowej zawiera wielogeometrie.
	 * 
	 * @throws InvalidShapeExceptionMultigeometry
	 */
	private void checkMultiGeometry(String dbLayerName) throws InvalidShapeExceptionMultigeometry {
		// Collects a one-column result for the aggregate query below.
		TableResult tresult = new TableResult(1);
		VectorDatabase vectordb = new VectorDatabase();
		try {
			try {
				vectordb.open(tempDbName.getAbsolutePath(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
				// Returns the largest part count over all rows. For example, one MULTIPOLYGON with
				// 3 parts yields 3, which throws below.
				vectordb.exec("SELECT MAX(NumGeometries(Geometry)) FROM " + dbLayerName, tresult);
			} finally {
				vectordb.close();
			}
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
		// The single aggregate row holds the maximum count in its first column.
		String[] result = tresult.rows.firstElement();
		
		try {
			// An empty table yields SQL NULL, so valueOf fails with NumberFormatException, which
			// is only printed; such a layer passes the check.
			int maxGeomCount = Integer.valueOf(result[0]);
			if(maxGeomCount>1){
				throw new InvalidShapeExceptionMultigeometry();
			}
		} catch(NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return tablica: [0] - kolumny do odczytu (geometria przetransformowana), [1] - nazwy kolumn
	 */
	private String[] prepareColumnsString(List<LayerVectorAttribute> attrList, int epsgReprojectTo) {
		// Builds two comma-separated lists in the same attribute order. Point geometries are cast
		// to single XY, and other geometries to multi XY, before being transformed to the target
		// SRID. For example, [Geometry as POINT, name] with 4326 gives
		// "Transform(CastToXY(CastToSingle(Geometry)),4326),name" and "Geometry,name".
		StringBuilder geometrySb = new StringBuilder();
		StringBuilder notGeometrySb = new StringBuilder();
		
		for (int i = 0; i < attrList.size(); i++) {
			if(LayerVectorAttributeType.isGeometryAttribute(attrList.get(i).getTypeEnum())){
				geometrySb.append("Transform(");
				if(attrList.get(i).getTypeEnum().equals(LayerVectorAttributeType.POINT)) {
					geometrySb.append(String.format("CastToXY(CastToSingle(%1$s))", attrList.get(i).getColumnName()));
				} else {
					geometrySb.append(String.format("CastToMulti(CastToXY(%1$s))", attrList.get(i).getColumnName()));
				}
				geometrySb.append(',');
				geometrySb.append(epsgReprojectTo);
				geometrySb.append(')');
			} else {
				geometrySb.append(attrList.get(i).getColumnName());
			}
			
			notGeometrySb.append(attrList.get(i).getColumnName());
			
			if(i<attrList.size() - 1){
				geometrySb.append(',');
				notGeometrySb.append(',');
			}
		}
		return new String[] {
				geometrySb.toString(),
				notGeometrySb.toString()
		};
	}

	/**
	 * Passed to SurveyDbCreator during sync preparation to report progress text.
	 */
	public interface SurveyImporterFeedback {
		void onImportProgress(String message);
	}

	/**
	 * Outcome of validateXmlDef; each non-OK value maps to its own error string in
	 * syncSurveyFeatures.
	 */
	private enum XmlValidationResult {
		OK, NO_XML_DEF, MISMATCH_CRS, MISMATCH_CHARSET
	}

	/**
	 * Tworzy tabele warstwy z kolumna geometrii i indeksem przestrzennym.
	 * 
	 * @throws jsqlite.Exception
	 */
	public void createGeometryTable(VectorDatabase db, String dbLayerName, int epsgReprojectTo, List<LayerVectorAttribute> layerDefinition)
			throws jsqlite.Exception {
		
		// Creates the table with an autoincrement PK_UID and one quoted column per non-geometry
		// attribute, typed by getAttributeDbType. Only the first geometry attribute becomes a real
		// geometry column; any later ones are added as ordinary columns. The definition needs at
		// least one geometry attribute, since its column name is read below.
		StringBuilder createTableSql = new StringBuilder();
		// The table name is appended unquoted and unescaped, so it must already be a valid
		// identifier, which is what normalizeString produces.
		createTableSql.append("CREATE TABLE ").append(dbLayerName).append(" (");
		createTableSql.append("'PK_UID' INTEGER PRIMARY KEY AUTOINCREMENT");
		
		//znajdz i zapamietaj atrybut geometryczny
		LayerVectorAttribute geometryAttribute = null;
		for(LayerVectorAttribute attr : layerDefinition) {
			if(geometryAttribute == null && LayerVectorAttributeType.isGeometryAttribute(attr.getTypeEnum())) {
				geometryAttribute = attr;
			} else {
				createTableSql.append(',');
				createTableSql.append('\'').append(escapeSqlLiteral(attr.getColumnName())).append('\'');
				createTableSql.append(' ');
				createTableSql.append(LayerVectorAttributeValue.getAttributeDbType(attr.getTypeEnum()));	
			}
		}
		createTableSql.append("); ");

		// AddGeometryColumn is called with the target SRID, an XY dimension of 2 and a not-null
		// flag of 0.
		createTableSql.append("SELECT AddGeometryColumn('")
				.append(escapeSqlLiteral(dbLayerName)).append("', '")
				.append(escapeSqlLiteral(geometryAttribute.getColumnName())).append("', ")
				.append(epsgReprojectTo).append(", '")
				.append(LayerVectorAttributeValue.getAttributeDbType(geometryAttribute.getTypeEnum())).append("', 2, 0); ");

		createTableSql.append("SELECT CreateSpatialIndex('")
				.append(escapeSqlLiteral(dbLayerName)).append("', '")
				.append(escapeSqlLiteral(geometryAttribute.getColumnName())).append("');");

		// The CREATE TABLE and both SELECT statements run together in one exec call.
		db.exec(createTableSql.toString(), null);
	}

	/**
	 * Doubles single quotes so a value can sit inside a SQL string literal; for example, O'Neil
	 * becomes O''Neil. Null is returned unchanged.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
