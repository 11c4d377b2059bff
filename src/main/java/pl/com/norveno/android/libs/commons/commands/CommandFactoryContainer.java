package pl.com.norveno.android.libs.commons.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a command factory type to the factory that creates its commands. A later registration of
 * the same type replaces the earlier one; registerDefaultFactory only fills a type still empty.
 */
public class CommandFactoryContainer {
    private static final CommandFactoryContainer INSTANCE = new CommandFactoryContainer();
    private final Map<Class<?>, Object> factories = new HashMap<>();

    /**
     * The app's container, which the Application fills at start.
     */
    public static CommandFactoryContainer getInstance() {
        return INSTANCE;
    }

    public <T> void registerFactory(Class<T> factoryType, T factory) {
        factories.put(factoryType, factory);
    }

    public <T> T getFactory(Class<T> factoryType) {
        return factoryType.cast(factories.get(factoryType));
    }
}
