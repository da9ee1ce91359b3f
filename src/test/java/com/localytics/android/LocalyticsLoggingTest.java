/*
 * Checks that after a full sync the Localytics session is opened with the configured key. It also
 * checks that library events reach Localytics with some attributes dropped and durations put into
 * buckets.
 */
package com.localytics.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.selbenix.maggio.library.LibraryTestSupport;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app config's localytics_session_identifier makes the app hand its session and events to
 * Localytics. The test lies in the stand-in's package to read what it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalyticsLoggingTest {

    @Test
    public void theConfiguredSessionGetsTheEventsWithDownloadTimesInThirtySecondBuckets() throws Exception {
        assertTrue(LibraryTestSupport.syncAll(LibraryTestSupport.application()));
        assertEquals("sample-localytics-session", Localytics.sAppKey);
        assertTrue(Localytics.sSessionOpen);

        // The recorded lists are static and may already hold events from the sync, so the new
        // events are found by offset from the current size.
        int before = Localytics.sEventNames.size();
        LibraryAnalytics.write(LibraryEvent.create("Download completed").withAttribute("Duration", 75_000L));
        LibraryAnalytics.write(LibraryEvent.create("Did open issue").withAttribute("ProductName", "Sample Magazine")
                .withAttribute("IssueName", "Sample Magazine 3/2019").withAttribute("Tag", null));

        assertEquals("Download completed", Localytics.sEventNames.get(before));
        // 75,000 ms is 75 s, which falls in the 60-89 second bucket. The raw millisecond value is
        // not passed on.
        assertEquals(Collections.singletonMap("Duration", "60-89 seconds"), Localytics.sEventAttributes.get(before));
        assertEquals("Did open issue", Localytics.sEventNames.get(before + 1));
        // ProductName and the null-valued Tag are not forwarded, so only IssueName remains.
        assertEquals(Collections.singletonMap("IssueName", "Sample Magazine 3/2019"), Localytics.sEventAttributes.get(before + 1));
    }
}
