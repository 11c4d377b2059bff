package pl.com.norveno.android.libs.commons.util;

/**
 * The app's notification channels, each with the id of its notification.
 */
public enum NotificationChannels {
    OFFLINE_MAP_DOWNLOAD_CHANNEL(4201);

    private final int channelID;

    NotificationChannels(int channelID) {
        this.channelID = channelID;
    }

    public int getChannelID() {
        return channelID;
    }
}
