package io.ralbetia.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormatter {
    /** Parses "yyyy-MM-dd'T'HH:mm:ss"; null when it does not parse. */
    fun formatDate(date: String): Date? = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { isLenient = false }.parse(date)
    }.getOrNull()

    /** The day of [date] at the hour and minute of [time]. */
    fun formatDateWithTime(date: Date, time: Date): Date {
        val t = Calendar.getInstance().apply { this.time = time }
        return Calendar.getInstance().apply {
            this.time = date
            set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, t.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
    }
}
