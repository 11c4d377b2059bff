package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * A GeoPackage file the layers read from: a bare file name when it lies in the project's folder,
 * a full path otherwise.
 */
@DatabaseTable(tableName = "geo_package")
public class GeoPackage {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "db_name", canBeNull = false, unique = true)
    private String dbName;

    public int getId() {
        return id;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * Whether the file lies in the project's folder.
     */
    public boolean isGpkgLocal() {
        return !dbName.contains(File.separator);
    }

    public File getDbFile() {
        return isGpkgLocal() ? new File(AppProperties.getInstance().getCurrentProjectPath(), dbName) : new File(dbName);
    }
}
