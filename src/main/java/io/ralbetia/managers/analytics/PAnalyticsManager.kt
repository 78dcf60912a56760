/*
 * A base analytics sink that only writes one info-level log line per event. Its methods are open,
 * so a subclass can send events elsewhere.
 */
package io.ralbetia.managers.analytics

import android.util.Log

/** Analytics events, written to Logcat (tag "PAnalytics"). */
open class PAnalyticsManager {
    open fun trackClic(screen: String, tag: String) {
        Log.i(TAG, "$screen: click $tag")
    }

    /**
     * The data map is printed with HashMap's own toString.
     */
    open fun track(screen: String, eventType: EventType, data: HashMap<String, Any>) {
        Log.i(TAG, "$screen: $eventType $data")
    }

    enum class EventType { SELECT }

    enum class DataType(val content: String) { ITEM("item") }

    private companion object {
        const val TAG = "PAnalytics"
    }
}
