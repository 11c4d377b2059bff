/*
 * Wraps a mutable ArrayList of SurveyCoordinateWithMeta points so that measured points can be
 * built from a JTS Coordinate array, edited by index, read back as plain coordinates, reprojected
 * in place and sent through a Parcel. The list is shared, not copied: the list constructor stores
 * the caller's instance and getList hands out the internal one. copyOf copies only the list, so
 * both lists hold the same point objects.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;

/**
 * Klasa opakowująca listę obiektów typu {@link SurveyCoordinateWithMeta}
 */
public class ListOfSurveyCoordinatesWithMeta implements Parcelable {

	private ArrayList<SurveyCoordinateWithMeta> listOfCoordinates = new ArrayList<>();

	public ListOfSurveyCoordinatesWithMeta() {
		listOfCoordinates = new ArrayList<>();
	}

	/**
	 * The given list is stored as is, so later changes through either reference show in both.
	 */
	public ListOfSurveyCoordinatesWithMeta(ArrayList<SurveyCoordinateWithMeta> listOfCoordinatesWithMeta) {
		listOfCoordinates = listOfCoordinatesWithMeta;
	}

	/**
	 * Every point gets the same coordinate SRID, project SRID and single survey method, and each
	 * Coordinate object is stored as is.
	 */
	public ListOfSurveyCoordinatesWithMeta(Coordinate[] listOfCoordinates, int coordinateSrid, int projectSrid, SurveyMethod surveyMethod) {
		this.listOfCoordinates = new ArrayList<>();
		for (Coordinate coordinate : listOfCoordinates) {
			this.listOfCoordinates.add(new SurveyCoordinateWithMeta(coordinate, coordinateSrid, projectSrid, surveyMethod));
		}
	}

	public void add(SurveyCoordinateWithMeta coordinate) {
		listOfCoordinates.add(coordinate);
	}

	public void add(int index, SurveyCoordinateWithMeta coordinate) {
		listOfCoordinates.add(index, coordinate);
	}

	public SurveyCoordinateWithMeta get(int index) {
		return listOfCoordinates.get(index);
	}

	/**
	 * The list is new, but its elements are the Coordinate instances held by the points, so
	 * mutating one changes the stored point.
	 */
	public List<Coordinate> getCoordinates() {
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		for (SurveyCoordinateWithMeta coordinateWithMeta : listOfCoordinates) {
			coordinates.add(coordinateWithMeta.getCoordinate());
		}
		return coordinates;
	}

	public Coordinate[] getCoordinatesArray() {
		Coordinate[] coordinates = new Coordinate[listOfCoordinates.size()];
		for (int i = 0; i < coordinates.length; i++) {
			coordinates[i] = listOfCoordinates.get(i).getCoordinate();
		}
		return coordinates;
	}

	/**
	 * Each point's coordinate is replaced by the transformed one and its coordinate SRID set to
	 * toSRID. The same fromSRID is used for every point, not each point's own SRID, so all points
	 * must already be in fromSRID.
	 */
	public void transformCoordinates(int fromSRID, int toSRID) {
		for (SurveyCoordinateWithMeta surveyCoordinateWithMeta : listOfCoordinates) {
			Coordinate newCoordinate = SurveyGeometryHelper.transformCoordinate(surveyCoordinateWithMeta.getCoordinate(), fromSRID, toSRID);
			surveyCoordinateWithMeta.setCoordinate(newCoordinate, toSRID);
		}
	}

	public void clear() {
		listOfCoordinates.clear();
	}

	public boolean isEmpty() {
		return listOfCoordinates.isEmpty();
	}

	public int size() {
		return listOfCoordinates.size();
	}

	public void remove(int index) {
		listOfCoordinates.remove(index);
	}

	public ArrayList<SurveyCoordinateWithMeta> getList() {
		return listOfCoordinates;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads this back with SurveyCoordinateWithMeta.CREATOR, so both
		// sides must use the same element type.
		dest.writeTypedList(this.listOfCoordinates);
	}

	protected ListOfSurveyCoordinatesWithMeta(Parcel in) {
		this.listOfCoordinates = in.createTypedArrayList(SurveyCoordinateWithMeta.CREATOR);
	}

	public static final Parcelable.Creator<ListOfSurveyCoordinatesWithMeta> CREATOR = new Parcelable.Creator<ListOfSurveyCoordinatesWithMeta>() {
		@Override
		public ListOfSurveyCoordinatesWithMeta createFromParcel(Parcel source) {
			return new ListOfSurveyCoordinatesWithMeta(source);
		}

		@Override
		public ListOfSurveyCoordinatesWithMeta[] newArray(int size) {
			return new ListOfSurveyCoordinatesWithMeta[size];
		}
	};

	/**
	 * A shallow copy: adding or removing points in the result leaves the source alone, but editing
	 * a point affects both.
	 */
	public static ListOfSurveyCoordinatesWithMeta copyOf(ListOfSurveyCoordinatesWithMeta listOfSurveyCoordinatesWithMeta) {
		ArrayList<SurveyCoordinateWithMeta> arrayList = new ArrayList<SurveyCoordinateWithMeta>(listOfSurveyCoordinatesWithMeta.getList());

		return new ListOfSurveyCoordinatesWithMeta(arrayList);
	}
}
