package pl.com.norveno.android.libs.gps.service;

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
}
