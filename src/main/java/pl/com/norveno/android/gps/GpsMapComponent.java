package pl.com.norveno.android.gps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GpsComponent;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.gps.service.InternalGpsReader;
import pl.com.norveno.android.libs.ui.GpsConfigFragment;

/**
 * The GPS side of the map: it reads positions from the device's GPS, or from the advanced
 * receiver registered when a correction is chosen in the GPS settings, and tells its listeners of
 * each new reading, once a second; a reading that breaks a GPS quality threshold is noticed first.
 */
public class GpsMapComponent {
    private static final long UPDATE_INTERVAL_MS = 1000;
    private static DatumShiftDelegate datumShiftDelegate;

    public interface GpsDataChangedListener {
        void onStartUpdatingGps();

        void onStopUpdatingGps();

        void onDataChanged(GpsMapComponent gps);
    }

    private final Context context;
    private final List<GpsDataChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GpsReaderAdapter reader;
    private boolean advancedGps;
    private GpsQualityNotice qualityNotice;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            qualityNotice.check(getLastGpsPacketData());
            for (GpsDataChangedListener listener : listeners) {
                listener.onDataChanged(GpsMapComponent.this);
            }
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    public GpsMapComponent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void registerDatumShiftDelegate(DatumShiftDelegate delegate) {
        datumShiftDelegate = delegate;
    }

    /**
     * Starts reading positions from the source the settings choose.
     */
    public void startUpdatingGps() {
        if (reader != null) {
            return;
        }
        List<GpsComponent> components = GpsComponentFactory.getInstance().getGpsComponents();
        int correction = GpsProperties.getInstance().getIntPreference(GpsConfigFragment.CORRECTION_TYPE_KEY, 0);
        advancedGps = correction != 0 && !components.isEmpty();
        reader = advancedGps ? components.get(0).createReader(context) : new InternalGpsReader();
        reader.setAppContext(context);
        reader.startReading();
        qualityNotice = new GpsQualityNotice(context);
        for (GpsDataChangedListener listener : listeners) {
            listener.onStartUpdatingGps();
        }
        handler.postDelayed(update, UPDATE_INTERVAL_MS);
    }

    public void stopUpdatingGps() {
        if (reader == null) {
            return;
        }
        handler.removeCallbacks(update);
        reader.stopReading();
        reader = null;
        for (GpsDataChangedListener listener : listeners) {
            listener.onStopUpdatingGps();
        }
    }

    public boolean isLocalizationEnabled() {
        return reader != null;
    }

    /**
     * Whether positions come from the advanced (RTK) receiver.
     */
    public boolean isAdvancedGps() {
        return advancedGps;
    }

    public GpsReaderAdapter getReader() {
        return reader;
    }

    /**
     * Whether the map follows the GPS position. The map never follows it, so there is no tracking
     * to turn on or off.
     */
    public void setTrackingEnabled(boolean trackingEnabled) {
    }

    public GpsComponentState getState() {
        return reader == null ? GpsComponentState.STATE_NOT_SEARCHING : reader.getState();
    }

    /**
     * The last position, in the project's datum where a datum is chosen for the GPS.
     */
    public GpsPacketData getLastGpsPacketData() {
        if (reader == null) {
            return GpsPacketData.EMPTY_PACKET;
        }
        return datumShiftDelegate == null ? reader.getLastGpsPacketData() : datumShiftDelegate.shift(reader.getLastGpsPacketData());
    }

    public void registerGpsDataChangedListener(GpsDataChangedListener listener) {
        listeners.add(listener);
    }

    public void unregisterGpsDataChangedListener(GpsDataChangedListener listener) {
        listeners.remove(listener);
    }
}
