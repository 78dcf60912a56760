/*
 * Callbacks a date picker uses to report each day it selects or deselects.
 */
package io.ralbetia.padamvx.bookingsearch.dateandtime

import com.kizitonwose.calendarview.model.CalendarDay

interface DatePickerDelegate {
    fun onDaySelected(day: CalendarDay)
    fun onDayDeselected(day: CalendarDay)
}
