/*
 * Firebase entry point: each received message gets a new NotificationsManager, built from this
 * service and its application, which processes the message; no state is kept between messages.
 */
package fi.selbenix.maggio.library.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands each push message that arrives to NotificationsManager.
 */
public class MaggioFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        new NotificationsManager(this, getApplication()).processMessage(remoteMessage);
    }
}
