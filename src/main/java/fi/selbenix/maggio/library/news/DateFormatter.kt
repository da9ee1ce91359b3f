/*
 * Formats a date as a time only when it falls on the current local calendar day, and as month,
 * day, year and time otherwise. The 12 or 24 hour choice is fixed at construction. Both patterns
 * use US month names and AM/PM markers, and a null date gives null.
 */
package fi.selbenix.maggio.library.news

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

internal class DateFormatter(is24HourFormat: Boolean) {

    private val fullDateFormat: DateFormat
    private val todayDateFormat: DateFormat

    init {
        val fullFormatString: String
        val todayFormatString: String
        if (is24HourFormat) {
            fullFormatString = "MMM d, yyyy, HH:mm"
            todayFormatString = "HH:mm"
        } else {
            fullFormatString = "MMM d, yyyy, h:mm a"
            // Unlike h in the full pattern, hh pads to two digits. A time of 9:05 in the morning
            // shows as 09:05 AM today but as 9:05 AM in the full form.
            todayFormatString = "hh:mm a"
        }

        fullDateFormat = SimpleDateFormat(fullFormatString, Locale.US)
        todayDateFormat = SimpleDateFormat(todayFormatString, Locale.US)
    }

    fun getFormattedDate(date: Date?): String? {
        if (date == null) {
            return null
        }
        // "Today" is decided by comparing local calendar day, month and year. The formatters
        // themselves are given no time zone.
        val timeZone = TimeZone.getDefault()
        val now = GregorianCalendar.getInstance(timeZone)
        val input = GregorianCalendar.getInstance(timeZone)
        input.time = date

        val nowDay = now.get(Calendar.DAY_OF_MONTH)
        val nowMonth = now.get(Calendar.MONTH)
        val nowYear = now.get(Calendar.YEAR)
        val inputDay = input.get(Calendar.DAY_OF_MONTH)
        val inputMonth = input.get(Calendar.MONTH)
        val inputYear = input.get(Calendar.YEAR)

        // All three fields must match. The same day and month in another year counts as not today
        // and uses the full format.
        val dateFormat: DateFormat =
                if (nowDay == inputDay && nowMonth == inputMonth && nowYear == inputYear) {
                    todayDateFormat
                } else {
                    fullDateFormat
                }
        return dateFormat.format(date)
    }
}
