package pl.com.norveno.android.libs.rtk;

import android.content.Context;

import pl.com.norveno.android.libs.gps.service.GpsComponent;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;

/**
 * The RTK receiver as a source of positions, configured by the fragment whose class is given.
 */
public class RtkGpsReader extends GpsComponent {

    public RtkGpsReader(String configFragmentClassName) {
        super(configFragmentClassName);
    }

    @Override
    public GpsReaderAdapter createReader(Context context) {
        RtkP300GpsComponent reader = new RtkP300GpsComponent(context);
        reader.setAppContext(context);
        return reader;
    }
}
