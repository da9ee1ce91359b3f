/*
 * A singleton listener that turns the reader's navigation callbacks into LibraryEvents and writes
 * them through LibraryAnalytics. Every callback does nothing until configure has been called. When
 * durations are on, a page view is not written at once. It is held as the one pending event,
 * stamped with its start time. The next page navigation, thumbnail-grid opening, activity destroy
 * or logPendingEvents call closes it, adds the elapsed seconds and writes it. When durations are
 * off, page views are written at once. All state lives in the single enum instance, with no
 * synchronization.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.richiekit.Log;

import java.util.Date;

public enum AnalyticsEventWriter implements AnalyticsListener {

    INSTANCE;

    /**
     * A temporary attribute on the pending event that holds its start time in milliseconds. It is
     * removed before the event is written.
     */
    private static final String KEY_START_TIME = "start_time";
    /**
     * At most one page view waiting for its duration; null when none is pending.
     */
    private LibraryEvent mPendingPageViewEvent;
    private boolean mPageViewIncludesDuration = false;
    private boolean mConfigured = false;

    public final void configure(boolean pageViewIncludesDuration) {
        // A repeated call only logs, and the new flag still replaces the old one.
        if (mConfigured) {
            Log.debug("Already configured.");
        }
        mPageViewIncludesDuration = pageViewIncludesDuration;
        mConfigured = true;
    }

    @Override
    public final void onNavigatedToPage(
            AnalyticsInfo analyticsInfo,
            int pageInIssue,
            String articleTitle,
            String sectionTitle,
            String sectionName,
            String gesture,
            String orientation
    ) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("Page number: " + pageInIssue);
        final LibraryEvent event = LibraryEvent.create("Did navigate to page")
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation)
                .withAttribute("ProductName", analyticsInfo.getProductName())
                .withAttribute("IssueName", analyticsInfo.getIssueTitle())
                .withAttribute("IssuePageNumber", Integer.toString(pageInIssue + 1))
                .withAttribute("ProductTag", analyticsInfo.getProductTag())
                .withAttribute("IssuePageTitle", articleTitle)
                .withAttribute("IssuePageCategory", sectionTitle);
        if (mPageViewIncludesDuration) {
            final Date now = new Date();
            // The previous page view ends at this moment, so it is flushed before the new one
            // becomes pending, and both use the same timestamp.
            sendPendingPageViewEvent(now);
            addPageViewEvent(event, now);
        } else {
            LibraryAnalytics.write(event);
        }
    }

    @Override
    public final void onNavigatedToThumbnailGrid(
            AnalyticsInfo analyticsInfo,
            String gesture,
            String orientation
    ) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        Log.verbose("");
        final Date now = new Date();
        // Opening the grid ends the current page view. The grid itself gets no duration.
        sendPendingPageViewEvent(now);
        LibraryAnalytics.write(LibraryEvent.create("Did open TOC list"));
    }

    @Override
    public final void onRotated(
            AnalyticsInfo analyticsInfo,
            String orientation
    ) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        LibraryAnalytics.write(LibraryEvent.create("Did rotate to orientation")
                .withAttribute("Orientation", orientation));
    }

    @Override
    public final void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
        if (!mConfigured) {
            Log.debug("Not configured.");
            return;
        }
        final Date now = new Date();
        // Flushes the last page view so its duration is still written when the reading screen is
        // destroyed.
        sendPendingPageViewEvent(now);
    }

    private void sendPendingPageViewEvent(Date now) {
        if (mPendingPageViewEvent != null
                && mPendingPageViewEvent.getAttributes() != null
                && mPendingPageViewEvent.getAttributes().containsKey(KEY_START_TIME)
        ) {
            final long start = (long) mPendingPageViewEvent.getAttributes().get(KEY_START_TIME);
            // Integer division cuts the result to whole seconds. For example, a start of 10,000 ms
            // and a now of 12,999 ms give 2.
            final long duration = (now.getTime() - start) / 1000;
            // A clock moved backwards gives a negative duration. The event then stays pending with
            // its original start time, and a later flush measures again from that same start.
            if (duration < 0) {
                Log.warn("Invalid duration: " + duration);
                return;
            }
            // The start time is removed so it is not sent as an attribute.
            mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
            LibraryAnalytics.write(mPendingPageViewEvent.withAttribute("PageViewDuration", duration));
            mPendingPageViewEvent = null;
        }
    }

    private void addPageViewEvent(LibraryEvent event, Date now) {
        // This replaces any pending event without writing it, so callers flush first.
        mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, now.getTime());
    }

    public final void logPendingEvents() {
        // Unlike the callbacks, this does not check mConfigured. With no pending event it does
        // nothing.
        sendPendingPageViewEvent(new Date());
    }
}
