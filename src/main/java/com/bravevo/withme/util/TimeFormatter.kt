package com.bravevo.withme.util

import java.util.Date
import java.util.Locale

object TimeFormatter {

    /**
     * The moment of [time] in epoch millis, for a Calendar in the local time zone.
     */
    fun toLocalTime(time: Date): Long = time.time

    /**
     * Seconds as "mm:ss", e.g. 1500 gives "25:00"; negative values show "00:00".
     */
    fun formatDuration(seconds: Int): String {
        val s = if (seconds < 0) 0 else seconds
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
    }
}
