/*
 * Wires an InfoPanelView to a new InfoPanelAdapter and forwards panel adds, updates and removals
 * to that adapter.
 */
package pl.com.norveno.android.mapview.infopanels;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class InfoPanelManager {

    private final InfoPanelView infoPanelView;
    private final InfoPanelAdapter infoPanelAdapter;

    public InfoPanelManager(InfoPanelView infoPanelView, Context context) {
        this.infoPanelView = infoPanelView;
        infoPanelAdapter = new InfoPanelAdapter(context);
        this.infoPanelView.setAdapter(infoPanelAdapter);
    }

    public InfoModel addInfoPanel(InfoModel infoModel) {
        infoPanelAdapter.addItem(infoModel);
        // Returns the argument unchanged so the caller can keep it for later update or removal
        // calls.
        return infoModel;
    }

    /**
     * Only updates are posted to the UI thread, and the cast needs the view's context to be an
     * AppCompatActivity. Adds and removals run on the caller's thread.
     */
    public void updateInfoPanel(final InfoModel infoPanel) {
        ((AppCompatActivity) infoPanelView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoPanelAdapter.updateItem(infoPanel);
            }
        });
    }

    public void removePanel(InfoModel infoModel) {
        infoPanelAdapter.removeItem(infoModel);
    }
}
