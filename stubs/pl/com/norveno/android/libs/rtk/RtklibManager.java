/*
 * Stand-in for RTKLIB (native code) behind its Java wrapper, with the receiver it reads: after Start it sends,
 * once a second, the NMEA solution (GGA, GST) a receiver with an RTK fix would give at the rover's last known
 * position (manuallyUpdateState) to the app's loopback port, and GetState reports that solution.
 */
package pl.com.norveno.android.libs.rtk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.udp.UdpDataReader;
import pl.com.norveno.android.libs.usb.SupportedDevices;

public class RtklibManager {
    private static final double FIX_HRMS = 0.012;
    private static final double FIX_VRMS = 0.021;
    private static final int SATELLITES = 14;

    private volatile boolean initialized;
    private volatile Thread solver;
    private volatile double latitude = Double.NaN;
    private volatile double longitude = Double.NaN;
    private volatile double altitude = Double.NaN;
    private volatile int mode = -1;

    public boolean InitializeSrv() {
        initialized = true;
        return true;
    }

    public synchronized boolean Start(int positioningMode, SupportedDevices device, int satelliteSystems, boolean logging) {
        if (!initialized || satelliteSystems == 0) {
            return false;
        }
        mode = positioningMode;
        solver = new Thread(this::solve, "RtklibManager");
        solver.setDaemon(true);
        solver.start();
        return true;
    }

    public synchronized void Stop() {
        if (solver != null) {
            solver.interrupt();
            solver = null;
        }
        mode = -1;
    }

    public void DestroySrv() {
        initialized = false;
    }

    public void manuallyUpdateState(double lat, double lon, double alt) {
        latitude = lat;
        longitude = lon;
        altitude = alt;
    }

    public RtkState GetState() {
        if (solver == null || Double.isNaN(latitude)) {
            return new RtkState(RtkState.SolutionStatus.NONE, Double.NaN, Double.NaN, Double.NaN, 0, Double.NaN, Double.NaN, -1);
        }
        RtkState.SolutionStatus status = mode == PositioningMode.SINGLE.ordinal() ? RtkState.SolutionStatus.SINGLE : RtkState.SolutionStatus.FIX;
        return new RtkState(status, latitude, longitude, altitude, SATELLITES, FIX_HRMS, FIX_VRMS, 1.0);
    }

    private void solve() {
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            SimpleDateFormat time = new SimpleDateFormat("HHmmss.SS", Locale.ENGLISH);
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            while (!Thread.currentThread().isInterrupted()) {
                RtkState state = GetState();
                if (state.status != RtkState.SolutionStatus.NONE) {
                    String now = time.format(new Date());
                    int quality = state.status == RtkState.SolutionStatus.FIX ? 4 : 1;
                    String gga = NmeaHelper.withChecksum(String.format(Locale.ENGLISH, "GNGGA,%s,%s,%s,%d,%02d,0.7,%.3f,M,0.0,M,%.1f,0000",
                            now, NmeaHelper.coordDoubleToNmea(state.latitude, true), NmeaHelper.coordDoubleToNmea(state.longitude, false),
                            quality, state.satellites, state.altitude, state.age));
                    String gst = NmeaHelper.withChecksum(String.format(Locale.ENGLISH, "GNGST,%s,0.02,0.01,0.01,0.0,%.3f,%.3f,%.3f",
                            now, FIX_HRMS / Math.sqrt(2), FIX_HRMS / Math.sqrt(2), FIX_VRMS));
                    byte[] data = (gga + "\r\n" + gst + "\r\n").getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(data, data.length, loopback, UdpDataReader.PORT));
                }
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the solver stops
        }
    }
}
