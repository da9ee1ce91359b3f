/*
 * Records ad inventory events (display opportunities, ad appearances and ad disappearances) within
 * sessions, and later folds them into one summary event per session. Logging methods tag each
 * event with the current session identifier and a timestamp in seconds, then insert it as a row of
 * ADINVENTORYEVENT through the event store. Events logged before the store exists are queued and
 * handed over in order by onAnalyticsLoggerInitCompleted. Consolidation reads every row in
 * insertion order, groups the rows into sessions, writes the summaries and deletes the rows.
 * Fields named ForDatabaseThread are read and written only inside runnables given to
 * EventStore.execute, and they carry the open session from one consolidation to the next.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the RichieKit Ad Inventory Analytics API.
 *
 * @exclude
 */
class AdInventoryAnalytics implements EventStorePlugin {

    /**
     * Each type string is stored as the only element of the row's name array and is matched again
     * during consolidation, so changing one would leave rows already stored as unknown types.
     */
    private static final String EVENT_TYPE_DISPLAY_OPPORTUNITY = "display_opportunity";
    private static final String EVENT_TYPE_AD_APPEAR = "ad_appear";
    private static final String EVENT_TYPE_AD_DISAPPEAR = "ad_disappear";
    private static final String EVENT_TYPE_SESSION_BEGIN = "session_begin";
    private static final String EVENT_TYPE_SESSION_END = "session_end";

    private static final String EVENT_PARAM_KEY_SESSION_IDENTIFIER = "session";
    private static final String EVENT_PARAM_KEY_SLOT = "slot";

    private final UuidProvider mUuidProvider;
    private final Clock mClock;
    /**
     * Stays set after endSession, so later slot events still carry the ended session's identifier
     * instead of failing.
     */
    private String mCurrentSessionIdentifier;
    private boolean mIsSessionOpen;

    /**
     * Holds each event, with its optional database-thread runnable, that was created before
     * onAnalyticsLoggerInitCompleted supplied the store.
     */
    private final List<EventRunnableWrapper> mPendingEvents = new ArrayList<>();

    private String mCurrentSessionIdentifierForDatabaseThread;
    private Session mLastDumpedSessionForDatabaseThread;
    private EventStore mEventStore;

    AdInventoryAnalytics(UuidProvider uuidProvider, Clock clock) {
        mUuidProvider = uuidProvider;
        mClock = clock;
    }

    // =============================================================================================
    // Event logging methods
    // =============================================================================================

    void logAdDisplayOpportunityEvent(String slotIdentifier) {
        // Only display opportunities reject a null or empty slot; the appear and disappear methods
        // pass any slot value through.
        if (slotIdentifier == null || slotIdentifier.length() == 0) {
            throw new IllegalArgumentException("Slot identifier cannot be empty.");
        }
        addEvent(slotIdentifier, EVENT_TYPE_DISPLAY_OPPORTUNITY);
    }

    void logAdAppearanceEvent(String slotIdentifier) {
        addEvent(slotIdentifier, EVENT_TYPE_AD_APPEAR);
    }

    void logAdDisappearanceEvent(String slotIdentifier) {
        addEvent(slotIdentifier, EVENT_TYPE_AD_DISAPPEAR);
    }

    void startSession() {
        // The check uses the open flag, so starting again after endSession is allowed and takes a
        // fresh identifier from the provider.
        if (mIsSessionOpen) {
            throwInvalidSessionStateException("Richie Ad Inventory Analytics session is already open.");
        }
        mCurrentSessionIdentifier = mUuidProvider.getUuid();
        mIsSessionOpen = true;
        // Log event
        final String currentSessionIdentifier = mCurrentSessionIdentifier;
        // The runnable runs just before the begin row is inserted. It makes this session the
        // database thread's current one and drops the carried-over session, so the next
        // consolidation starts from this begin row.
        addLifecycleEvent(mEventStore, mCurrentSessionIdentifier, EVENT_TYPE_SESSION_BEGIN,
                mPendingEvents, mClock, new Runnable() {
                    @Override
                    public void run() {
                        mCurrentSessionIdentifierForDatabaseThread = currentSessionIdentifier;
                        mLastDumpedSessionForDatabaseThread = null;
                    }
                });
    }

