/*
 * Checks the search date-and-time picker by setting the shared booking search, driving the page
 * and reading the search back after it closes. views() flattens the view tree depth first, parent
 * before children, so tests can reach the calendar, time picker and radio buttons without ids. One
 * test picks a day, a time and arrival and expects all of them stored as a DATE request with five
 * analytics logs. The other taps the as-soon-as-possible button and expects a NEXT_SERVICE request
 * with the date left alone.
 */
package io.ralbetia.padamvx

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import android.widget.RadioButton
import android.widget.TimePicker
import io.ralbetia.Ralbetia
import io.ralbetia.padamvx.bookingsearch.dateandtime.SearchDateTimePickerActivity
import io.ralbetia.services.RequestType
import io.ralbetia.services.TimeRestrictionType
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.util.GregorianCalendar

class DateTimePickerTest : AppTest() {
    val search get() = Ralbetia.bookingSearchService.search
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    @Test
    fun confirmKeepsThePickedDayAndArrivalTime() {
        // GregorianCalendar months count from zero, so month 4 is May: the search starts on 6 May
        // 2030 at 09:00.
        search.dateTime = GregorianCalendar(2030, 4, 6, 9, 0).time
        search.timeRestriction = TimeRestrictionType.DEPARTURE
        val a = launch(SearchDateTimePickerActivity::class.java)
        val all = views(a.window.decorView)
        // A tap on day 20 of the month shown (left 0), as accessibility does
        all.first { it.javaClass.simpleName == "SimpleMonthView" && it.left == 0 }.accessibilityNodeProvider.performAction(20, ACTION_CLICK, null)
        val picker = all.filterIsInstance<TimePicker>().single()
        // The time picker opens on the hour already in the search.
        assertEquals(9, picker.hour)
        picker.hour = 18
        picker.minute = 45
        // The arrival radio button is found by its text, so a change of wording breaks this
        // lookup.
        all.filterIsInstance<RadioButton>().first { it.text == "Arrival" }.performClick()
        a.findViewById<View>(R.id.btn_validate).performClick()
        assertEquals(GregorianCalendar(2030, 4, 20, 18, 45).time, search.dateTime)
        assertEquals(TimeRestrictionType.ARRIVAL, search.timeRestriction)
        assertEquals(RequestType.DATE, search.requestType)
        assertTrue(a.isFinishing)
        // Day, hour, minute, arrival, confirm: each logged
        assertEquals(5, ShadowLog.getLogsForTag("PAnalytics").size)
    }

    @Test
    fun asapOnlyAsksForTheNextService() {
        search.requestType = RequestType.DATE
        val date = search.dateTime
        val a = launch(SearchDateTimePickerActivity::class.java)
        a.findViewById<View>(R.id.btn_asap).performClick()
        assertEquals(RequestType.NEXT_SERVICE, search.requestType)
        // assertSame, not assertEquals: the very same Date instance must remain in the search.
        assertSame(date, search.dateTime)
        assertTrue(a.isFinishing)
    }
}
