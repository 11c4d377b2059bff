package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

/**
 * A source of positions the user can choose in the GPS settings, with the fragment that
 * configures it.
 */
public abstract class GpsComponent {
    private final String configFragmentClassName;

    protected GpsComponent(String configFragmentClassName) {
        this.configFragmentClassName = configFragmentClassName;
    }

    public String getConfigFragmentClassName() {
        return configFragmentClassName;
    }

    /**
     * A new reader of the source's positions.
     */
    public abstract GpsReaderAdapter createReader(Context context);
}
