package pl.com.norveno.android.amldata.silp;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportContext;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseWoodUpdateItem;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.amldata.dataimport.SilpImportXmlElement;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;

/**
 * Imports a SILP package (the zip the SILP service builds for an order) into the AML database in
 * one transaction. In update mode the rows of the ordered options and years go first
 * (SilpUpdateHelper). The package's database, attached as SILP_DB, then gives its tables as its
 * silp_table_import.xml says, and the forest map shapefiles of its shp folder go in with their
 * scripts (ShpFileImportTask).
 */
public class SilpPackageImporter {
    public static final String ORDER_FILE = "silp_package.xml";
    private static final String DATABASE_FILE = "silp.sqlite";
    private static final String TABLE_IMPORT_FILE = "silp_table_import.xml";
    private static final String SHAPEFILES_DIR = "shp";
    private static final String SILP_DB = "SILP_DB";

    public static boolean isSilpPackage(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry(ORDER_FILE) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public void importPackage(Context context, AMLDatabase db, MetaDatabaseHelper helper, File packageFile, boolean onlyUpdate,
                              AMLDatabaseImportContext importContext) throws IOException, XmlPullParserException, jsqlite.Exception {
        File dir = new File(context.getExternalCacheDir(), "silp_" + UUID.randomUUID());
        try {
            FileHelper.unzip(packageFile, dir);
            File silpDb = new File(dir, DATABASE_FILE);
            if (silpDb.isFile()) {
                VectorDatabaseHelper.execute(db, "ATTACH DATABASE ? AS " + SILP_DB, silpDb.getAbsolutePath());
            }
            try {
                db.beginTransaction();
                try {
                    if (onlyUpdate) {
                        removeOldData(db, new File(dir, ORDER_FILE));
                    }
                    File tableImport = new File(dir, TABLE_IMPORT_FILE);
                    if (tableImport.isFile()) {
                        copyTables(db, tableImport, onlyUpdate);
                    }
                    File shapefiles = new File(dir, SHAPEFILES_DIR);
                    if (shapefiles.isDirectory()) {
                        ShpFileImportTaskFactory.getInstance().createTask().importGeometry(db, shapefiles.getAbsolutePath(), importContext, helper);
                    }
                    db.commitTransaction();
                } catch (jsqlite.Exception | IOException | XmlPullParserException | RuntimeException e) {
                    db.rollbackTransaction();
                    throw e;
                }
            } finally {
                if (silpDb.isFile()) {
                    db.exec("DETACH DATABASE " + SILP_DB, null);
                }
            }
        } finally {
            FileHelper.deleteDirectoryWithContent(dir);
        }
    }

    /**
     * Deletes, for each ordered option, its rows of the ordered years (given negative in an
     * update's order).
     */
    private static void removeOldData(AMLDatabase db, File orderFile) throws IOException, XmlPullParserException, jsqlite.Exception {
        List<String> options = new ArrayList<>();
        int from = 0;
        int to = 0;
        XmlPullParser parser = Xml.newPullParser();
        try (InputStream in = new FileInputStream(orderFile)) {
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("from".equals(parser.getName())) {
                    from = Math.abs(Integer.parseInt(parser.nextText().trim()));
                } else if ("to".equals(parser.getName())) {
                    to = Math.abs(Integer.parseInt(parser.nextText().trim()));
                } else if ("option".equals(parser.getName())) {
                    options.add(parser.nextText().trim());
                }
            }
        }
        for (SilpImportOptions option : SilpImportOptions.values()) {
            if (options.contains(option.code)) {
                SilpUpdateHelper.removeOldData(db, new AMLDatabaseWoodUpdateItem(option, Math.min(from, to), Math.max(from, to)));
            }
        }
    }

    /**
     * Copies the package's tables as the import file says: copy_if_not_exists makes a table that
     * the AML database lacks, full_copy takes all the package's rows (after dropping the old ones,
     * unless updating), copy_non_existent the rows whose common field the table does not hold.
     */
    private static void copyTables(AMLDatabase db, File importFile, boolean onlyUpdate)
            throws IOException, XmlPullParserException, jsqlite.Exception {
        XmlPullParser parser = Xml.newPullParser();
        try (InputStream in = new FileInputStream(importFile)) {
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String table = parser.getAttributeValue(null, SilpImportXmlElement.table_name_attribute);
                if (SilpImportXmlElement.copy_if_not_exists_tag.equals(parser.getName())) {
                    db.exec("CREATE TABLE IF NOT EXISTS main." + table + " AS SELECT * FROM " + SILP_DB + "." + table + " WHERE 0", null);
                } else if (SilpImportXmlElement.full_copy_tag.equals(parser.getName())) {
                    if (!onlyUpdate) {
                        db.exec("DELETE FROM main." + table, null);
                    }
                    db.exec("INSERT INTO main." + table + " SELECT * FROM " + SILP_DB + "." + table, null);
                } else if (SilpImportXmlElement.copy_non_existent_tag.equals(parser.getName())) {
                    String field = parser.getAttributeValue(null, SilpImportXmlElement.common_field_attribute);
                    db.exec("INSERT INTO main." + table + " SELECT * FROM " + SILP_DB + "." + table + " WHERE " + field
                            + " NOT IN (SELECT " + field + " FROM main." + table + ")", null);
                }
            }
        }
    }
}
