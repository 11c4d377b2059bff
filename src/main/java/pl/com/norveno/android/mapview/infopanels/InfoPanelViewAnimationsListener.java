package pl.com.norveno.android.mapview.infopanels;

/**
 * Told when the panel list has been slid out of the screen.
 */
public interface InfoPanelViewAnimationsListener {
    void infoPanelOutOfScreen();
}
