/*
 * Carries one measured point: a JTS Coordinate with the SRID it is stored in, the project SRID,
 * optional GNSS quality values and the list of survey methods. Getters reproject on demand:
 * project coordinates go from coordinateSrid into projectSrid, and latitude and longitude go into
 * WGS84, each rounded. The Parcelable pair writes and reads fields in one fixed order with a flag
 * byte before each nullable number, so the two methods must change together. Only x and y pass
 * through the Parcel.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.GpsStatus;

/**
 * Klasa opakowująca obiekt typu {@link Coordinate} wraz z metadanymi punktu,
 * wykorzystywanymi w pomiarach terenowych. <br>
 * np.: obiekt typu X, Y, Z, PDOP, HRMS, VRMS, FIXED sats,
 */
public class SurveyCoordinateWithMeta implements Parcelable {

  /**
   * The varargs survey methods are copied into a new mutable ArrayList; calling with none gives an
   * empty list.
   */
  public SurveyCoordinateWithMeta(Coordinate coordinate, int coordinateSrid, int projectSrid, SurveyMethod... surveyMethod) {
    this.coordinateSrid = coordinateSrid;
    this.projectSrid = projectSrid;
    this.coordinate = coordinate;
    surveyMethods = new ArrayList<SurveyMethod>(Arrays.asList(surveyMethod));
  }

  private int coordinateSrid;
  private int projectSrid;
  private Coordinate coordinate;
  private GpsStatus gpsStatus;
  private Float heightAboveSeaLevel;
  private Float heightOfGeoid;
  private Float pdop;
  private Float hrms;
  private Float vrms;
  private Integer fixedSats;
  private ArrayList<SurveyMethod> surveyMethods;

  public Coordinate getCoordinate() {
    return coordinate;
  }

  /**
   * The coordinate and its SRID are set together so getters always transform from the right
   * system; the project SRID is not touched.
   */
  public void setCoordinate(Coordinate coordinate, int coordinateSrid) {
    this.coordinateSrid = coordinateSrid;
    this.coordinate = coordinate;
  }

  public GpsStatus getGpsStatus() {
    return gpsStatus;
  }

  public void setGpsStatus(GpsStatus gpsStatus) {
    this.gpsStatus = gpsStatus;
  }

  /**
   * A null string leaves the current status unchanged.
   */
  public void setGpsStatus(String gpsStatus) {
    if (gpsStatus != null) {
      this.gpsStatus = GpsStatus.findStatus(gpsStatus);
    }
  }

  /**
   * Rounded to 4 decimal places on every read, while the field and the parcel keep full precision.
   */
  public Float getHeightAboveSeaLevel() {
    if (heightAboveSeaLevel == null) {
      return heightAboveSeaLevel;
    }
    return NumberUtils.roundToDecimalPlaces(heightAboveSeaLevel, 4);
  }

  public void setHeightAboveSeaLevel(Float heightAboveSeaLevel) {
    this.heightAboveSeaLevel = heightAboveSeaLevel;
  }

  public Float getHeightOfGeoid() {
    if (heightOfGeoid == null) {
      return heightOfGeoid;
    }
    return NumberUtils.roundToDecimalPlaces(heightOfGeoid, 4);
  }

  public void setHeightOfGeoid(Float heightOfGeoid) {
    this.heightOfGeoid = heightOfGeoid;
  }

  /**
   * When the SRIDs match the stored x is used directly; otherwise a new SRSTransformation is built
   * on each call. The result is rounded to 8 decimals when the project SRID is WGS84's and to 2
   * otherwise, for example 512345.6789 becomes 512345.68.
   */
  public double getxProject() {
    if (coordinateSrid == projectSrid) {
      return NumberUtils.roundToDecimalPlaces(Double.valueOf(coordinate.x), projectSrid != SpatialReferenceSystem.WGS84.srid ? 2 : 8);
    }

    SRSTransformation transformation = new SRSTransformation(coordinateSrid, projectSrid);
    Coordinate result = transformation.transform(coordinate);

    return NumberUtils.roundToDecimalPlaces(Double.valueOf(result.x), projectSrid != SpatialReferenceSystem.WGS84.srid ? 2 : 8);
  }

