package fi.selbenix.ads.interfaces;

import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.Event;

/**
 * The analytics event database as the event store plugins see it: work queued with execute runs
 * on the database thread, where addEvent may be called.
 */
public interface EventStore {
    interface AsyncDatabaseRunnable {
        void run(SQLiteDatabase database);
    }

    void execute(AsyncDatabaseRunnable asyncDatabaseRunnable);

    void addEvent(Event event);
}
