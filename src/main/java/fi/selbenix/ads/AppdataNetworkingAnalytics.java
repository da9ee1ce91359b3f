/*
 * Records one networking event per finished HTTP request in a NETWORKEVENT SQLite table, and on
 * consolidation moves those rows into the main event store. Events logged before the store arrives
 * through onAnalyticsLoggerInitCompleted are buffered in memory and replayed in order once it
 * does. logNetworkEvent builds a JSON event holding the URL, byte counts, latency, status, method,
 * a cellular-only flag and an allow-listed subset of headers. All database work runs as runnables
 * handed to EventStore.execute.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.richiekit.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppdataNetworkingAnalytics implements EventStorePlugin
{
    /**
     * Wrapped below in a one-element JSON array, the shape Event's constructor reads from the
     * "name" key.
     */
    private final String                    NETWORKING_EVENT_NAME = "appdatanetworking";

    /**
     * Holds events logged while mEventStore is still null; emptied after
     * onAnalyticsLoggerInitCompleted replays them.
     */
    private List<Event>                     mPendingEvents = new ArrayList<>();
    private EventStore                      mEventStore;
    private ConnectivityManager             mConnectivityManager;


    AppdataNetworkingAnalytics(Context context)
    {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // EventStorePlugin
    @Override
    public void onAnalyticsLoggerInitCompleted(EventStore eventStore)
    {
        // The store is assigned before the replay so addEvent takes the insert branch instead of
        // adding the same events back to the buffer.
        mEventStore = eventStore;
        for (Event event : mPendingEvents) {
            addEvent(event);
        }
        // Cleared after the loop finishes, because removing entries while iterating the list would
        // throw ConcurrentModificationException.
        mPendingEvents.clear();
    }

    @Override
    public void onConsolidateEvents(final EventStore eventStore)
    {
        eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
            @Override
            public void run(SQLiteDatabase database) {

                // Step 1: Get all networking events in the database
                ArrayList<Event> networkEvents = loadNetworkEvents(database);

                // Step 2: Add them to the event store
                database.beginTransaction();
                // Adding and deleting share one transaction: if any addEvent throws,
                // setTransactionSuccessful is never reached, the delete is rolled back, and the
                // rows stay for a later consolidation.
                try {
                    for (Event event : networkEvents) {
                        eventStore.addEvent(event);
                    }
                    // Step 3: Delete the networking events
                    database.delete("NETWORKEVENT", null, null);
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.error(e);
                } finally {
                    database.endTransaction();
                }

                // Runs after endTransaction because SQLite cannot VACUUM inside a transaction; it
                // reclaims the space freed by the delete.
                database.execSQL("VACUUM");
            }
        });
    }

    private static ArrayList<Event> loadNetworkEvents(SQLiteDatabase database)
    {
        // Ordered by _id, so events come back in insertion order.
        Cursor cursor = database.query("NETWORKEVENT", null, null, null, null, null, "_id", null);
        ArrayList<Event> events = new ArrayList<>();

        // moveToFirst returns false on an empty table, which yields an empty list and skips the
        // add loop.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Event event = getNetworkEventFromDatabase(cursor);
                events.add(event);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return events;
    }

    private static Event getNetworkEventFromDatabase(Cursor cursor)
    {
        // NAME and PARAMETERS hold JSON text and are passed through as strings with no parsing;
        // PARAMETERS may be null when the event had no parameters.
        String nameJSON = cursor.getString(cursor.getColumnIndex("NAME"));
        long date = cursor.getLong(cursor.getColumnIndex("DATE"));
        String parametersJSON = cursor.getString(cursor.getColumnIndex("PARAMETERS"));

        return Event.createEventWithTimestamp(nameJSON, parametersJSON, date);
    }

    void logNetworkEvent(final URL url, final String method, final int responseCode, final Map<String, String> requestHeaders, final Map<String, String> responseHeaders, final long latency, final long bytesSent, final long bytesReceived)
    {
        // The event takes the shape {"name": [...], "parameters": {...}}, which
        // Event.createEventWithCurrentTimestamp expects.
        JSONObject eventInfo = new JSONObject();
        JSONArray name = new JSONArray().put(NETWORKING_EVENT_NAME);
        JSONObject parameters = new JSONObject();

        try {
            parameters.put("url", url.toString());
            parameters.put("bytesSent", bytesSent);
            parameters.put("bytesReceived", bytesReceived);
            parameters.put("millisecondsTaken", latency);
            parameters.put("responseCode", responseCode);
            parameters.put("method", method);
            // Reflects the network at logging time, which may differ from the network the request
            // actually used.
            parameters.put("onlyCellularAvailable", isOnlyCellularAvailable());

            Map<String, String> requestHeadersToIncludeMap = filterRequestHeaders(requestHeaders);
            // The requestHeaders key is left out entirely when no header passes the filter;
            // responseHeaders below works the same way.
            if(!requestHeadersToIncludeMap.isEmpty()) {
                parameters.put("requestHeaders", new JSONObject(requestHeadersToIncludeMap));
            }

            Map<String, String> responseHeadersToIncludeMap = filterResponseHeaders(responseHeaders);
            if(!responseHeadersToIncludeMap.isEmpty()) {
                parameters.put("responseHeaders", new JSONObject(responseHeadersToIncludeMap));
            }

            eventInfo.put("name", name);
            eventInfo.put("parameters", parameters);
        } catch (JSONException exception) {
            Log.error("Cannot create networking event event", exception);
            // If the JSON cannot be built, the event is dropped with no retry.
            return;
        }

        try {
            // Stamped when it is logged, using Helpers.getDateAsSeconds.
            Event event = Event.createEventWithCurrentTimestamp(eventInfo);
            addEvent(event);
        } catch (JSONException exception) {
            Log.error(exception);
        }
    }

    // Private
    private void addEvent(final Event event)
    {
        if (mEventStore == null) {
            Log.debug("Event store has not yet been initialized.");
            // Buffered until onAnalyticsLoggerInitCompleted supplies a store.
            mPendingEvents.add(event);
        } else {
            // The insert runs asynchronously through the store; the NAME, PARAMETERS and DATE
            // columns are the ones getNetworkEventFromDatabase reads back.
            mEventStore.execute(new EventStore.AsyncDatabaseRunnable() {
                @Override
                public void run(SQLiteDatabase database) {
                    ContentValues values = new ContentValues();
                    values.put("NAME", event.nameJSON);
                    values.put("PARAMETERS", event.parametersJSON);
                    values.put("DATE", event.timestamp);

                    database.insert("NETWORKEVENT", null, values);
                }
            });
        }

    }

    private static Map<String, String> filterRequestHeaders(Map<String, String> requestHeaders) {
        Map<String, String> headersToIncludeMap = new HashMap<>();
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                String key = entry.getKey();
                // Keeps only headers whose names start with "if-", compared case-insensitively, so
                // "If-None-Match" and "If-Modified-Since" are kept and "Accept" is not. The key's
                // original case is preserved, and Locale.US keeps lowercasing independent of the
                // device locale.
                if (key != null && key.toLowerCase(Locale.US).startsWith("if-")) {
                    headersToIncludeMap.put(key, entry.getValue());
                }
            }
        }
        return headersToIncludeMap;
    }

    private static Map<String, String> filterResponseHeaders(Map<String, String> responseHeaders) {
        Map<String, String> headersToIncludeMap = new HashMap<>();
        if (responseHeaders != null) {
            List<String> cacheHeaders = Arrays.asList("cache-control", "etag", "expires", "last-modified");
            for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                String key = entry.getKey();
                // Keeps names starting with "cf-" plus the four cache headers, all matched
                // case-insensitively; "ETag" matches "etag", while "Content-Type" is dropped.
                if (key != null && (key.toLowerCase(Locale.US).startsWith("cf-") || cacheHeaders.contains(key.toLowerCase(Locale.US)))) {
                    headersToIncludeMap.put(key, entry.getValue());
                }
            }
        }
        return headersToIncludeMap;
    }

    private boolean isOnlyCellularAvailable()
    {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        // True only when an active network exists, is connected and is of mobile type; Wi-Fi or no
        // network gives false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
