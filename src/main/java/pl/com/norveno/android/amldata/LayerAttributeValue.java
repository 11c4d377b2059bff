/*
 * Pairs an attribute definition with its current text value, so a survey form can edit it and pass
 * it between components as a Parcelable. The public constructor copies the column name, display
 * name, type and length out of a LayerVectorAttribute. The private constructor is shared with
 * CREATOR, which must read the fields in the order writeToParcel wrote them. Only the text value
 * can change after construction.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * The value of one attribute (column) of a surveyed object, as text, with the attribute's name,
 * description, kind and length limit (0 for none).
 */
public class LayerAttributeValue implements Parcelable {
    private final String attrName;
    private final String attrDescription;
    private final LayerVectorAttributeType attrType;
    private final int length;
    private String attrTextValue;

    public LayerAttributeValue(LayerVectorAttribute attribute, String value) {
        // The column name becomes attrName, and the attribute's display name becomes
        // attrDescription.
        this(attribute.getColumnName(), attribute.getName(), attribute.getTypeEnum(), attribute.getLength(), value);
    }

    private LayerAttributeValue(String attrName, String attrDescription, LayerVectorAttributeType attrType, int length, String value) {
        this.attrName = attrName;
        this.attrDescription = attrDescription;
        this.attrType = attrType;
        this.length = length;
        this.attrTextValue = value;
    }

    public String getAttrName() {
        return attrName;
    }

    public String getAttrDescription() {
        return attrDescription;
    }

    public LayerVectorAttributeType getAttrType() {
        return attrType;
    }

    public int getLength() {
        return length;
    }

    public String getAttrTextValue() {
        return attrTextValue;
    }

    public void setAttrTextValue(String attrTextValue) {
        this.attrTextValue = attrTextValue;
    }

    /**
     * Whether the survey form shows it: the general columns are filled by the app.
     */
    public boolean isVisible() {
        // Shown only when both checks fail: an attribute of a geometry type, or one whose column
        // name getGeneralType recognises, is hidden.
        return !LayerVectorAttributeType.isGeometryAttribute(attrType) && LayerVectorAttributeType.getGeneralType(attrName) == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(attrName);
        dest.writeString(attrDescription);
        // The type travels as its enum name and comes back through valueOf, so a name the enum
        // lacks fails on reading.
        dest.writeString(attrType.name());
        dest.writeInt(length);
        dest.writeString(attrTextValue);
    }

    public static final Creator<LayerAttributeValue> CREATOR = new Creator<LayerAttributeValue>() {
        @Override
        public LayerAttributeValue createFromParcel(Parcel in) {
            // Reads in write order: name, description, type, length, value.
            return new LayerAttributeValue(in.readString(), in.readString(), LayerVectorAttributeType.valueOf(in.readString()), in.readInt(),
                    in.readString());
        }

        @Override
        public LayerAttributeValue[] newArray(int size) {
            return new LayerAttributeValue[size];
        }
    };
}