  /**
   * Repeats the transformation of getxProject rather than sharing it, so reading both axes
   * transforms the point twice.
   */
  public double getyProject() {
    if (coordinateSrid == projectSrid) {
      return NumberUtils.roundToDecimalPlaces(Double.valueOf(coordinate.y), projectSrid != SpatialReferenceSystem.WGS84.srid ? 2 : 8);
    }

    SRSTransformation transformation = new SRSTransformation(coordinateSrid, projectSrid);
    Coordinate result = transformation.transform(coordinate);

    return NumberUtils.roundToDecimalPlaces(Double.valueOf(result.y), projectSrid != SpatialReferenceSystem.WGS84.srid ? 2 : 8);
  }

  /**
   * Longitude is x and latitude is y, following the JTS x-first order used by the stored
   * coordinate.
   */
  public double getLongitude() {
    if (coordinateSrid == SpatialReferenceSystem.WGS84.srid) {
      return NumberUtils.roundToDecimalPlaces(Double.valueOf(coordinate.x), 8);
    }

    SRSTransformation transformation = new SRSTransformation(coordinateSrid, SpatialReferenceSystem.WGS84.srid);
    Coordinate result = transformation.transform(coordinate);

    return NumberUtils.roundToDecimalPlaces(Double.valueOf(result.x), 8);
  }

  public double getLatitude() {
    if (coordinateSrid == SpatialReferenceSystem.WGS84.srid) {
      return NumberUtils.roundToDecimalPlaces(Double.valueOf(coordinate.y), 8);
    }

    SRSTransformation transformation = new SRSTransformation(coordinateSrid, SpatialReferenceSystem.WGS84.srid);
    Coordinate result = transformation.transform(coordinate);

    return NumberUtils.roundToDecimalPlaces(Double.valueOf(result.y), 8);
  }

  /**
   * Two decimals, so 1.2345 is returned as 1.23; hrms and vrms below are returned unrounded.
   */
  public Float getPdop() {
    if (pdop == null) {
      return pdop;
    }
    return NumberUtils.roundToDecimalPlaces(pdop, 2);
  }

  public void setPdop(Float pdop) {
    this.pdop = pdop;
  }

  public Float getHrms() {
    return hrms;
  }

  public void setHrms(Float hrms) {
    this.hrms = hrms;
  }

  public Float getVrms() {
    return vrms;
  }

  public void setVrms(Float vrms) {
    this.vrms = vrms;
  }

  public Integer getFixedSats() {
    return fixedSats;
  }

  public void setFixedSats(Integer fixedSats) {
    this.fixedSats = fixedSats;
  }

  /**
   * Returns the internal list itself, so callers' changes alter this point.
   */
  public List<SurveyMethod> getSurveyMethods() {
    return surveyMethods;
  }

  public int getCoordinateSrid() {
    return coordinateSrid;
  }

  /**
   * Copies the given list, so the caller's list stays independent.
   */
  public void setSurveyMethods(List<SurveyMethod> surveyMethods) {
    this.surveyMethods = new ArrayList<SurveyMethod>(surveyMethods);
  }

