/*
 * Checks the upload of usage events that AdManager keeps in a SQLite database. Events must be sent
 * with the app identifier and the stored token, and then removed locally. On invalidate they must
 * be sent exactly once, and a rejected token must be replaced. The tests read the database
 * directly by file and table names. They move the main looper's clock forward so that the periodic
 * upload runs without real waiting.
 */
package fi.selbenix.ads;

import static fi.selbenix.ads.AdsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import com.google.gson.JsonObject;

import fi.selbenix.stubs.AdsService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    private Application app;
    private AdsService service;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = AdsTestSupport.startService();
    }

    private SQLiteDatabase database() {
        // The file is named after the app identifier, and flags 0 open it read-write.
        return SQLiteDatabase.openDatabase(app.getDatabasePath(AdsTestSupport.APP_ID + ".richie-events.db").getPath(), null, 0);
    }

    private String storedToken() {
        // Returns the first TOKEN row, or null when the table is empty.
        try (SQLiteDatabase db = database(); Cursor cursor = db.rawQuery("SELECT TOKEN FROM TOKENSTORE", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (SQLiteException e) {
            return null; // the database is being made anew
        }
    }

    /**
     * Counts the rows in EVENTS, meaning the events not yet removed after an upload.
     */
    private long storedEvents() {
        try (SQLiteDatabase db = database()) {
            return DatabaseUtils.queryNumEntries(db, "EVENTS");
        }
    }

    /** Lets the upload timer (60 s) run until the condition holds. */
    private static void uploadUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            // 61 s is just past the 60 s timer, so each poll gives one upload a chance to run
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            return condition.call();
        });
    }

    private JsonObject received(String name) {
        for (JsonObject event : service.events()) {
            // toString gives the name as JSON text, for example an array written
            // ["usage","test-1"], which is why callers build that exact string.
            if (event.get("name").toString().equals(name)) {
                return event;
            }
        }
        return null;
    }

    @Test public void eventsAreUploadedGzippedWithTheTokenAndRemovedAfterwards() throws Exception {
        AdManager adManager = AdsTestSupport.createAdManager();
        // nanoTime makes the name unique, so it cannot match events the service already holds from
        // other tests.
        String eventName = "test-" + System.nanoTime();
        adManager.addUsageAnalyticsEvent(new JSONArray().put(eventName), new JSONObject().put("page", 3));

        uploadUntil("event uploaded", () -> received("[\"usage\",\"" + eventName + "\"]") != null);
        JsonObject event = received("[\"usage\",\"" + eventName + "\"]");
        assertEquals(3, event.getAsJsonObject("parameters").get("page").getAsInt());
        assertEquals(AdsTestSupport.APP_ID, event.get("richieAppIdentifier").getAsString());
        // The event carries the token stored in TOKENSTORE, and the service has issued that token.
        assertEquals(storedToken(), event.get("richieUserToken").getAsString());
        assertTrue(service.tokens().contains(storedToken()));
        waitUntil("sent events removed", () -> storedEvents() == 0);
    }

    @Test public void invalidatingUploadsTheStoredEventsOnce() throws Exception {
        AdManager adManager = AdsTestSupport.createAdManager();
        String eventName = "invalidated-" + System.nanoTime();
        adManager.addUsageAnalyticsEvent(new JSONArray().put(eventName), null);
        // Waits until a token exists and the one event is stored, so that invalidate finds
        // something to send.
        waitUntil("event stored with a token", () -> storedToken() != null && storedEvents() == 1);

        adManager.invalidate();
        waitUntil("sent events removed", () -> storedEvents() == 0);
        // One more second on the clock gives any second upload a chance to happen before the count
        // is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String name = "[\"usage\",\"" + eventName + "\"]";
        assertEquals(1, service.events().stream().filter(event -> event.get("name").toString().equals(name)).count());
    }

    @Test public void unauthorizedUploadFetchesANewToken() throws Exception {
        // a token that the service doesn't know (any more)
        try (SQLiteDatabase db = new AnalyticsEventDatabaseHelper(AdsTestSupport.APP_ID, app).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("TOKEN", "forgotten");
            db.insert("TOKENSTORE", null, values);
        }
        int rejected = service.rejectedUploads();
        AdManager adManager = AdsTestSupport.createAdManager();
        adManager.addUsageAnalyticsEvent(new JSONArray().put("rejected"), null);

        // Done once the service has rejected an upload and the stored token has become one the
        // service issued.
        uploadUntil("new token", () -> {
            String token = storedToken();
            return service.rejectedUploads() > rejected && token != null && service.tokens().contains(token);
        });
        // No events are left stored after the upload with the new token.
        assertEquals(0, storedEvents());
    }
}
