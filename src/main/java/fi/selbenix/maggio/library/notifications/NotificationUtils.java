/*
 * Holds the id of the app's one notification channel and registers that channel with the system at
 * default importance.
 */
package fi.selbenix.maggio.library.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtils {
    /**
     * The channel of the app's local notifications (NotificationIssueDownloader).
     */
    public static final String CHANNEL_ID = "maggio_notification_channel";

    private NotificationUtils() {
    }

    /**
     * Channels exist from Android 8 on; before that this does nothing.
     */
    public static void configureNotificationChannel(Context context, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists only updates its name, so this can run on
            // every start; when no manager is returned, nothing is registered.
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
}
