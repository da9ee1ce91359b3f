/*
 * Filters a list of issues by publish day. For the product tags given, only issues published on
 * the same calendar day as a filter date are kept, while issues of any other product pass through
 * unchanged. Day equality is judged in one named timezone, and the input order is preserved.
 */
package fi.selbenix.maggio.library.loader;

import fi.selbenix.maggio.library.ui.DatabaseIssue;
import fi.selbenix.richiekit.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DatabaseIssueUtils {

    /**
     * Locale.US keeps this pattern's parsing and formatting independent of the device locale.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

    public static List<DatabaseIssue> filterIssuesByTagOrDate(List<DatabaseIssue> issues, String[] publishDateAdditionalSecondaryProducts, String publishDateTimezone, SimpleDateFormat dateFormat, Date filterDate) {

        // The tag array must not be null, since Arrays.asList throws on a null array.
        List<String> publishDateProducts = Arrays.asList(publishDateAdditionalSecondaryProducts);
        List<DatabaseIssue> filteredIssues = new ArrayList<>();

        // An unrecognised timezone ID makes TimeZone.getTimeZone fall back to GMT. Both calendars
        // use the same zone, so a publish time of 23:30 UTC counts as the next day when the zone
        // is two hours ahead.
        final Calendar today = Calendar.getInstance(TimeZone.getTimeZone(publishDateTimezone));
        today.setTime(filterDate);
        final Calendar otherDate = Calendar.getInstance(TimeZone.getTimeZone(publishDateTimezone));

        for (DatabaseIssue issue : issues) {
            // Only issues of the listed products are filtered by date; all others are kept.
            if (publishDateProducts.contains(issue.getProductTag())) {
                // Check if the published date is on the filter date, using the configured timezone
                try {
                    otherDate.setTime(dateFormat.parse(issue.getPublishDate()));
                } catch (ParseException e) {
                    Log.error(e);
                    // An unparseable publish date drops the issue, because continue skips both
                    // adds.
                    continue;
                }
                boolean sameDay = (today.get(Calendar.YEAR) == otherDate.get(Calendar.YEAR)) &&
                        (today.get(Calendar.MONTH) == otherDate.get(Calendar.MONTH)) &&
                        (today.get(Calendar.DAY_OF_MONTH) == otherDate.get(Calendar.DAY_OF_MONTH));

                if (sameDay) {
                    filteredIssues.add(issue);
                }
            } else {
                filteredIssues.add(issue);
            }
        }
        return filteredIssues;
    }
}
