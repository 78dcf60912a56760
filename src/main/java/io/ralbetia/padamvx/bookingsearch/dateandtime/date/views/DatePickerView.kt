package io.ralbetia.padamvx.bookingsearch.dateandtime.date.views

import android.content.Context
import android.view.ViewGroup
import android.widget.CalendarView
import com.kizitonwose.calendarview.model.CalendarDay
import io.ralbetia.padamvx.bookingsearch.dateandtime.DatePickerDelegate
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/** A month calendar added to [container]; starts on the latest of [selectedDays] (today when empty). */
class DatePickerView(context: Context, container: ViewGroup, selectedDays: ArrayList<Date>, private val delegate: DatePickerDelegate) {
    private val zone = ZoneId.systemDefault()
    private val days = selectedDays.map { it.toInstant().atZone(zone).toLocalDate() }.toMutableList()
        .ifEmpty { mutableListOf(LocalDate.now()) }
    private var single = false
    private val calendar = CalendarView(context)

    /** The latest selected day, at midnight. */
    val date: Date get() = Date.from(days.last().atStartOfDay(zone).toInstant())

    init {
        calendar.date = date.time
        calendar.setOnDateChangeListener { _, y, m, d -> select(LocalDate.of(y, m + 1, d)) }
        container.addView(calendar, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun select(day: LocalDate) {
        if (day in days) return
        if (single) days.onEach { delegate.onDayDeselected(CalendarDay(it)) }.clear()
        days += day
        delegate.onDaySelected(CalendarDay(day))
    }

    /** No week-number column: the calendar reads as whole months. */
    @Suppress("DEPRECATION")
    fun disableWeekMode() { calendar.showWeekNumber = false }

    /** Keeps only the latest day; each new day then replaces (deselects) the previous one. */
    fun setSingleSelectionMode() {
        single = true
        days.retainAll(listOf(days.last()))
    }
}
