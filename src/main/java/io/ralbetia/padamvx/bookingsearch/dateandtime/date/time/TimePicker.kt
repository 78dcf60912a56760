/*
 * Builds a 24-hour TimePicker above a row of radio buttons, one per TimeRestrictionType, and
 * appends both to a container in a vertical layout. A Calendar copy of the start date holds the
 * picked time. Each picker change updates that Calendar, then fires the delegate's hour, AM/PM and
 * minute callbacks for whichever parts changed. Checking a radio button fires the restriction
 * callback.
 */
package io.ralbetia.padamvx.bookingsearch.dateandtime.date.time

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TimePicker
import io.ralbetia.services.TimeRestrictionType
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Date

interface TimePickerDelegate {
    fun onPickerHourChanged(hourChanged: Date, timeRestrictionType: TimeRestrictionType)
    fun onPickerMinuteChanged(minutesChanged: Date, timeRestrictionType: TimeRestrictionType)
    fun onPickerAMPMChanged(time: Date, timeRestrictionType: TimeRestrictionType)
    fun onPickerTimeRestrictionTypeChanged(timeRestrictionType: TimeRestrictionType, time: Date)
}

/** A 24 h time picker and a departure/arrival choice, added to [container]; they start from [date] and [timeRestriction]. */
class TimePickerView(context: Context, container: ViewGroup, date: Date, timeRestriction: TimeRestrictionType, private val delegate: TimePickerDelegate) {
    /**
     * Zeroing seconds and milliseconds keeps the reported time to the date, hour and minute.
     */
    private val cal = Calendar.getInstance().apply { time = date; set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    private val options = RadioGroup(context).apply { orientation = RadioGroup.HORIZONTAL }

    /** The start date at the picked hour and minute. */
    val time: Date get() = cal.time

    init {
        TimeRestrictionType.values().forEach { r ->
            val b = RadioButton(context).apply { id = View.generateViewId(); tag = r; text = r.name.lowercase().replaceFirstChar { it.uppercase() } }
            options.addView(b)
            // This runs before the listener is set, so the initial check fires no callback.
            if (r == timeRestriction) options.check(b.id)
        }
        // Hour and minute are also set before the time listener exists, so the starting time sends
        // no event.
        val picker = TimePicker(context).apply { setIs24HourView(true); hour = cal.get(HOUR_OF_DAY); minute = cal.get(MINUTE) }
        picker.setOnTimeChangedListener { _, h, m ->
            val oldH = cal.get(HOUR_OF_DAY); val oldM = cal.get(MINUTE)
            cal.set(HOUR_OF_DAY, h); cal.set(MINUTE, m)
            val r = getTimeRestriction()
            if (h != oldH) delegate.onPickerHourChanged(time, r)
            // Fires when the hour crosses noon or midnight. For example, 11:59 to 12:00 calls
            // hour, then AM/PM, then minute.
            if ((h < 12) != (oldH < 12)) delegate.onPickerAMPMChanged(time, r)
            if (m != oldM) delegate.onPickerMinuteChanged(time, r)
        }
        options.setOnCheckedChangeListener { _, _ -> delegate.onPickerTimeRestrictionTypeChanged(getTimeRestriction(), time) }
        container.addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(picker); addView(options) })
    }

    /**
     * init checks one button and nothing here unchecks one, so a checked button with its enum tag
     * is found.
     */
    fun getTimeRestriction(): TimeRestrictionType = options.findViewById<View>(options.checkedRadioButtonId).tag as TimeRestrictionType
}