  /**
   * The string holds comma-separated SurveyMethod constant names with no trimming, so "A, B"
   * fails. An unknown name makes valueOf throw IllegalArgumentException. A null or empty string
   * sets an empty list.
   */
  public void setSurveyMethods(String surveyMethods) {
    if (surveyMethods != null && surveyMethods.length() != 0) {
      this.surveyMethods = new ArrayList<SurveyMethod>();
      for (String surveyMethod : surveyMethods.split(",")) {
        this.surveyMethods.add(SurveyMethod.valueOf(surveyMethod));
      }
    } else {
      this.surveyMethods = new ArrayList<SurveyMethod>();
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    if (heightAboveSeaLevel == null) {
      parcel.writeByte((byte) 0);
    } else {
      parcel.writeByte((byte) 1);
      parcel.writeFloat(heightAboveSeaLevel);
    }

    if (heightOfGeoid == null) {
      parcel.writeByte((byte) 0);
    } else {
      parcel.writeByte((byte) 1);
      parcel.writeFloat(heightOfGeoid);
    }

    if (pdop == null) {
      parcel.writeByte((byte) 0);
    } else {
      parcel.writeByte((byte) 1);
      parcel.writeFloat(pdop);
    }

    if (hrms == null) {
      parcel.writeByte((byte) 0);
    } else {
      parcel.writeByte((byte) 1);
      parcel.writeFloat(hrms);
    }

    if (vrms == null) {
      parcel.writeByte((byte) 0);
    } else {
      parcel.writeByte((byte) 1);
      parcel.writeFloat(vrms);
    }

    if (fixedSats == null) {
      parcel.writeByte((byte) 0);
    } else {
      parcel.writeByte((byte) 1);
      parcel.writeInt(fixedSats);
    }

    parcel.writeInt(coordinateSrid);
    parcel.writeInt(projectSrid);
    parcel.writeDouble(coordinate.x);
    parcel.writeDouble(coordinate.y);
    // The status travels as its toString text and is turned back with GpsStatus.findStatus, so
    // those two must agree.
    if (gpsStatus == null) {
      parcel.writeString(null);
    } else {
      parcel.writeString(gpsStatus.toString());
    }
    // The count goes first because the reader needs it to size the array before readStringArray
    // can fill it.
    parcel.writeInt(surveyMethods.size());
    String[] surveyMethodsList = new String[surveyMethods.size()];
    for (int i = 0; i < surveyMethods.size(); i++) {
      surveyMethodsList[i] = surveyMethods.get(i).toString();
    }
    parcel.writeStringArray(surveyMethodsList);
  }

  protected SurveyCoordinateWithMeta(Parcel in) {
    double x;
    double y;
    String gpsStatus;

    // heightAboveSeaLevel
    if (in.readByte() == 0) {
      heightAboveSeaLevel = null;
    } else {
      heightAboveSeaLevel = in.readFloat();
    }

    // heightOfGeoid
    if (in.readByte() == 0) {
      heightOfGeoid = null;
    } else {
      heightOfGeoid = in.readFloat();
    }

    // pdop
    if (in.readByte() == 0) {
      pdop = null;
    } else {
      pdop = in.readFloat();
    }

    // hrms
    if (in.readByte() == 0) {
      hrms = null;
    } else {
      hrms = in.readFloat();
    }

    // vrms
    if (in.readByte() == 0) {
      vrms = null;
    } else {
      vrms = in.readFloat();
    }

    // fixedSats
    if (in.readByte() == 0) {
      fixedSats = null;
    } else {
      fixedSats = in.readInt();
    }

    coordinateSrid = in.readInt();
    projectSrid = in.readInt();

    x = in.readDouble();
    y = in.readDouble();
    // The two-argument JTS constructor leaves z unset (NaN), whatever z the written point had.
    coordinate = new Coordinate(x, y);

    // This local shadows the field; a null string leaves the field null.
    gpsStatus = in.readString();
    if (gpsStatus != null) {
      this.gpsStatus = GpsStatus.findStatus(gpsStatus);
    }

    int surveyMethodsLength = in.readInt();
    String[] surveyMethodsList = new String[surveyMethodsLength];
    in.readStringArray(surveyMethodsList);

    surveyMethods = new ArrayList<SurveyMethod>();
    for (String surveyMethod : surveyMethodsList) {
      // An enum name not present in SurveyMethod makes valueOf throw IllegalArgumentException and
      // the unparceling fails.
      surveyMethods.add(SurveyMethod.valueOf(surveyMethod));
    }
  }

  public static final Creator<SurveyCoordinateWithMeta> CREATOR = new Creator<SurveyCoordinateWithMeta>() {
    @Override
    public SurveyCoordinateWithMeta createFromParcel(Parcel in) {
      return new SurveyCoordinateWithMeta(in);
    }

    @Override
    public SurveyCoordinateWithMeta[] newArray(int size) {
      return new SurveyCoordinateWithMeta[size];
    }
  };
}
