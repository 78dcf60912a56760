/*
 * Lets the user choose a date and time for the booking search, or ask for the next available
 * service. Both pickers start from the search currently held by bookingSearchService, and nothing
 * is written back until a button is pressed. Validate merges the picked date and time and stores
 * it along with the time restriction and request type DATE. ASAP sets only request type
 * NEXT_SERVICE and leaves the stored date as it was. Either button then closes the activity, and
 * the picker delegate callbacks only send analytics events.
 */
package io.ralbetia.padamvx.bookingsearch.dateandtime

import android.os.Bundle
import com.kizitonwose.calendarview.model.CalendarDay
import io.ralbetia.Ralbetia
import io.ralbetia.managers.analytics.PAnalyticsManager
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.bookingsearch.dateandtime.date.time.TimePickerDelegate
import io.ralbetia.padamvx.bookingsearch.dateandtime.date.time.TimePickerView
import io.ralbetia.padamvx.bookingsearch.dateandtime.date.views.DatePickerView
import io.ralbetia.padamvx.managers.PVXAnalyticsManager
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.services.RequestType
import io.ralbetia.services.TimeRestrictionType
import io.ralbetia.utils.DateFormatter
import io.ralbetia.utils.stringTag
import kotlinx.android.synthetic.main.activity_search_date_time_picker.*
import java.util.Date

/**
 * Implements both delegate interfaces so that each picker reports its changes to this activity.
 */
class SearchDateTimePickerActivity : ActivityNode(), DatePickerDelegate, TimePickerDelegate {

    /**
     * These are assigned in initView before the buttons are wired, so the click handlers that read
     * them find them set.
     */
    private lateinit var mDatePickerView: DatePickerView
    private lateinit var mTimePickerView: TimePickerView

    override val name: String = "Activity_DATE_SELECTION"
    /**
     * This is the screen name used for every analytics call in this activity.
     */
    private val SCREEN_NAME = PVXAnalyticsManager.Screen.DATE_TIME.rawValue()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_date_time_picker)
        // The `!!` requires a theme with an action bar and throws if there is none.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.TITLE_DATE_AND_TIME)
        initView()
    }

    private fun initView() {
        initDatePickerView()
        initTimePickerView()
        initAsapButton()
        initValidateButton()
    }


    private fun initDatePickerView() {
        // A one-item list holding the current search date, so the calendar opens with it already
        // selected.
        val selectedDays = arrayListOf<Date>()
        selectedDays.add(Ralbetia.bookingSearchService.search.dateTime)
        mDatePickerView = DatePickerView(this, block_date_picker, selectedDays, this)
        mDatePickerView.disableWeekMode()
        mDatePickerView.setSingleSelectionMode()
    }

    private fun initTimePickerView() {
        val date = Ralbetia.bookingSearchService.search.dateTime
        val timeRestriction = Ralbetia.bookingSearchService.search.timeRestriction
        // The picker starts from the stored time and time restriction. It passes changes back
        // through the TimePickerDelegate callbacks.
        mTimePickerView = TimePickerView(this, block_time_picker, date, timeRestriction, this)
    }

    private fun initValidateButton() {
        btn_validate.text = getString(R.string.ACTION_CONFIRM)
        manageOnClickValidateButton()
    }

    private fun initAsapButton() {
        btn_asap.text = getString(R.string.ACTION_ASAP)
        manageOnClickAsapButton()
    }

    private fun manageOnClickValidateButton() {
        btn_validate.setOnClickListener { view ->
            Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, view.stringTag())
            setSearchDate()
            finish()
        }
    }

    private fun manageOnClickAsapButton() {
        btn_asap.setOnClickListener { view ->
            Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, view.stringTag())
            setSearchAsSoonAsPossible()
            finish()
        }
    }

    private fun setSearchDate() {
        val date = mDatePickerView.date
        val time = mTimePickerView.time
        val timeRestriction = mTimePickerView.getTimeRestriction()
        // The calendar day and the picker's time are merged into one Date. Date, restriction and
        // request type are then stored in that order.
        val dateTime = DateFormatter.formatDateWithTime(date, time)
        Ralbetia.bookingSearchService.setDate(dateTime)
        Ralbetia.bookingSearchService.setTimeRestriction(timeRestriction)
        Ralbetia.bookingSearchService.setRequestType(RequestType.DATE)
    }

    private fun setSearchAsSoonAsPossible() {
        // Only the request type changes. The date and restriction stored earlier stay in the
        // search.
        Ralbetia.bookingSearchService.setRequestType(RequestType.NEXT_SERVICE)
    }

    override fun onDaySelected(day: CalendarDay) {
        // Only tracks the tap. The chosen day is read from the picker when validate is pressed.
        Ralbetia.analyticsManager?.trackClic(SCREEN_NAME, getString(R.string.DATE))
    }

    override fun onDayDeselected(day: CalendarDay) {

    }

    override fun onPickerHourChanged(hourChanged: Date, timeRestrictionType: TimeRestrictionType) {
        Ralbetia.analyticsManager?.track(SCREEN_NAME, PAnalyticsManager.EventType.SELECT, hashMapOf(
            PAnalyticsManager.DataType.ITEM.content to hourChanged))
    }

    override fun onPickerMinuteChanged(minutesChanged: Date, timeRestrictionType: TimeRestrictionType) {
        Ralbetia.analyticsManager?.track(SCREEN_NAME, PAnalyticsManager.EventType.SELECT, hashMapOf(
            PAnalyticsManager.DataType.ITEM.content to minutesChanged))
    }

    override fun onPickerAMPMChanged(time: Date, timeRestrictionType: TimeRestrictionType) {
    }

    override fun onPickerTimeRestrictionTypeChanged(timeRestrictionType: TimeRestrictionType, time: Date) {
        // Logs the TIME label string, not the chosen restriction value.
        Ralbetia.analyticsManager?.track(SCREEN_NAME, PAnalyticsManager.EventType.SELECT, hashMapOf(
            PAnalyticsManager.DataType.ITEM.content to getString(R.string.TIME)))
    }
}
