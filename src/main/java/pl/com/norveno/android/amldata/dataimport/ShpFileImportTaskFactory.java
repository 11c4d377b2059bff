/*
 * Works as a static slot: getInstance returns null until registerInstance runs, and a later
 * registration replaces the earlier one. createTask asks the registered subclass for a new task.
 */
package pl.com.norveno.android.amldata.dataimport;

/**
 * Holds the implementation the app registered at start.
 */
public abstract class ShpFileImportTaskFactory {
    private static ShpFileImportTaskFactory instance;

    public static void registerInstance(ShpFileImportTaskFactory factory) {
        instance = factory;
    }

    public static ShpFileImportTaskFactory getInstance() {
        return instance;
    }

    public abstract ShpFileImportTask createTask();
}
