/*
 * Checks how the app handles push under Robolectric: token registration, refreshed tokens, issue
 * and notification messages, the automatic-download switch and a config without a registration
 * URL. Each test delivers token or message intents through deliverToDeclaredService, then polls
 * the registrations and acknowledgements that PushService has recorded. registration and giveToken
 * work the same way: they count the recorded registrations before an action and scan only the
 * entries from that index on. That way an earlier registration cannot satisfy the wait. Tag lists
 * are compared as JSON text, so they must match exactly, order included.
 */
package fi.selbenix.maggio.library.notifications;

import static fi.selbenix.maggio.library.LibraryTestSupport.application;
import static fi.selbenix.maggio.library.LibraryTestSupport.syncAll;
import static fi.selbenix.maggio.library.LibraryTestSupport.waitUntil;
import static fi.selbenix.maggio.library.news.NewsBookmarksPushSupport.deliverToDeclaredService;
import static fi.selbenix.maggio.library.news.NewsBookmarksPushSupport.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Switch;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.stubs.PushService;
import fi.selbenix.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

/** Push registration, messages and acknowledgements against the stand-in push service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Intent actions handed to deliverToDeclaredService: the token event makes the app register
     * its token, and the message event carries a push payload Bundle.
     */
    private static final String TOKEN_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String MESSAGE_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /**
     * The exact JSON text of the tag array registered while automatic downloads are on; the switch
     * test expects "[]" once they are off.
     */
    private static final String ALL = "[\"all\"]";

    @Before
    public void syncLibrary() throws Exception {
        // Every test starts from a synced library, so the served app config with its push settings
        // is in place before any token arrives.
        syncAll(application());
    }

    /**
     * Read again on each call, so a token that changed after startSync is seen by later
     * comparisons.
     */
    private static String token() {
        return FirebaseInstanceId.getInstance().zzciu().zzldj;
    }

    /** Waits for a registration body of the token with these tags, past the first ones. */
    private static JsonObject registration(int after, String token, String tags) throws Exception {
        // Scans from index after to the end and returns the first entry whose token and tag text
        // both match, or null.
        Callable<JsonObject> found = () -> {
            List<JsonObject> all = PushService.registrations();
            for (int i = after; i < all.size(); i++) {
                if (all.get(i).get("firebase_registration_id").getAsString().equals(token)
                        && all.get(i).getAsJsonArray("tags").toString().equals(tags)) {
                    return all.get(i);
                }
            }
            return null;
        };
        // Polls the scan until it matches, then runs it once more to return the entry.
        waitUntil("a registration of " + token + " with tags " + tags, () -> found.call() != null);
        return found.call();
    }

    /** Gives the app its token, as the push service does, and waits for the registration that follows. */
    private static void giveToken() throws Exception {
        // Counting before delivery keeps registrations already recorded from other steps out of
        // the scan.
        int before = PushService.registrations().size();
        deliverToDeclaredService(TOKEN_EVENT, null);
        registration(before, token(), ALL);
    }

    @Test
    public void comingToTheForegroundRegistersTheTokenWithItsTags() throws Exception {
        giveToken();
        // Counted after giveToken, so only a registration caused by opening the tab is accepted;
        // with three recorded so far, the scan starts at index 3.
        int before = PushService.registrations().size();

        openTab("Latest");
        JsonObject registration = registration(before, token(), ALL);
        assertEquals("sample-app", registration.get("app_id").getAsString());
        assertTrue(registration.has("user_agent"));
    }

    @Test
    public void refreshedTokenRegistersTheNewOneAndDeregistersTheOld() throws Exception {
        giveToken();
        String old = token();
        int before = PushService.registrations().size();

        // The wait expects two registrations after this point: the current token with all tags,
        // and the earlier token with an empty tag array, which is how the old one is deregistered.
        FirebaseInstanceId.getInstance().startSync();
        deliverToDeclaredService(TOKEN_EVENT, null);
        registration(before, token(), ALL);
        registration(before, old, "[]");
    }

    @Test
    public void issueMessageDownloadsTheIssueNotifiesAndIsAcknowledged() throws Exception {
        giveToken();
        Bundle message = new Bundle();
        message.putString("issue_guid", "sample-issue-0001");
        message.putString("task_id", "task-17");
        deliverToDeclaredService(MESSAGE_EVENT, message);

        // Stops at the first acknowledgement for task-17; the wait succeeds only if that one names
        // the current token, otherwise polling goes on.
        waitUntil("the acknowledgement", () -> {
            for (JsonObject acknowledgement : PushService.acknowledgements()) {
                if (acknowledgement.get("task_id").getAsString().equals("task-17")) {
                    return acknowledgement.get("firebase_registration_id").getAsString().equals(token());
                }
            }
            return false;
        });
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, the one for the downloaded issue.
        waitUntil("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(shadowOf(notification).getContentText().toString().contains("Sample Magazine 3/2019"));
        // Tapping the notification opens the library activity.
        assertEquals(LibraryActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationMessageShowsItsTextAsAToast() throws Exception {
        // No token is given here: a message with a notification body is shown as a toast without
        // any registration.
        Bundle message = new Bundle();
        message.putString("gcm.notification.body", "A new issue is out");
        deliverToDeclaredService(MESSAGE_EVENT, message);
        // Checked right after delivery with no wait, so the toast must be shown during delivery.
        assertEquals("A new issue is out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningAutomaticDownloadOffRegistersWithoutIt() throws Exception {
        giveToken();
        ActivityController<LibraryActivity> library = openTab(RuntimeEnvironment.getApplication()
                .getString(R.string.ui_menu_title_settings));
        Switch automaticDownloads = library.get().findViewById(R.id.settings_switch_automatic_downloads);
        assertTrue(automaticDownloads.isChecked());
        int before = PushService.registrations().size();

        automaticDownloads.performClick();
        // The click both stores the setting and triggers a new registration, expected with an
        // empty tag array.
        assertFalse(UserProfile.newInstance(library.get()).isAutomaticIssueDownloadEnabled());
        registration(before, token(), "[]");
    }

    @Test
    public void withoutARegistrationUrlRequestsWaitForTheNextConfig() throws Exception {
        String served;
        // Fetches the app config as the server serves it, so it can be altered and fed back to the
        // app.
        try (InputStream in = new URL(StubServer.start().baseUrl() + "dist/?bundle_identifier=x").openStream()) {
            served = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject config = new JsonParser().parse(served).getAsJsonObject();
        // Without registration_url the push config has nowhere to register, so the token must be
        // held back.
        config.getAsJsonObject("push_notifications_configuration").remove("registration_url");
        AppConfigUpdate.INSTANCE.setAppConfig(config.toString(), null);
        FirebaseInstanceId.getInstance().startSync();
        int before = PushService.registrations().size();

        deliverToDeclaredService(TOKEN_EVENT, null);
        // Runs the main looper for about half a second (50 rounds of idle plus 10 ms each), time
        // in which a registration would otherwise have gone out.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the whole list, not just entries after before: the current token must not have
        // been registered at all.
        for (JsonObject registration : PushService.registrations()) {
            assertNotEquals(token(), registration.get("firebase_registration_id").getAsString());
        }

        // A fresh sync restores the served config with its URL, and the held-back registration of
        // the current token then arrives.
        syncAll(application());
        registration(before, token(), ALL);
    }
}
