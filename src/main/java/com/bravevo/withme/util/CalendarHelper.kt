/*
 * Adds a one-hour event with an alert reminder through the calendar content provider.
 * addEventWithReminder first gets a calendar id from obtainCalendarId. That method looks up a
 * calendar by the fixed account name, and creates a local one through the sync-adapter URI when
 * none is found. The event is inserted next, and its new id links the reminder row. Each step that
 * can fail either returns early with a log line or is caught, so callers get neither a result nor
 * an exception.
 */
package com.bravevo.withme.util

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.provider.CalendarContract
import java.util.TimeZone

/**
 * Writes events with a reminder into the system calendar, in a local calendar of this app (created
 * on first use). Needs READ_CALENDAR and WRITE_CALENDAR.
 */
class CalendarHelper {

    /**
     * Adds an event starting at [startMillis] with an alert [reminderMinutes] before it. Failures
     * (no context, no permission, no calendar provider) are only logged.
     */
    fun addEventWithReminder(
        context: Context?,
        title: String,
        description: String,
        startMillis: Long,
        reminderMinutes: Int
    ) {
        if (context == null) {
            Logger.log("calendar event skipped: no context")
            return
        }
        try {
            // This may create the calendar, which stays even if the event insert below fails.
            val calendarId = obtainCalendarId(context)
            // obtainCalendarId returns -1 only when creating the calendar gives a null URI.
            if (calendarId < 0) {
                Logger.log("calendar event skipped: no calendar account")
                return
            }
            val event = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DESCRIPTION, description)
                put(CalendarContract.Events.DTSTART, startMillis)
                // Every event lasts EVENT_DURATION_MILLIS, so a start of 0 ends at 3600000.
                put(CalendarContract.Events.DTEND, startMillis + EVENT_DURATION_MILLIS)
                put(CalendarContract.Events.HAS_ALARM, 1)
                // The provider requires a time zone for a timed event; startMillis is an absolute
                // instant, so the zone does not shift it.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
            val eventUri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, event)
            if (eventUri == null) {
                Logger.log("calendar event insert failed")
                return
            }
            val reminder = ContentValues().apply {
                // The reminder is tied to the event by the id at the end of the returned event
                // URI.
                put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri))
                put(CalendarContract.Reminders.MINUTES, reminderMinutes)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }
            // If this insert fails, the event stays in the calendar without its alert.
            if (context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null) {
                Logger.log("calendar reminder insert failed")
            }
        } catch (e: Exception) {
            // A SecurityException from missing calendar permissions ends here, like any other
            // provider error.
            Logger.log("calendar event failed: $e")
        }
    }

    /**
     * Id of this app's local calendar, created when missing; -1 when neither works.
     */
    private fun obtainCalendarId(context: Context): Long {
        // The match is on the account name only; if several rows match, the first one is used.
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.ACCOUNT_NAME} = ?",
            arrayOf(ACCOUNT_NAME),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
        }
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.NAME, CALENDAR_NAME)
            put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        }
        // A local calendar can only be created as its own sync adapter.
        val uri: Uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        // A null insert result becomes -1, which the caller treats as having no calendar.
        val created = context.contentResolver.insert(uri, values) ?: return -1
        return ContentUris.parseId(created)
    }

    companion object {
        private const val ACCOUNT_NAME = "withme"
        private const val CALENDAR_NAME = "withme"
        /**
         * 60 * 60 * 1000 = 3,600,000 ms, one hour; the L makes the product a Long.
         */
        private const val EVENT_DURATION_MILLIS = 60 * 60 * 1000L

        val instance: CalendarHelper by lazy { CalendarHelper() }
    }
}
