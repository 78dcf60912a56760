// Stand-in for the CalendarDay model of the com.kizitonwose CalendarView library, which no registry serves:
// only what the app uses, a day of the calendar.
package com.kizitonwose.calendarview.model

import java.time.LocalDate

data class CalendarDay(val date: LocalDate)
