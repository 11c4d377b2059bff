package pl.com.norveno.android.libs.mlas;

import android.app.Application;
import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.util.CrashReporter;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

/**
 * Base of the app's Application. At start it loads the settings, registers the extensions and the
 * command factories, then sets up the components, in that order.
 */
public class MLasApplication extends Application {
    private static MLasApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashReporter.install(this);
        initAppProperties();
        GpsProperties.initInstance(this);
        registerExtensions();
        registerCommandFactories(CommandFactoryContainer.getInstance());
        initializeComponents(this);
    }

    public static MLasApplication getInstance() {
        return instance;
    }

    protected void initAppProperties() {
    }

    protected void registerExtensions() {
    }

    protected void registerCommandFactories(CommandFactoryContainer container) {
    }

    protected void initializeComponents(Context context) {
    }
}
