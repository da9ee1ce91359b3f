/*
 * Hooks that receive the EventStore after logger init and on event consolidation.
 */
package fi.selbenix.ads.interfaces;

public interface EventStorePlugin {
    void onAnalyticsLoggerInitCompleted(EventStore eventStore);

    void onConsolidateEvents(EventStore eventStore);
}
