package net.lanvovel.fruitbasket.library

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object RelativeDay {

    /**
     * Relative-day label for an instant in the given time zone:
     * "never" for null, "today", "yesterday", or else the "MMM d" date.
     */
    fun string(
        date: Instant?,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        if (date == null) return "never"
        val lastDay = date.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        // Compares calendar dates in the zone, not 24-hour spans, so 23:50 yesterday is
        // "yesterday" at 00:10 today.
        return when (lastDay) {
            today -> "today"
            today.minusDays(1) -> "yesterday"
            else -> DateTimeFormatter.ofPattern("MMM d", Locale.US).format(lastDay)
        }
    }

    /** "h:mm" from accrued play seconds. */
    fun playTime(seconds: Double): String {
        // Truncates to whole minutes, then splits into hours and minutes: 3725 seconds gives 62
        // minutes, shown as "1:02".
        val m = (seconds / 60).toInt()
        return String.format("%d:%02d", m / 60, m % 60)
    }
}
