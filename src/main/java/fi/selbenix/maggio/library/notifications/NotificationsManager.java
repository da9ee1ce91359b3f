/*
 * Turns push configuration, stored tokens and incoming push messages into requests for
 * NotificationRequestHandler.INSTANCE. updateRegistration registers or deregisters the current
 * token and deregisters any old token left by MaggioFirebaseInstanceIDService. Incoming messages,
 * from a Bundle or a RemoteMessage, become a string map. processData may start an issue download
 * for issue_guid and acknowledges task_id with the stored token. Almost nothing happens while the
 * profile has no push configuration or pushes are disabled. The exception is a RemoteMessage,
 * whose data entries are logged first.
 */
package fi.selbenix.maggio.library.notifications;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.zza;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.richiekit.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManager {

    /**
     * JSON field names for request bodies; IDENTIFIER_KEY and NEW_ISSUE_GUID_KEY are also read as
     * keys of incoming message data.
     */
    private static final String APP_ID_KEY = "app_id";
    private static final String REGISTRATION_ID_KEY = "firebase_registration_id";
    private static final String USER_AGENT_KEY = "user_agent";
    private static final String NEW_ISSUE_GUID_KEY = "issue_guid";
    private static final String IDENTIFIER_KEY = "task_id";
    private static final String TAGS_KEY = "tags";
    private static final String VERSION_KEY = "version";

    private final Context mContext;
    private final Application mApplication;
    private final UserProfile mUserProfile;
    private final SharedPreferences mPreferences;

    public NotificationsManager(Context context, Application application) {
        mContext = context;
        mApplication = application;
        // Each manager gets its own UserProfile instance, which supplies the push configuration
        // and the automatic-download setting.
        mUserProfile = UserProfile.newInstance(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void updateRegistration() {
        String token = mPreferences.getString(MaggioFirebaseInstanceIDService.TOKEN_KEY, null);
        String pendingToken = mPreferences.getString(MaggioFirebaseInstanceIDService.PENDING_FOR_DEREGISTER_TOKEN_KEY, null);
        PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();

        // Without a configuration nothing is sent and a pending token stays stored for a later
        // call.
        if (config != null) {
            String app_id = config.appId;
            String user_agent = AdsPrivateApi.getUserAgentInstance().getUserAgent(mApplication);
            String[] tags;
            if (config.tags != null) {
                tags = config.tags;
            } else {
                // An empty array keeps the tags field present in the registration body.
                tags = new String[]{};
            }

            String version = Librarian.getBuildVersion(mContext);

            NotificationRequestHandler handler = NotificationRequestHandler.INSTANCE;
            // For example, with token "A", pushes enabled and automatic download off,
            // shouldRegister is false and "A" is deregistered. With no token at all, neither
            // branch runs.
            boolean shouldRegister = token != null && config.arePushNotificationsEnabled && mUserProfile.isAutomaticIssueDownloadEnabled();
            if (shouldRegister) {
                registerToken(token, app_id,  user_agent,  tags,  version, handler);
            } else if (token != null) {
                deregisterToken(token, app_id, user_agent, version, handler);
            }

            // The pending key is removed as soon as the request is handed over. A later deferral
            // or failed POST does not restore it, nor does a JSON error in deregisterToken.
            if (pendingToken != null) {
                deregisterToken(pendingToken, app_id, user_agent, version, handler);
                mPreferences.edit().remove(MaggioFirebaseInstanceIDService.PENDING_FOR_DEREGISTER_TOKEN_KEY).apply();
            }
        }
    }

    /**
     * Only the two keys processData reads are copied; a missing key gives a null value, which
     * processData treats as absent.
     */
    public void processMessage(Bundle bundle) {
        if (bundle != null) {
            Map<String, String> data = new ArrayMap<>();
            data.put(IDENTIFIER_KEY, bundle.getString(IDENTIFIER_KEY));
            data.put(NEW_ISSUE_GUID_KEY, bundle.getString(NEW_ISSUE_GUID_KEY));
            processData(data);
        }
    }

    public void processMessage(RemoteMessage remoteMessage) {
        // When zzoah is null and zza.zzag accepts the bundle, a Notification is built from the
        // bundle and kept in zzoah, so later calls reuse it.
        if (remoteMessage.zzoah == null
                && zza.zzag(remoteMessage.mBundle)) {
            remoteMessage.zzoah = new RemoteMessage.Notification(remoteMessage.mBundle, (byte) 0);
        }
        processNotification(remoteMessage.zzoah);

        // Builds the data map once and caches it in zzdpq. It keeps only String values, and skips
        // keys starting with "google." or "gcm." as well as from, message_type and collapse_key.
        if (remoteMessage.zzdpq == null) {
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            for (String key : remoteMessage.mBundle.keySet()) {
                Object value = remoteMessage.mBundle.get(key);
                if (value instanceof String) {
                    String string = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        arrayMap.put(key, string);
                    }
                }
            }
            remoteMessage.zzdpq = arrayMap;
        }

        Map<String, String> data = remoteMessage.zzdpq;
        for (Map.Entry<String, String> stringStringEntry : data.entrySet()) {
            Log.warn(stringStringEntry.getKey() + stringStringEntry.getValue());
            System.out.println(stringStringEntry.getKey() + "/" + stringStringEntry.getValue());
        }

        processData(data);
    }

    private void processNotification(RemoteMessage.Notification notification) {
        PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();
        // A toast is shown only when the message has a notification part and pushes are enabled.
        if (notification != null && config != null && config.arePushNotificationsEnabled) {
            showNotificationToast(notification);
        }
    }

    private void processData(Map<String, String> data) {
        // Only reachable through the RemoteMessage path; the Bundle path always passes a map.
        if (data == null) {
            Log.warn("Wrong data in FCM message");
            return;
        }
        PushNotificationsConfiguration config = mUserProfile.getPushNotificationsConfiguration();
        if (config != null && config.arePushNotificationsEnabled) {
            String identifier = data.get(IDENTIFIER_KEY);
            String newIssueGuid = data.get(NEW_ISSUE_GUID_KEY);
            boolean isPushDownloadMessage = newIssueGuid != null;
            boolean isAutomaticDownloadEnabled = mUserProfile.isAutomaticIssueDownloadEnabled();
            // The download and the acknowledgement are independent. For example, {task_id: "t1"}
            // with a stored token is only acknowledged, and a message with issue_guid but no
            // task_id downloads without acknowledging.
            if (isPushDownloadMessage && isAutomaticDownloadEnabled) {
                downloadIssue(newIssueGuid);
            }
            NotificationRequestHandler handler = NotificationRequestHandler.INSTANCE;
            String app_id = config.appId;
            String token = mPreferences.getString(MaggioFirebaseInstanceIDService.TOKEN_KEY, null);
            if (token != null && identifier != null) {
                acknowledgeNotification(handler, app_id, token, identifier);
            } else {
                if (token == null) {
                    Log.warn("No token stored available.");
                }
                if (identifier == null) {
                    Log.warn("Notification id is missing from  message");
                }
            }
        }
    }

    private void showNotificationToast(final RemoteMessage.Notification notification) {
        // Posted to the main Looper so the Toast is made on the main thread whatever thread
        // delivered the message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, notification.zzbtu, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void downloadIssue(String issueGuid) {
        new NotificationIssueDownloader(mContext, issueGuid).downloadIssue();
    }

    /**
     * Body is app_id, firebase_registration_id and task_id. A JSONException is logged and nothing
     * is sent.
     */
    private static void acknowledgeNotification(NotificationRequestHandler handler, String app_id,
                                                String token, String identifier) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(APP_ID_KEY, app_id);
            jsonObject.put(REGISTRATION_ID_KEY, token);
            jsonObject.put(IDENTIFIER_KEY, identifier);
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        handler.acknowledge(jsonObject);
    }

    /**
     * Body holds app_id, the token, the optional user agent, the tags as a JSON array, and the
     * build version; on JSONException nothing is sent.
     */
    private static void registerToken(String token, String app_id, String user_agent, String[] tags,
                                      String version, NotificationRequestHandler handler) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(APP_ID_KEY, app_id);
            jsonObject.put(REGISTRATION_ID_KEY, token);

            if (user_agent != null) {
                jsonObject.put(USER_AGENT_KEY, user_agent);
            }

            JSONArray tagsArray = new JSONArray();
            for (String tag : tags) {
                tagsArray.put(tag);
            }
            jsonObject.put(TAGS_KEY, tagsArray);

            jsonObject.put(VERSION_KEY, version);

        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        handler.registerToken(jsonObject);
    }

    /**
     * Same fields as registerToken, except that tags is always an empty array.
     */
    private static void deregisterToken(String token, String app_id, String user_agent, String version,
                                        NotificationRequestHandler handler) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(APP_ID_KEY, app_id);
            jsonObject.put(REGISTRATION_ID_KEY, token);

            if (user_agent != null) {
                jsonObject.put(USER_AGENT_KEY, user_agent);
            }

            JSONArray tagsArray = new JSONArray();
            jsonObject.put(TAGS_KEY, tagsArray);

            jsonObject.put(VERSION_KEY, version);

        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        handler.deregisterToken(jsonObject);
    }
}
