package io.ralbetia.padamvx.managers

import io.ralbetia.managers.analytics.PAnalyticsManager

/** The app's analytics manager; [Screen] names the screen an event comes from. */
class PVXAnalyticsManager : PAnalyticsManager() {
    enum class Screen {
        DATE_TIME;

        fun rawValue(): String = name.lowercase()
    }
}
