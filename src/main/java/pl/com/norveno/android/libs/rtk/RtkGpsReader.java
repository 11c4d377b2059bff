package pl.com.norveno.android.libs.rtk;

import pl.com.norveno.android.libs.gps.service.GpsComponent;

/**
 * The RTK receiver as a source of positions, configured by the fragment whose class is given.
 */
public class RtkGpsReader extends GpsComponent {

    public RtkGpsReader(String configFragmentClassName) {
        super(configFragmentClassName);
    }
}
