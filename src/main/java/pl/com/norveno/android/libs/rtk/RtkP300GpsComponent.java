/*
 * Runs an RTK positioning session. Android's GPS provider and the UDP reader both supply NMEA
 * sentences, and RtklibManager runs the rtklib server. startReading registers the location and
 * NMEA listeners, then hands connection setup to a single-thread executor, which opens a UDP
 * socket, starts the RTK loop and reader, and starts rtklib. Every sentence goes through
 * onDataRead into the base-class parser, and parsed GGA fixes are pushed into rtkManager. The
 * fields state, positionState and isReading are shared by the caller, the executor thread and the
 * reader callbacks. Teardown happens in stopReading(boolean), which ends in STOPPED after an
 * explicit stop and INTERRUPTED when the reader side ends it.
 */
package pl.com.norveno.android.libs.rtk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.RtkLoopListener;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.service.GpsComponentBaseNmea;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.parsers.P300NmeaParser;
import pl.com.norveno.android.libs.udp.UdpDataReader;
import pl.com.norveno.android.libs.udp.UdpRtkLoop;
import pl.com.norveno.android.libs.udp.UdpSocketWrapper;
import pl.com.norveno.android.libs.usb.SupportedDevices;

@SuppressWarnings("deprecation")
public class RtkP300GpsComponent extends GpsComponentBaseNmea implements UdpDataReader.UdpDataReadHandler, GpsReaderAdapter, RtkLoopListener {
    private static final String TAG = RtkP300GpsComponent.class.getSimpleName();

    private LocationManager locationManager;
    protected Context context;

    private UdpDataReader udpDataReader;
    private UdpRtkLoop udpRtkLoop;
    private UdpSocketWrapper udpSocket;
    protected GpsComponentState positionState = GpsComponentState.STATE_NOT_SEARCHING;

    /**
     * Volatile because the caller thread, the executor and the reader callbacks all read and write
     * it. While it is STARTED, a teardown is still pending; stopReading does nothing beyond
     * unregistering listeners in any other state.
     */
    protected volatile State state = State.STOPPED;
    /**
     * Set true by the setup runnable and cleared by each reader callback; startRtkLib will not
     * report ready while it is false.
     */
    protected volatile boolean isReading;

