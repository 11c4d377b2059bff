/*
 * Imports survey shapefiles into one temporary SpatiaLite database file, one table per layer, and
 * returns each table's attribute list. Both public paths open the database through open, load each
 * shapefile through loadLayer and close the database in a finally block. loadLayer imports the
 * shape, reads back its attributes, adds the general columns and then lets the XML definition
 * beside the shapefile override names, types and lengths. The sync path also filters layers
 * through the sync helper and holdsProjectAttributes. Encoding and shape errors reach the caller;
 * other database errors are printed and the result becomes null.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.FastXmlMetaSurveyParser;
import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.LayerMetaSurveyData;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Builds the temporary SpatiaLite database that survey shapefiles are read into before they go to
 * the project's vector database. Each layer gets the general survey columns it lacks (a new guid
 * and the date it was added), and its attributes take their names, types and lengths from the
 * layer's XML definition where it has one.
 */
public class SurveyDbCreator {
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

    private final File tempDbFile;

    public SurveyDbCreator(File tempDbFile) {
        this.tempDbFile = tempDbFile;
    }

    /**
     * @return the new layer's attributes, geometry included, or null when the shapefile has no
     * objects or the database cannot be built
     */
    public List<LayerVectorAttribute> prepareDbForNewSurveys(File shpFile, String dbLayerName, int epsgSrid,
                                                             int epsgReprojectTo, String encoding)
            throws EncodingException, InvalidShapeException {
        VectorDatabase db = new VectorDatabase();
        try {
            try {
                open(db);
                // The definition comes from the .xml file beside the shapefile, but the encoding
                // comes from the caller, not from the definition.
                return loadLayer(db, shpFile, dbLayerName, epsgSrid, encoding, readDefinition(shpFile));
            } finally {
                db.close();
            }
        } catch (EncodingException | InvalidShapeException e) {
            // These are caught first so that encoding and shape errors reach the caller instead of
            // becoming the null result below.
            throw e;
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the shapefiles of the survey layers that the sync takes and whose structure holds
     * every attribute of the project's layer of the same name.
     *
     * @return the attributes by layer, or null when no layer could be read
     */
    public Map<String, List<LayerVectorAttribute>> prepareDbForSurveySync(MetaDatabaseHelper helper, File[] shpFiles, int srid,
                                                                          String newLayerNameSuffix, SurveySyncHelper surveySync,
                                                                          SurveyImporter.SurveyImporterFeedback feedback)
            throws EncodingException, InvalidShapeException {
        Map<String, List<LayerVectorAttribute>> layers = new LinkedHashMap<>();
        VectorDatabase db = new VectorDatabase();
        try {
            try {
                open(db);
                for (File shpFile : shpFiles) {
                    // This normalized file name is used three ways: to ask the sync helper, to
                    // find the project's layer through data_table_name, and as the key of the
                    // result.
                    String layerName = normalize(FileHelper.getFileWithoutExtension(shpFile).getName());
                    if (!surveySync.isLayerSupported(layerName)) {
                        continue;
                    }
                    if (feedback != null) {
                        feedback.onImportProgress(layerName);
                    }
                    LayerMetaSurveyData definition = readDefinition(shpFile);
                    List<LayerVectorAttribute> attributes = loadLayer(db, shpFile, layerName, srid,
                            definition == null ? null : definition.encoding, definition);
                    // A layer whose import returns null, or that lacks a column of the project's
                    // layer, is left out without stopping the other files. A table that fails the
                    // column check stays in the temporary database.
                    if (attributes != null && holdsProjectAttributes(helper, layerName, attributes)) {
                        layers.put(layerName, attributes);
                    }
                }
            } finally {
                db.close();
            }
        } catch (EncodingException | InvalidShapeException e) {
            throw e;
        } catch (jsqlite.Exception | SQLException e) {
            e.printStackTrace();
            return null;
        }
        // An empty map is reported as null, the same as a database failure.
        return layers.isEmpty() ? null : layers;
    }

    private void open(VectorDatabase db) throws jsqlite.Exception {
        // This is checked before openOrCreate, which creates the file. Spatial metadata is
        // initialised only for a file created here, so a reused file is not initialised again.
        boolean isNew = !tempDbFile.exists();
        db.openOrCreate(tempDbFile.getAbsolutePath(), jsqlite.Constants.SQLITE_OPEN_READWRITE);
        if (isNew) {
            db.exec("SELECT InitSpatialMetadata(1)", null);
        }
    }

    private List<LayerVectorAttribute> loadLayer(VectorDatabase db, File shpFile, String table, int srid, String encoding,
                                                 LayerMetaSurveyData definition) throws jsqlite.Exception {
        if (!db.importShapefile(shpFile, table, srid, encoding, true, true)) {
            return null;
        }
        List<LayerVectorAttribute> attributes = new LayerAttributeExtractor().getVectorLayerAttributes(table, db, false);
        // General columns are added before the definition is applied, so the definition can rename
        // or retype them too. applyTo leaves only geometry attributes alone.
        addGeneralColumns(db, table, attributes);
        if (definition != null) {
            definition.applyTo(attributes);
        }
        return attributes;
    }

    /**
     * Adds the general columns the layer lacks; objects without a guid get a new one, and those
     * without the date they were added get the present time.
     */
    private static void addGeneralColumns(VectorDatabase db, String table, List<LayerVectorAttribute> attributes) throws jsqlite.Exception {
        // A general column counts as present when some name matches its default name, ignoring
        // case. Otherwise a TEXT column of that name is added both to the table and to the list,
        // with length 0.
        for (LayerVectorAttributeType type : LayerVectorAttributeType.generalTypes()) {
            boolean present = false;
            for (LayerVectorAttribute attribute : attributes) {
                present |= attribute.getColumnName().equalsIgnoreCase(type.defaultName);
            }
            if (!present) {
                db.exec("ALTER TABLE " + table + " ADD COLUMN " + type.defaultName + " TEXT", null);
                attributes.add(new LayerVectorAttribute(type.defaultName, type.defaultName, type, 0));
            }
        }
        // Each object with a null or empty guid gets 16 random bytes written as lower-case hex in
        // groups of 4, 2, 2, 2 and 6 bytes, that is 8-4-4-4-12 characters joined by hyphens.
        // Existing guids are kept.
        db.exec("UPDATE " + table + " SET guid = lower(hex(randomblob(4)) || '-' || hex(randomblob(2)) || '-' || "
                + "hex(randomblob(2)) || '-' || hex(randomblob(2)) || '-' || hex(randomblob(6))) WHERE guid IS NULL OR guid = ''", null);
        // SQLite's 'now' is UTC, so the date added is the current UTC time as year-month-day
        // hour:minute:second text, written only where it is empty.
        db.exec("UPDATE " + table + " SET add_date = strftime('%Y-%m-%d %H:%M:%S', 'now') WHERE add_date IS NULL OR add_date = ''", null);
    }

    private static boolean holdsProjectAttributes(MetaDatabaseHelper helper, String table, List<LayerVectorAttribute> attributes)
            throws SQLException {
        // Every project vector layer backed by this table is checked. A single project column
        // missing from the survey's columns (ignoring case) rejects the layer, and when no project
        // layer matches, the layer is accepted.
        for (LayerVector layer : helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", table)) {
            for (LayerVectorAttribute projectAttribute : layer.getAttributes()) {
                boolean found = false;
                for (LayerVectorAttribute attribute : attributes) {
                    found |= attribute.getColumnName().equalsIgnoreCase(projectAttribute.getColumnName());
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    private static LayerMetaSurveyData readDefinition(File shpFile) {
        // The definition file's path is the shapefile's path with .xml in place of its extension.
        // It is parsed leniently, so it gives null when missing or unreadable.
        return FastXmlMetaSurveyParser.parse(new File(FileHelper.getFileWithoutExtension(shpFile).getAbsolutePath() + ".xml"), false);
    }

    private static String normalize(String name) {
        String result = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(name));
        // The digit test is made on the original name, and such names get a leading "v": a file
        // named 12 roads gives "v" followed by its normalized text.
        return name.matches(STARTS_WITH_DIGIT_PATTERN) ? "v" + result : result;
    }
}
