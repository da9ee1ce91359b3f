/*
 * Keeps a map from names to string values in memory, each entry paired with a last-access date,
 * and persists the whole map as a JSON file. Entries not read or written for more than 180 days
 * are dropped, both when the file is loaded and lazily on read. Every successful get refreshes the
 * access date, and every change queues a rewrite of the entire file on the executor. The clock is
 * injected, so expiry can be driven from outside. The store starts empty until readPersistedValues
 * loads the file.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.ReadingKeyValueStore;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

class KeyValueStore implements ReadingKeyValueStore
{
    /**
     * 1000*60*60*24*30*6 = 15,552,000,000 ms, which is 180 days. The 1000L makes the arithmetic
     * long; in int it would overflow, since the value exceeds 2^31.
     */
    private static final long SIX_MONTHS_MILLISECONDS = 1000L * 60 * 60 * 24 * 30 * 6;

    private final File mEntriesFile;
    private final Executor mExecutor;
    private final Clock mClock;

    private final Map<String, Entry> mEntries = new HashMap<>();


    KeyValueStore(File entriesFile, Executor executor, Clock clock)
    {
        mEntriesFile = entriesFile;
        mExecutor = executor;
        mClock = clock;
    }

    void readPersistedValues()
    {
        JSONObject json = Helpers.loadJsonObject(mEntriesFile);
        // When loadJsonObject returns null, the entries already in memory are left untouched.
        if (json == null) {
            return;
        }

        Map<String, Entry> validatedEntries = getValidatedEntries(json);
        Map<String, Entry> prunedEntries = getPrunedEntries(validatedEntries);

        // A successful load replaces the map wholesale instead of merging into it.
        mEntries.clear();
        mEntries.putAll(prunedEntries);
    }

    void clear()
    {
        mEntries.clear();
        persistValues();
    }

    void set(String name, String value)
    {
        // A null value removes the name, so null is never stored as a value.
        if (value != null) {
            Entry entry = new Entry(value, mClock.getCurrentDate());
            mEntries.put(name, entry);
        } else {
            mEntries.remove(name);
        }

        persistValues();
    }

    @Override
    public String get(String name)
    {
        String value = null;
        Entry entry = mEntries.get(name);

        if (entry != null) {
            // An expired entry is removed on read and the file is rewritten; the caller gets null,
            // just as for an unknown name.
            if (!isEntryValid(entry)) {
                mEntries.remove(name);
                persistValues();
            } else {
                // The value is then written back through set with the current date, so every
                // successful get also queues a file rewrite.
                value = entry.getValue();

                // keep the last access date up-to-date
                set(name, value);
            }
        }

        return value;
    }

    private boolean isEntryValid(Entry entry)
    {
        // Example: an entry last accessed 181 days ago is 15,638,400,000 ms old, which exceeds the
        // limit, so it is invalid. At exactly 180 days it is still valid because the comparison is
        // <=.
        return mClock.getCurrentDate().getTime() - entry.getLastAccessDate().getTime() <= SIX_MONTHS_MILLISECONDS;
    }

    private static Map<String, Entry> getValidatedEntries(JSONObject json)
    {
        Map<String, Entry> entries = new HashMap<>();

        Iterator<?> names = json.keys();
        while (names.hasNext()) {
            String name = (String) names.next();

            Entry entry;
            try {
                JSONObject entryObject = json.getJSONObject(name);
                entry = new Entry(entryObject);
            } catch (JSONException e) {
                Log.error(e);
                // One malformed entry discards every entry read so far and ends the loop, so the
                // load yields an empty map and readPersistedValues clears the store.
                entries.clear();
                break;
            }

            entries.put(name, entry);
        }

        return entries;
    }

    private Map<String, Entry> getPrunedEntries(Map<String, Entry> entries)
    {
        Map<String, Entry> validEntries = new HashMap<>();

        // Expiry is judged against the clock at load time, so stale entries never enter memory.
        for (String name : entries.keySet()) {
            Entry entry = entries.get(name);
            if (isEntryValid(entry)) {
                validEntries.put(name, entry);
            }
        }

        return validEntries;
    }

    private void persistValues()
    {
        // The JSON snapshot is built on the calling thread; only serializing and writing it run on
        // the executor.
        final JSONObject json = new JSONObject();

        for (String name : mEntries.keySet()) {
            Entry entry = mEntries.get(name);
            try {
                json.put(name, entry.getJsonObject());
            } catch (JSONException e) {
                Log.error(e);
                // If any entry fails to serialize, nothing is written for this change.
                return;
            }
        }

        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Helpers.saveStringToDisk(mEntriesFile, json.toString());
            }
        });
    }

    /**
     * A value paired with its last-access date, serialized as {"value": ..., "date": epoch
     * milliseconds}.
     */
    private static class Entry
    {
        static final String VALUE_KEY = "value";
        static final String LAST_ACCESS_DATE_KEY = "date";

        private final String mValue;
        private final Date mLastAccessDate;

        Entry(String value, Date lastAccessDate)
        {
            mValue = value;
            mLastAccessDate = lastAccessDate;
        }

        Entry(JSONObject json) throws JSONException
        {
            mValue = json.getString(VALUE_KEY);
            // The date is read as epoch milliseconds, matching the getTime() value that
            // getJsonObject writes.
            mLastAccessDate = new Date(json.getLong(LAST_ACCESS_DATE_KEY));
        }

        String getValue()
        {
            return mValue;
        }

        Date getLastAccessDate()
        {
            return mLastAccessDate;
        }

        JSONObject getJsonObject()
        {
            JSONObject json;
            try {
                json = new JSONObject();
                json.put(VALUE_KEY, mValue);
                json.put(LAST_ACCESS_DATE_KEY, mLastAccessDate.getTime());
            } catch (JSONException e) {
                Log.error(e);
                json = null;
            }
            return json;
        }
    }
}
