package pl.com.norveno.android.mapview.infopanels.viewholders;

/**
 * Told when a panel at the position was opened or closed.
 */
public interface ViewHolderChangeListener {
    void onViewHolderChange(int position);
}
