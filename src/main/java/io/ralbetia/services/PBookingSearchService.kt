package io.ralbetia.services

import io.ralbetia.models.backend.PPosition
import io.ralbetia.models.backend.PProposition
import org.json.JSONObject
import java.util.Date

enum class RequestType { DATE, NEXT_SERVICE }

enum class TimeRestrictionType { DEPARTURE, ARRIVAL }

/** The booking search being prepared. */
class PBookingSearchService {
    var search = Search()

    fun setDate(date: Date) {
        search.dateTime = date
    }

    fun setTimeRestriction(timeRestriction: TimeRestrictionType) {
        search.timeRestriction = timeRestriction
    }

    fun setRequestType(requestType: RequestType) {
        search.requestType = requestType
    }

    class Search {
        var departure: PPosition? = null
        var destination: PPosition? = null
        var requestedStandardSeats = 1
        var dateTime: Date = Date()
        var requestType = RequestType.NEXT_SERVICE
        var timeRestriction = TimeRestrictionType.DEPARTURE
        var bookingInfo: JSONObject? = null
        var propositions: List<PProposition> = emptyList()
    }
}
