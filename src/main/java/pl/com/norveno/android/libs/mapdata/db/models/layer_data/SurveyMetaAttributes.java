/*
 * Holds one surveyed object's general column values as final fields set by the constructor: guid,
 * add date, modification date, user name, survey type and hash. They follow the order of the
 * general LayerVectorAttributeType constants.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.Date;

/**
 * The general columns of one surveyed object.
 */
public class SurveyMetaAttributes {
    public final String uuid;
    public final Date addDate;
    public final Date modDate;
    public final String userName;
    public final String surveyType;
    public final String hash;

    public SurveyMetaAttributes(String uuid, Date addDate, Date modDate, String userName, String surveyType, String hash) {
        this.uuid = uuid;
        this.addDate = addDate;
        this.modDate = modDate;
        this.userName = userName;
        this.surveyType = surveyType;
        this.hash = hash;
    }
}
