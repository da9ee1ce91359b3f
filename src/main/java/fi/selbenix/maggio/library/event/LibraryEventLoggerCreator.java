/*
 * Factory with one method per analytics backend; each returns a new logger that has not been
 * started, and LibraryEventLoggersCreator calls onCreate on it.
 */
package fi.selbenix.maggio.library.event;

import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

/**
 * Makes the event loggers of each analytics backend.
 */
public class LibraryEventLoggerCreator {

    public LibraryEventLogger createLocalyticsEventLogger() {
        return new LocalyticsEventLogger();
    }

    public LibraryEventLogger createHttpEventLogger(HttpAnalyticsConfiguration configuration, String userIdentifierToken, IUrlDownloadQueue downloadQueue) {
        return new HttpEventLogger(configuration, userIdentifierToken, downloadQueue);
    }
}
