/*
 * A calendar-event page component that Gson builds for JSON type "CalendarEvent"; it formats its
 * own date range through Android's DateUtils.
 */
package com.dorvetor.petram.models.components

import android.content.Context
import android.text.format.DateUtils
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType
import java.util.Date

class CalendarEventComponent(id: String, name: String, type: String, val title: String?, val description: String?, val fromDate: Date, val toDate: Date?, val allDay: Boolean, val backgroundColor: String?, val textColor: String?) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.CalendarEvent
    }

    /**
     * The event's dates, with times unless it lasts all day; an event without an end shows its
     * start alone.
     */
    fun dateRangeDescription(context: Context): String {
        // The weekday and date always show, with month and weekday names abbreviated.
        var flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL
        // Times are added only for events that do not last all day.
        if (!allDay) flags = flags or DateUtils.FORMAT_SHOW_TIME
        // A null toDate reuses fromDate, so start equals end and DateUtils shows a single date.
        return DateUtils.formatDateRange(context, fromDate.time, (toDate ?: fromDate).time, flags)
    }
}
