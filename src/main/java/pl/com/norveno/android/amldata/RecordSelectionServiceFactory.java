/*
 * Eagerly creates one factory holding one RecordSelectionService, so every
 * getInstance().getService() call returns the same service and the same selection.
 */
package pl.com.norveno.android.amldata;

/**
 * Gives the app's one record selection service.
 */
public final class RecordSelectionServiceFactory {
    private static final RecordSelectionServiceFactory INSTANCE = new RecordSelectionServiceFactory();

    private final RecordSelectionService service = new RecordSelectionService();

    private RecordSelectionServiceFactory() {
    }

    public static RecordSelectionServiceFactory getInstance() {
        return INSTANCE;
    }

    public RecordSelectionService getService() {
        return service;
    }
}
