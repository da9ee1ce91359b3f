/*
 * Reacts to a Firebase token refresh. It stores the new token under TOKEN_KEY and moves the token
 * stored before into PENDING_FOR_DEREGISTER_TOKEN_KEY. Then NotificationsManager reads both keys
 * to register the current token and deregister the old one.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.iid.zzz;

public class MaggioFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public static final String PENDING_FOR_DEREGISTER_TOKEN_KEY = "pending_token";
    public static final String TOKEN_KEY = "push_instance_token";

    private NotificationsManager mNotificationsManager;

    @Override
    public void onCreate() {
        mNotificationsManager = new NotificationsManager(this, getApplication());
    }

    @Override
    public void onTokenRefresh() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String pushInstanceIDToken = preferences.getString(TOKEN_KEY, null);

        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        zzz tokenInfo = firebaseInstanceId.zzciu();

        // startSync runs when zzciu gives null or zzro returns true, but the token saved below
        // still comes from this same tokenInfo.
        if (tokenInfo == null || tokenInfo.zzro(firebaseInstanceId.zznys.zzcjg())) {
            firebaseInstanceId.startSync();
        }

        String refreshedToken = tokenInfo == null ? null : tokenInfo.zzldj;

        // Save the refreshed token in the preferences
        preferences.edit().putString(TOKEN_KEY, refreshedToken).apply();
        preferences.edit().putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, pushInstanceIDToken).apply();

        // Null only if onCreate did not run on this instance.
        if (mNotificationsManager != null) {
            mNotificationsManager.updateRegistration();
        }
    }
}
