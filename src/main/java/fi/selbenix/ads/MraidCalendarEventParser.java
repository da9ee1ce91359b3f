/*
 * Each parameter becomes an extra only when present; a missing key, or a date that no format
 * reads, adds nothing, so the intent may get any subset. putDate turns the text into epoch
 * milliseconds through parseDate.
 */
package fi.selbenix.ads;

import android.content.Intent;
import android.provider.CalendarContract;

import fi.selbenix.richiekit.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fills a calendar insert intent from the parameters of mraid.createCalendarEvent: description
 * (the title), summary, location, start and end (W3C dates such as 2024-05-01T10:00+02:00, or
 * milliseconds).
 */
class MraidCalendarEventParser {
    /**
     * Tried in order: with seconds, without seconds, then date only. A date-only value reads as
     * midnight in the default time zone.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd"};

    void createCalendarEvent(JSONObject mraidParameters, Intent insertIntent) {
        putString(mraidParameters, "description", insertIntent, CalendarContract.Events.TITLE);
        putString(mraidParameters, "summary", insertIntent, CalendarContract.Events.DESCRIPTION);
        putString(mraidParameters, "location", insertIntent, CalendarContract.Events.EVENT_LOCATION);
        putDate(mraidParameters, "start", insertIntent, CalendarContract.EXTRA_EVENT_BEGIN_TIME);
        putDate(mraidParameters, "end", insertIntent, CalendarContract.EXTRA_EVENT_END_TIME);
    }

    private static void putString(JSONObject parameters, String key, Intent intent, String extra) {
        String value = parameters.optString(key, null);
        if (value != null) {
            intent.putExtra(extra, value);
        }
    }

    private static void putDate(JSONObject parameters, String key, Intent intent, String extra) {
        String value = parameters.optString(key, null);
        Date date = value != null ? parseDate(value) : null;
        if (date != null) {
            intent.putExtra(extra, date.getTime());
        }
    }

    private static Date parseDate(String value) {
        // All digits means epoch milliseconds; a value with a sign or a decimal point goes on to
        // the date formats.
        if (value.matches("\\d+")) {
            return new Date(Long.parseLong(value));
        }
        // +02:00 and Z become +0200 and +0000, the zone forms that the pattern letter Z reads
        String normalized = value.replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : DATE_FORMATS) {
            try {
                // parse reads from the start and may ignore trailing text, so the first format
                // that fits wins, e.g. 2024-05-01 fails the first two and matches the third.
                // Locale.US keeps digits the same on every device.
                return new SimpleDateFormat(format, Locale.US).parse(normalized);
            } catch (ParseException e) {
                // try the next format
            }
        }
        Log.warn("Unknown calendar date: " + value);
        return null;
    }
}
