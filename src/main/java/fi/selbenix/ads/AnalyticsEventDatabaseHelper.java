/*
 * Creates and migrates one SQLite database per app identifier that holds queued analytics events,
 * stored tokens, network events and ad inventory events. The nested BaseColumns classes hold the
 * table and column names that other code uses in its queries. onCreate builds every table for the
 * current version, and onUpgrade adds only the tables an older file lacks. Each event table gets
 * an insert trigger that caps its row count. recreateDatabase deletes the file and reopens it
 * through this helper, so onCreate runs again.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;

class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The app identifier and a dot are put before this name in the constructor, so each app
     * identifier gets its own database file.
     */
    static final String BASE_DATABASE_FILENAME = "richie-events.db";

    private static final class Versions {
        static final int LAUNCH = 1;
        static final int NETWORK_EVENTS = 2;
        static final int AD_INVENTORY = 3;

        /**
         * SQLiteOpenHelper compares CURRENT with the version stored in the file, so raising it
         * runs onUpgrade, which must then create whatever the new version adds.
         */
        private static final int CURRENT = AD_INVENTORY;
    }

    static class Event implements BaseColumns {

        static final String TABLE_NAME = "EVENTS";

        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_TOKEN = "TOKEN";

    }

    static class Token implements BaseColumns {

        static final String TABLE_NAME = "TOKENSTORE";

        static final String COLUMN_TOKEN = "TOKEN";

    }

    static class NetworkEvent implements BaseColumns {

        static final String TABLE_NAME = "NETWORKEVENT";

        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";

    }

    static class AdInventoryEvent implements BaseColumns {

        static final String TABLE_NAME = "ADINVENTORYEVENT";

        static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";

    }

    AnalyticsEventDatabaseHelper(String appIdentifier, Context context) {
        super(context, appIdentifier + "." + BASE_DATABASE_FILENAME, null, Versions.CURRENT);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createBaseTables(db);
        createNetworkEventsTable(db);
        createAdInventoryEventsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);
        if (oldVersion < Versions.AD_INVENTORY) {
            // A version 1 file lacks both later tables, while a version 2 file lacks only the ad
            // inventory table: with oldVersion 2 this branch is skipped and only
            // createAdInventoryEventsTable runs.
            if (oldVersion < Versions.NETWORK_EVENTS) {
                createNetworkEventsTable(db);
            }
            if (oldVersion < Versions.AD_INVENTORY) {
                createAdInventoryEventsTable(db);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening a file written by a higher version therefore throws instead of opening the
        // database.
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if " +
                "you need to downgrade.");
    }

    private static void createBaseTables(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow and are not reused, which the limit trigger relies on when
        // it counts back from the largest id.
        db.execSQL("CREATE TABLE " +
                Event.TABLE_NAME + " (" +
                Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Event.COLUMN_NAME + " TEXT NOT NULL," +
                Event.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                Event.COLUMN_PARAMETERS + " TEXT," +
                Event.COLUMN_TOKEN + " TEXT" +
                ")");

        db.execSQL("CREATE TABLE " +
                Token.TABLE_NAME + " (" +
                Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL" +
                ")");

        // The token table gets no trigger, because its rows are keyed by the token text rather
        // than a growing id.
        createEventLimitTrigger(db, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    private static void createNetworkEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                NetworkEvent.TABLE_NAME + " (" +
                NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NetworkEvent.COLUMN_NAME + " TEXT NOT NULL," +
                NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                NetworkEvent.COLUMN_PARAMETERS + " TEXT" +
                ")");

        createEventLimitTrigger(db, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    private static void createAdInventoryEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                AdInventoryEvent.TABLE_NAME + " (" +
                AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL," +
                AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL" +
                ")");

        createEventLimitTrigger(db, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    // Keeps at most the newest 10000 rows in the given table.
    private static void createEventLimitTrigger(SQLiteDatabase db, String triggerName, String tableName, String idName) {
        // With a largest id of 10005 the trigger deletes ids up to 5. If the ids have no gaps, ids
        // 6 to 10005 remain.
        db.execSQL("create trigger " + triggerName + " after insert on " + tableName +
                " begin" +
                " delete from " + tableName +
                " where " + idName + " <= (select max(" + idName + ")" +
                " from " + tableName + ")" +
                " - 10000; end;");
    }

    SQLiteDatabase recreateDatabase(SQLiteDatabase oldDb) {
        oldDb.close();
        // The path is read from the closed handle, and the file is deleted before reopening.
        // getWritableDatabase then finds no file and runs onCreate with the current schema.
        File file = new File(oldDb.getPath());
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase newDb = getWritableDatabase();
        // Checks that the helper returned a new connection rather than the handle that was just
        // closed.
        Assertions.assertTrue(oldDb != newDb);
        return newDb;
    }
}
