/*
 * Carries one identification hit between Android components as a Parcelable. The constructor fixes
 * the geometry, key, table, description, srid, guid, type and survey flags. The expanded
 * description, the opened-on-start flag and the attribute rows can still change afterwards.
 * writeToParcel and createFromParcel must keep the same field order, because a Parcel is read back
 * by position: WKT, id, table, description, expanded description, srid, guid, type name, three int
 * flags, then the attribute count and arrays.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * An object that an identification found: its geometry (it travels as WKT), its key and layer, the
 * names the result shows, and its attributes (name, value, name shown, type).
 */
public class IdentifiedGeometryObject implements Parcelable {
    private final Geometry geometry;
    private final long id;
    private final String tableName;
    private final String layerDescription;
    private String layerDescriptionExpanded;
    private final int srid;
    private final String guid;
    private final LayerVectorAttributeType geometryType;
    private final boolean survey;
    private final boolean surveyReadOnly;
    private boolean openedOnStart;
    /**
     * Each entry is a four-element array, filled by addAttribute or by createFromParcel.
     */
    private final List<String[]> attributes = new ArrayList<>();

    public IdentifiedGeometryObject(Geometry geometry, long id, String tableName, String layerDescription, int srid, String guid,
                                    LayerVectorAttributeType geometryType, boolean survey, boolean surveyReadOnly) {
        this.geometry = geometry;
        this.id = id;
        this.tableName = tableName;
        this.layerDescription = layerDescription;
        this.srid = srid;
        this.guid = guid;
        this.geometryType = geometryType;
        this.survey = survey;
        this.surveyReadOnly = surveyReadOnly;
    }

    public void addAttribute(String name, String value, String description, LayerVectorAttributeType type) {
        // The type is kept as its enum name so the array stays all strings and fits
        // writeStringArray; a null type stays null.
        attributes.add(new String[]{name, value, description, type == null ? null : type.name()});
    }

    public void setOpenedOnStart(boolean openedOnStart) {
        this.openedOnStart = openedOnStart;
    }

    public boolean isOpenedOnStart() {
        return openedOnStart;
    }

    public void setLayerDescriptionExpanded(String layerDescriptionExpanded) {
        this.layerDescriptionExpanded = layerDescriptionExpanded;
    }

    /**
     * The heading of the result: the expanded description if one was set, else the layer's.
     */
    public String getHeading() {
        return layerDescriptionExpanded != null ? layerDescriptionExpanded : layerDescription;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * The attributes as name, value, name shown and type.
     */
    public List<String[]> getAttributes() {
        // Returns the live list, so a caller's changes show in this object and in what it later
        // writes to a Parcel.
        return attributes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The geometry travels as WKT text and is rebuilt with WKTReader on reading; a null
        // geometry writes a null string.
        dest.writeString(geometry == null ? null : geometry.toText());
        dest.writeLong(id);
        dest.writeString(tableName);
        dest.writeString(layerDescription);
        dest.writeString(layerDescriptionExpanded);
        dest.writeInt(srid);
        dest.writeString(guid);
        dest.writeString(geometryType == null ? null : geometryType.name());
        dest.writeInt(survey ? 1 : 0);
        dest.writeInt(surveyReadOnly ? 1 : 0);
        dest.writeInt(openedOnStart ? 1 : 0);
        // The count goes first so the reader knows how many string arrays follow; zero writes
        // none.
        dest.writeInt(attributes.size());
        for (String[] attribute : attributes) {
            dest.writeStringArray(attribute);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IdentifiedGeometryObject> CREATOR = new Creator<IdentifiedGeometryObject>() {
        @Override
        public IdentifiedGeometryObject createFromParcel(Parcel in) {
            String wkt = in.readString();
            Geometry geometry = null;
            try {
                geometry = wkt == null ? null : new WKTReader().read(wkt);
            } catch (ParseException e) {
                // WKT that does not parse cannot rebuild the object, so the failure surfaces as an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
            long id = in.readLong();
            String tableName = in.readString();
            String layerDescription = in.readString();
            String expanded = in.readString();
            int srid = in.readInt();
            String guid = in.readString();
            String type = in.readString();
            // Java evaluates the arguments left to right, so the two readInt calls take survey and
            // then surveyReadOnly in the order they were written; valueOf restores the type from
            // its name.
            IdentifiedGeometryObject object = new IdentifiedGeometryObject(geometry, id, tableName, layerDescription, srid, guid,
                    type == null ? null : LayerVectorAttributeType.valueOf(type), in.readInt() == 1, in.readInt() == 1);
            // Set on the fields directly because the constructor does not take these two values.
            object.layerDescriptionExpanded = expanded;
            object.openedOnStart = in.readInt() == 1;
            // Counts down from the written size, reading one string array per attribute.
            for (int i = in.readInt(); i > 0; i--) {
                object.attributes.add(in.createStringArray());
            }
            return object;
        }

        @Override
        public IdentifiedGeometryObject[] newArray(int size) {
            return new IdentifiedGeometryObject[size];
        }
    };
}
