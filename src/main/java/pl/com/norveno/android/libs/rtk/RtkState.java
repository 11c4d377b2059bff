package pl.com.norveno.android.libs.rtk;

/**
 * RTKLIB's current solution: its status, position (WGS 84 degrees, metres), satellites, error
 * estimates (metres) and the age of the corrections (seconds).
 */
public class RtkState {
    public enum SolutionStatus {
        NONE,
        SINGLE,
        DGPS,
        FLOAT,
        FIX
    }

    public final SolutionStatus status;
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final int satellites;
    public final double hrms;
    public final double vrms;
    public final double age;

    public RtkState(SolutionStatus status, double latitude, double longitude, double altitude, int satellites,
                    double hrms, double vrms, double age) {
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.satellites = satellites;
        this.hrms = hrms;
        this.vrms = vrms;
        this.age = age;
    }
}