    void endSession() {
        // Before any startSession there is no identifier, so this throws; after one end, the flag
        // check makes a second end throw as well.
        if (mCurrentSessionIdentifier == null) {
            throwSessionNotOpenExceptionWithInstructions();
        }
        if (!mIsSessionOpen) {
            throwSessionNotOpenExceptionWithInstructions();
        }
        mIsSessionOpen = false;
        // Log event
        addLifecycleEvent(mEventStore, mCurrentSessionIdentifier, EVENT_TYPE_SESSION_END,
                mPendingEvents, mClock, null);
    }

    private void addEvent(String slotIdentifier, String eventType) {
        // Check
        if (mCurrentSessionIdentifier == null) {
            // Logging before the first session throws, while logging after endSession only warns
            // and still records the event.
            throwSessionNotOpenExceptionWithInstructions();
        }
        if (!mIsSessionOpen) {
            Log.warn("Session not open when logging ad inventory event for slot: "
                    + slotIdentifier);
        }
        // Create event and add
        Event event;
        try {
            JSONArray eventNamePath = new JSONArray();
            eventNamePath.put(eventType);
            JSONObject parameters = new JSONObject();
            parameters.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, mCurrentSessionIdentifier);
            parameters.put(EVENT_PARAM_KEY_SLOT, slotIdentifier);
            JSONObject eventJson = new JSONObject();
            eventJson.put("name", eventNamePath);
            eventJson.put("parameters", parameters);
            // A stored row looks like name ["ad_appear"] with parameters {"session": id, "slot":
            // "s1"} and a date in seconds.
            event = Event.createEventWithTimestamp(eventJson,
                    Helpers.getDateAsSeconds(mClock.getCurrentDate()));
        } catch (Exception e) {
            // A JSON failure only logs and drops this one event.
            Log.error(e);
            return;
        }
        // Store the event, or queue it until the event store is available
        addEvent(mEventStore, event, mPendingEvents, null);
    }

    private static void throwSessionNotOpenExceptionWithInstructions() {
        throwInvalidSessionStateException("Richie Ad Inventory Analytics session not open.");
    }

    private static void throwInvalidSessionStateException(String message) {
        throw new IllegalStateException(
                // Message
                message
                        + "\n\n"
                        // Instructions
                        + "Make sure that AdManager has been initialized in Application.onCreate().\n"
                        + "Please see http://developer.adsdk.example/android for details.\n\n");
    }


    // =============================================================================================
    // Event storage
    // =============================================================================================

    private static void addLifecycleEvent(EventStore eventStore, String currentSessionIdentifier,
                                          String eventType, List<EventRunnableWrapper> pendingEvents,
                                          Clock clock, Runnable dbThreadRunnable) {
        // Create lifecycle event
        Event event = createSessionLifecycleEvent(currentSessionIdentifier, eventType, clock);
        // When the lifecycle event can't be built it is not stored, and for a session begin its
        // runnable never runs either, so the database-thread state stays on the previous session.
        if (event != null) {
            addEvent(eventStore, event, pendingEvents, dbThreadRunnable);
        }
    }

    private static void addEvent(EventStore eventStore, final Event event,
                                 List<EventRunnableWrapper> pendingEvents, final Runnable dbThreadRunnable) {
        if (eventStore != null) {
            eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
                @Override
                public final void run(SQLiteDatabase database) {
                    // The state update runs in the same callback just before the insert, so state
                    // changes and rows happen in one consistent order on the database side.
                    if (dbThreadRunnable != null) {
                        dbThreadRunnable.run();
                    }
                    ContentValues values = new ContentValues();
                    values.put("EVENTTYPE", event.nameJSON);
                    values.put("PARAMETERS", event.parametersJSON);
                    values.put("DATE", event.timestamp);
                    database.insert("ADINVENTORYEVENT", null, values);
                }
            });
        } else {
            // The runnable is queued with its event, so a begin queued before the store exists
            // still updates the database-thread state when it is flushed.
            pendingEvents.add(new EventRunnableWrapper(event, dbThreadRunnable));
        }
    }

    private static Event createSessionLifecycleEvent(String currentSessionIdentifier,
                                                     String eventType, Clock clock) {
        Event event = null;
        try {
            JSONArray eventNamePath = new JSONArray();
            eventNamePath.put(eventType);
            JSONObject parameters = new JSONObject();
            parameters.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, currentSessionIdentifier);
            JSONObject eventJson = new JSONObject();
            eventJson.put("name", eventNamePath);
            eventJson.put("parameters", parameters);
            event = Event.createEventWithTimestamp(eventJson,
                    Helpers.getDateAsSeconds(clock.getCurrentDate()));
        } catch (Exception e) {
            Log.error(e);
        }
        return event;
    }

    @Override
    public void onAnalyticsLoggerInitCompleted(EventStore eventStore) {
        mEventStore = eventStore;
        // With a non-null store, addEvent never appends to the list, so the list can be iterated
        // while events are re-added. Events are handed over in their original order, and the list
        // is cleared only afterwards.
        for (EventRunnableWrapper eventRunnableWrapper : mPendingEvents) {
            addEvent(mEventStore, eventRunnableWrapper.event, mPendingEvents,
                    eventRunnableWrapper.dbThreadRunnable);
        }
        mPendingEvents.clear();
    }

    @Override
    public void onConsolidateEvents(final EventStore eventStore) {
        eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
            @Override
            public void run(SQLiteDatabase database) {
                // Get ad inventory sessions
                List<Session> sessions =
                        getAdInventorySessions(database, mLastDumpedSessionForDatabaseThread,
                                mCurrentSessionIdentifierForDatabaseThread);
                // Write one consolidated event per session
                database.beginTransaction();
                try {
                    for (Session session : sessions) {
                        // Every summary is stamped with the consolidation time; the session's own
                        // start and end stay inside its parameters.
                        long timestamp = Helpers.getDateAsSeconds(mClock.getCurrentDate());
                        eventStore.addEvent(session.createEvent(timestamp));
                    }
                    // Copy last session
                    if (sessions.size() > 0) {
                        mLastDumpedSessionForDatabaseThread = new Session(sessions.get(sessions.size() - 1));
                        mLastDumpedSessionForDatabaseThread.inventoryEvents.clear();
                    } else {
                        // With nothing carried over, rows logged before the next begin are
                        // reported as having no session and are dropped.
                        mLastDumpedSessionForDatabaseThread = null;
                    }
                    // Remove all consolidated events
                    database.delete("ADINVENTORYEVENT", null, null);
                    // The success mark comes after the delete, so an exception rolls the delete
                    // back when endTransaction runs, and the rows remain for the next run.
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.error(e);
                } finally {
                    database.endTransaction();
                }
                // VACUUM must run outside a transaction in SQLite; it reclaims the space the
                // delete freed.
                database.execSQL("VACUUM");
            }
        });
    }

    private static List<Session> getAdInventorySessions(SQLiteDatabase database,
                                                        Session lastDumpedSession,
                                                        String currentSessionIdentifier) {
        // Ordering by _id replays rows in insertion order, which the session grouping below
        // depends on.
        Cursor cursor =
                database.query("ADINVENTORYEVENT", null, null, null, null, null, "_id", null);
        // Convert events to JSON, aggregate into sessions
        List<Session> sessions = new ArrayList<>();
        Session currentSession;
        if (lastDumpedSession != null) {
            // Starts from a copy of the carried-over session, so rows in this batch that come
            // before any begin row attach to it.
            currentSession = new Session(lastDumpedSession);
        } else {
            currentSession = null;
        }
        if (cursor.moveToFirst()) {
            do {
                Event event = getAdInventoryEvent(cursor);
                // Get event parameters and event type
                JSONObject parameters;
                String eventType;
                try {
                    parameters = new JSONObject(event.parametersJSON);
                    eventType = new JSONArray(event.nameJSON).getString(0);
                } catch (Exception e) {
                    Log.error(e);
                    continue;
                }
                // Create session
                if (EVENT_TYPE_SESSION_BEGIN.equals(eventType)) {
                    // A begin row that arrives while the previous session was never added closes
                    // that session with a JSON null end, marking it as not properly ended.
                    // contains compares by identity, so a session already added by its end row is
                    // not added twice.
                    if (currentSession != null && !sessions.contains(currentSession)) {
                        // Session wasn't terminated properly. Use null as the end time.
                        if (currentSession.endTime == null) {
                            currentSession.endTime = JSONObject.NULL;
                        }
                        sessions.add(currentSession);
                        currentSession = null;
                    }
                    // Create new
                    String sessionIdentifier;
                    try {
                        sessionIdentifier = parameters.getString(EVENT_PARAM_KEY_SESSION_IDENTIFIER);
                    } catch (Exception e) {
                        Log.error(e);
                        continue;
                    }
                    currentSession = new Session(sessionIdentifier, event.timestamp);
                } else if (EVENT_TYPE_SESSION_END.equals(eventType)) {
                    if (currentSession == null) {
                        Log.error("No session open for end session event at ' " + event.timestamp
                                + ": " + parameters.toString());
                        continue;
                    }
                    // The session is added but stays current, so inventory rows that arrive before
                    // the next begin still land in the object already in the list.
                    currentSession.endTime = event.timestamp;
                    sessions.add(currentSession);
                } else if (EVENT_TYPE_DISPLAY_OPPORTUNITY.equals(eventType)) {
                    if (currentSession == null) {
                        Log.error("No session open for display opportunity event at ' " + event.timestamp
                                + ": " + parameters.toString());
                        continue;
                    }
                    String slotIdentifier;
                    try {
                        slotIdentifier = parameters.getString(EVENT_PARAM_KEY_SLOT);
                    } catch (Exception e) {
                        Log.error(e);
                        continue;
                    }
                    // Each inventory entry becomes {timestamp, slot, type}, using the camel-case
                    // types displayOpportunity, adAppear and adDisappear rather than the stored
                    // row names.
                    Map<String, Object> eventDescription = new HashMap<>();
                    eventDescription.put("timestamp", event.timestamp);
                    eventDescription.put("slot", slotIdentifier);
                    eventDescription.put("type", "displayOpportunity");
                    currentSession.inventoryEvents.add(eventDescription);
                } else if (EVENT_TYPE_AD_APPEAR.equals(eventType)) {
                    if (currentSession == null) {
                        Log.error("No session open for inventory event at ' " + event.timestamp
                                + ": " + parameters.toString());
                        continue;
                    }
                    String slotIdentifier;
                    try {
                        slotIdentifier = parameters.getString(EVENT_PARAM_KEY_SLOT);
                    } catch (Exception e) {
                        Log.error(e);
                        continue;
                    }
                    Map<String, Object> eventDescription = new HashMap<>();
                    eventDescription.put("timestamp", event.timestamp);
                    eventDescription.put("slot", slotIdentifier);
                    eventDescription.put("type", "adAppear");
                    currentSession.inventoryEvents.add(eventDescription);
                } else if (EVENT_TYPE_AD_DISAPPEAR.equals(eventType)) {
                    if (currentSession == null) {
                        Log.error("No session open for inventory event at ' " + event.timestamp
                                + ": " + parameters.toString());
                        continue;
                    }
                    String slotIdentifier;
                    try {
                        slotIdentifier = parameters.getString(EVENT_PARAM_KEY_SLOT);
                    } catch (Exception e) {
                        Log.error(e);
                        continue;
                    }
                    Map<String, Object> eventDescription = new HashMap<>();
                    eventDescription.put("timestamp", event.timestamp);
                    eventDescription.put("slot", slotIdentifier);
                    eventDescription.put("type", "adDisappear");
                    currentSession.inventoryEvents.add(eventDescription);
                } else {
                    Log.error("Unknown event type: " + eventType);
                    continue;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Add the last session unless it was already written
        if (currentSession != null) {
            // Identity check: the last session is added unless its end row already placed it at
            // the tail of the list.
            if (sessions.size() == 0 || sessions.get(sessions.size() - 1) != currentSession) {
                // A trailing session other than the database thread's current one gets a JSON null
                // end. The current one keeps its end as it is, usually unset, so its summary has
                // no end. Example: rows begin S1, appear, begin S2, appear, with current S2: S1
                // closes with a null end at S2's begin, and S2 is added without an end.
                if (!currentSession.identifier.equals(currentSessionIdentifier)) {
                    currentSession.endTime = JSONObject.NULL;
                }
                sessions.add(currentSession);
            }
        }
        return sessions;
    }

    private static Event getAdInventoryEvent(Cursor cursor) {
        // Reads back the three columns that addEvent wrote for each row.
        String nameJSON = cursor.getString(cursor.getColumnIndex("EVENTTYPE"));
        String parametersJSON = cursor.getString(cursor.getColumnIndex("PARAMETERS"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("DATE"));
        return Event.createEventWithTimestamp(nameJSON, parametersJSON, timestamp);
    }


    // =============================================================================================
    // Helper classes
    // =============================================================================================

    private static class Session {

        final String identifier;
        final List<Map<String, Object>> inventoryEvents = new ArrayList<>();
        final long startTime;
        /**
         * Holds a long end timestamp, JSONObject.NULL for a session that was never ended properly,
         * or null while still open; createEvent leaves out the end member only in the null case.
         */
        Object endTime;

        Session(String identifier, long startTime) {
            this.identifier = identifier;
            this.startTime = startTime;
        }

        Session(Session sessionToClone) {
            this.identifier = sessionToClone.identifier;
            this.startTime = sessionToClone.startTime;
            this.endTime = sessionToClone.endTime;
            // The list is new but each event map is shared, so clearing the copy's list leaves the
            // source session's list intact.
            for (Map<String, Object> inventoryEvent : sessionToClone.inventoryEvents) {
                this.inventoryEvents.add(inventoryEvent);
            }
        }

        /**
         * Produces name ["fi.selbenix.adinventory"] with parameters {sessionIdentifier, start,
         * adInventoryEvents: [...], end}.
         */
        Event createEvent(long timestamp) throws JSONException {
            JSONArray namePath = new JSONArray();
            namePath.put("fi.selbenix.adinventory");
            JSONObject parameters = new JSONObject();
            parameters.put("sessionIdentifier", identifier);
            parameters.put("start", startTime);
            JSONArray adInventory = new JSONArray();
            for (Map<String, Object> inventoryEvent : inventoryEvents) {
                adInventory.put(new JSONObject(inventoryEvent));
            }
            parameters.put("adInventoryEvents", adInventory);
            // Example: parameters {"sessionIdentifier": "u", "start": 100, "adInventoryEvents":
            // [...], "end": 160} under the name ["fi.selbenix.adinventory"].
            if (endTime != null) {
                parameters.put("end", endTime);
            }
            return Event.createEventWithTimestamp(namePath.toString(),
                    parameters.toString(), timestamp);
        }
    }

    /**
     * Pairs a queued event with the runnable that must run just before that event's row is
     * inserted.
     */
    private static class EventRunnableWrapper {
        final Event event;
        final Runnable dbThreadRunnable;

        EventRunnableWrapper(Event event, Runnable dbThreadRunnable) {
            this.event = event;
            this.dbThreadRunnable = dbThreadRunnable;
        }
    }

    /**
     * Supplies the identifier for each new session in startSession.
     */
    interface UuidProvider {
        String getUuid();
    }

}