    /**
     * Ignores every callback; it exists only to be registered for GPS updates in startReading and
     * removed in stopReading.
     */
    private LocationListener dummyLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };
    /**
     * Only one of these two listeners is ever built, chosen by SDK version in factorNmeaListener,
     * and the same choice picks which one is registered and removed.
     */
    private GpsStatus.NmeaListener legacyListenerNMEA;
    private OnNmeaMessageListener listenerNMEA;

    protected final RtklibManager rtkManager = new RtklibManager();

    /**
     * A single worker, so setups queued by successive startReading calls run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public RtkP300GpsComponent(Context context) {
        this.context = context;
        // Lifts all StrictMode thread checks on the thread that constructs the component.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        isReading = false;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startReading() {
        resetNmea();
        positionState = GpsComponentState.STATE_NOT_SEARCHING;

        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // request dummy location updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                100, 0, dummyLocationListener);

        // Must run before addNmeaListener below; otherwise the field being registered would still
        // be null on a first start.
        factorNmeaListener();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.addNmeaListener(listenerNMEA);
        } else {
            locationManager.addNmeaListener(legacyListenerNMEA);
        }

        // Connection setup runs off the caller's thread because startRtkLib can block for up to
        // about a second. The single-thread executor keeps successive starts in order. STARTED is
        // set before, so a stopReading that comes before the setup runs stops it.
        state = State.STARTED;
        executor.execute(prepareConnectionRunnable());
    }

    /**
     * Protected so that a subclass can supply its own setup step.
     */
    protected Runnable prepareConnectionRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // STARTED is set before the socket exists so that stopReading, which returns early
                // unless the state is STARTED, still tears down after an IOException below. A
                // stop that came first leaves nothing to set up.
                if (!State.STARTED.equals(state)) {
                    return;
                }
                isReading = true;
                // Null here means the socket could not be created; see the else branch.
                udpSocket = prepareUdpSocket();

                if (udpSocket != null) {
                    try {
                        // Both objects get this component as their handler, so when they end or
                        // fail they call back into onFinishedLoop, onReadFinished or onError.
                        udpRtkLoop = new UdpRtkLoop(RtkP300GpsComponent.this, udpSocket);
                        udpDataReader = new UdpDataReader(RtkP300GpsComponent.this);


                        udpDataReader.start();
                        udpRtkLoop.start();

                        startRtkLib();

                        // Set only after rtklib has started; until then getState and
                        // getLastGpsPacketData report nothing.
                        positionState = GpsComponentState.STATE_SEARCHING;
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot establish bluetooth loop: " + e.getMessage());
                        e.printStackTrace();
                        // The state is still STARTED here, so this call tears everything down and
                        // ends in STOPPED.
                        stopReading();
                    }
                } else {
                    // No socket was created, so nothing needs closing and the flags are reset
                    // directly.
                    state = State.STOPPED;
                    isReading = false;
                }
            }
        };
    }

    private void factorNmeaListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.listenerNMEA = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    onDataRead(message);
                }

            };
        } else {
            this.legacyListenerNMEA = new GpsStatus.NmeaListener() {
                @Override
                public void onNmeaReceived(long timestamp, String message) {
                    onDataRead(message);
                }
            };
        }
    }

    /**
     * Returns null instead of throwing, so the runnable can handle socket failure without a try
     * block.
     */
    private UdpSocketWrapper prepareUdpSocket() {
        try {
            return new UdpSocketWrapper();
        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Synchronized with stopReading(boolean), so a reader callback that stops the session waits
     * until this start finishes. Worst case is 5 waits of 200 ms each, about one second, before it
     * gives up.
     */
    protected synchronized void startRtkLib() throws IOException {
        boolean isSuccess = rtkManager.InitializeSrv();
        if (!isSuccess) {
            throw new IOException("Cannot initialize rtklib");
        }
        int attempts = 0;
        // Loops while the RTK loop is not running, the reader is not reading, or isReading is
        // false. Each wait ends after 200 ms or earlier if waitForSocketLock is notified.
        while (((udpRtkLoop != null && !udpRtkLoop.isRunning()) || (udpDataReader != null && !udpDataReader.isReading()) || !isReading) && attempts < WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
            ++attempts;
            try {
                synchronized (waitForSocketLock) {
                    waitForSocketLock.wait(200);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while waiting for local socket");
            }
        }
        // The loop can also end by running out of attempts, so readiness is checked again here,
        // including null checks.
        boolean isReady = udpRtkLoop != null && udpDataReader != null && udpRtkLoop.isRunning() && udpDataReader.isReading() && isReading;
        if (!isReady) {
            throw new IOException("Cannot connect to local socket");
        }
        PositioningMode mode = getRtkMeasureModeFromPrefs();

        // If Start fails, the server is released and the caller tears the connection down.
        isSuccess = rtkManager.Start(mode.ordinal(), SupportedDevices.Trimble, getRtkSateliteSystemsFromPrefs(), false);
        if (!isSuccess) {
            rtkManager.DestroySrv();
            throw new IOException("Cannot start rtklib");
        }
    }

    private void stopRtkLib() {
        // Stop comes before DestroySrv, the same order as the failure path in startRtkLib.
        rtkManager.Stop();
        rtkManager.DestroySrv();
    }

    protected PositioningMode getRtkMeasureModeFromPrefs() {
        String rtkMeasureMode = GpsProperties.getInstance().getPreference("rtkMeasureMode");

        // A stored value matches only if it is exactly equal to a constant's toString; for example
        // "STATIC" gives STATIC, and any unknown text also falls back to STATIC.
        for (int i = 0; i < PositioningMode.values().length; i++) {
            if (PositioningMode.values()[i].toString().compareTo(rtkMeasureMode) == 0)
                return PositioningMode.values()[i];
        }

        return PositioningMode.STATIC;
    }

    protected int getRtkSateliteSystemsFromPrefs() {
        return RtkHelper.getRtkSatelliteSystems(GpsProperties.getInstance().getSetPreference("rtkSelectedGNSS"));
    }

    @SuppressLint("MissingPermission")
    private synchronized void stopReading(boolean enableGPSForwarding) {
        // Listeners are removed before the state check, so even a call on an already stopped
        // component unregisters them.
        if (locationManager != null) {
            locationManager.removeUpdates(dummyLocationListener);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.removeNmeaListener(listenerNMEA);
            } else {
                locationManager.removeNmeaListener(legacyListenerNMEA);
            }
        }
        locationManager = null;
        // Only a STARTED session is torn down, so a second call, such as from a reader callback
        // after an explicit stop, returns here.
        if (!State.STARTED.equals(state)) {
            return;
        }
        positionState = GpsComponentState.STATE_NOT_SEARCHING;

        stopRtkLib();

        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }

        if (udpRtkLoop != null) {
            udpRtkLoop.cancel();
            udpRtkLoop = null;
        }

        if (udpDataReader != null) {
            udpDataReader.cancel();
            udpDataReader = null;
        }

        // true comes from the public stopReading and gives STOPPED; false comes from the reader
        // callbacks and gives INTERRUPTED, which isReading() reports.
        state = enableGPSForwarding ? State.STOPPED : State.INTERRUPTED;
    }

    @Override
    public void stopReading() {
        stopReading(true);
    }

    @Override
    public GpsReadingStatus isReading() {
        switch (state) {
            case STARTED: return GpsReadingStatus.READING;
            case INTERRUPTED: return GpsReadingStatus.INTERRUPTED;
        }
        return GpsReadingStatus.NOT_READING;
    }

    @Override
    public void setAppContext(Context context) {
        // The timeout comes from resources of the context given to the constructor; the argument
        // is not used.
        initNmeaParser(context, new P300NmeaParser(this.context.getResources().getInteger(R.integer.nmea_timeout)));
    }

    @Override
    public GpsComponentState getState() {
        // The rtklib state is consulted only while searching; any other position state reports
        // STATE_NONE.
        if (positionState.equals(GpsComponentState.STATE_SEARCHING)) {
            final RtkState state = rtkManager.GetState();
            return RtkHelper.componentStateFromRtkState(state);
        } else {
            return GpsComponentState.STATE_NONE;
        }
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        if (positionState.equals(GpsComponentState.STATE_SEARCHING)) {
            // The NMEA-built packet is enriched with rtklib state; outside searching the shared
            // EMPTY_PACKET is returned.
            GpsPacketData data = createPacketDataFromNmea(positionState);
            return RtkHelper.appendRtkDataToState(data, rtkManager.GetState());
        } else {
            return GpsPacketData.EMPTY_PACKET;
        }
    }

    @Override
    protected void onGGA(GGA gga) {
        double lon = NmeaHelper.coordNmeaToDouble(gga.getLon());
        double lat = NmeaHelper.coordNmeaToDouble(gga.getLat());
        // Each GGA fix is passed into rtkManager, with NMEA coordinates converted to doubles
        // first.
        rtkManager.manuallyUpdateState(lat, lon, gga.alt);
    }

    @Override
    public boolean isConfigured() {
        String user = GpsProperties.getInstance().getPreference("rtkUser");
        String password = GpsProperties.getInstance().getPreference("rtkPassword");

        String address = GpsProperties.getInstance().getPreference("rtkAddress");
        String port = GpsProperties.getInstance().getPreference("rtkPort");
        String mountpoint = GpsProperties.getInstance().getPreference("rtkMountpoint");
        // A missing preference reads as -1.
        int connection = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection", -1);

        // With no connection type stored, the component counts as configured.
        if (-1 == connection) {
            return true;
        }

        // Type 0 needs user, password, address, port and mountpoint all non-empty; any other type
        // needs only address and port.
        if (0 == connection) {
            return user.length() > 0 && password.length() > 0 && address.length() > 0 && port.length() > 0 && mountpoint.length() > 0;
        } else {
            return address.length() > 0 && port.length() > 0;
        }

    }

    @Override
    public void onDataRead(String data) {
        // Trimming removes surrounding whitespace such as a trailing CR LF before the sentence is
        // parsed.
        data = data.trim();
        parseNmeaSentence(data);
    }

    @Override
    public void onReadFinished() {
        // isReading is cleared before stopReading, which may block on the lock held by
        // startRtkLib; the cleared flag makes that wait fail rather than report ready.
        isReading = false;
        stopReading(false);
    }

    @Override
    public void onError() {
        isReading = false;
        stopReading(false);
    }

    @Override
    public void onFinishedLoop() {
        isReading = false;
        stopReading(false);
    }


    protected enum State {
        STARTED, STOPPED, INTERRUPTED
    }

    /**
     * Lock that startRtkLib waits on between readiness checks; WAIT_FOR_LOCAL_SOCKET_ATTEMPTS caps
     * the waits at 5 of 200 ms.
     */
    protected final Object waitForSocketLock = new Object();
    protected static final int WAIT_FOR_LOCAL_SOCKET_ATTEMPTS = 5;
}
