/*
 * Turns an incoming deeplink into navigation: the activity reads either a path stored in its own
 * data map or the launching intent's URI, and resolves it to a Deeplink value plus a map of string
 * parameters. dispatch then picks a branch from the Deeplink and the parameter count.
 * RESET_PASSWORD parameters are filtered straight away, while search, ride detail and booking
 * links first call geocoding or the backend through callbacks. Search and ride detail handling
 * publish their result in the shared Ralbetia.bookingSearchService.search. Every handled link ends
 * on the splash page through wrapDeeplinkData, which adds the path and the login flag, and
 * anything unhandled goes home.
 */
package io.ralbetia.padamvx.navigation.deeplinks

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import io.ralbetia.Ralbetia
import io.ralbetia.models.backend.PPosition
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.startOver
import io.ralbetia.padamvx.navigation.nodes.ActivityNavigationNode
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.DeepNode
import io.ralbetia.padamvx.navigation.nodes.DeepNodes
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.services.PBookingSearchService
import io.ralbetia.services.RequestType
import io.ralbetia.services.TimeRestrictionType
import io.ralbetia.utils.DateFormatter
import io.ralbetia.utils.isNotNullOrEmpty

/**
 * Activity node that receives a deeplink and forwards it once to the splash page or to home.
 */
class DeeplinkDispatcher : ActivityNode(require = true, multipleInstances = false) {
    override val name = ""

    /**
     * The EXTRA keys form the wrapper map that navigateToSplash hands to the splash page, and the
     * PARAM values are the query parameter names read from the URI.
     */
    companion object {
        const val EXTRA_DEEPLINK_PATH = "extra-deeplink-path"
        const val EXTRA_DEEPLINK_DATA = "extra-deeplink-data"
        const val EXTRA_DEEPLINK_REQUIRED_LOGIN = "extra-deeplink-required_login"
        const val PARAM_RESERVATION_ID = "reservation_id"
        const val PARAM_BOOKING_ID = "booking_id"
        const val PARAM_DEPARTURE_LAT = "departure_latitude"
        const val PARAM_DEPARTURE_LNG = "departure_longitude"
        const val PARAM_DESTINATION_LAT = "destination_latitude"
        const val PARAM_DESTINATION_LNG = "destination_longitude"
        const val PARAM_DEPARTURE_ADDRESS = "departure_address"
        const val PARAM_DESTINATION_ADDRESS = "destination_address"
        const val PARAM_DEPARTURE_DISPLAY_NAME = "departure_display_name"
        const val PARAM_ARRIVAL_DISPLAY_NAME = "arrival_display_name"
        const val PARAM_REQUESTED_DEPARTURE_TIME = "requested_departure_time"
        const val PARAM_REQUESTED_ARRIVAL_TIME = "requested_arrival_time"
        const val PARAM_REQUESTED_SEATS = "requested_seats"
        const val PARAM_REQUEST_ID = "request_id"
        const val PARAM_PROPOSITION_ID = "proposition_id"
        const val PARAM_TOKEN = "token"
        const val PARAM_DEEPLINK_ERROR = "deeplink_error"

        /**
         * Maps a path string to an in-app node: reservation and booking paths share the same ride
         * node, and any other string gives null.
         */
        fun getDeepNode(deeplink: String): DeepNode? {
            return when (deeplink) {
                Deeplink.RESERVATION.path,
                Deeplink.BOOKING.path -> DeepNodes.myRide
                else -> null
            }
        }

        /**
         * Only the reset password path resolves to a page node; any other string gives null.
         */
        fun getDeeplinkNode(deeplink: String): ActivityNavigationNode? {
            return when (deeplink) {
                Deeplink.RESET_PASSWORD.path -> Nodes.resetPasswordPage
                else -> null
            }
        }

        /**
         * The map is stored under "extra-hashmap" as a Serializable extra, and a null map stores a
         * null extra. Assigning flags replaces any earlier flags, and FLAG_ACTIVITY_NEW_TASK lets
         * a non-activity Context start this activity.
         */
        fun generateDeeplinkIntent(context: Context, data: HashMap<String, Any>? = null) =
            Intent(context, DeeplinkDispatcher::class.java).apply {
                putExtra("extra-hashmap", data)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Two entry routes: a path already present in the node's data, or the URI the intent was
        // launched with.
        if (hasDeeplinkPath()) dispatchFromIntent() else dispatchFromDeeplink()
    }

    /**
     * A missing or non-String path goes home, and an unknown path string becomes HOME through
     * getDeeplink.
     */
    private fun dispatchFromIntent() = data?.let {
        (it[EXTRA_DEEPLINK_PATH] as? String)?.apply {
            dispatch(getDeeplink(this), deeplinkData)
        } ?: goToHome()
    }

    private fun dispatchFromDeeplink() =
        intent.data?.let {
            // No URI or a URI without a scheme goes home; otherwise the path and query parameters
            // are resolved separately.
            if (it.scheme == null) goToHome()
            else dispatch(getDeeplinkFromUri(it), retrieveDataFromDeeplink(it))
        } ?: goToHome()

    private fun goToHome() = startOver()

    /**
     * needToGoToHome is read once at the end. Any branch that handles the link must clear it
     * before then, or home is also started; a branch that answers later goes home itself.
     */
    private fun dispatch(deeplink: Deeplink, data: HashMap<String, Any>?) {
        var needToGoToHome = true
        when (deeplink) {
            Deeplink.HOME -> {
                // A search needs at least 2 entries and at most paramList size minus 2. For
                // example, with a 10-entry paramList, maps of 2 to 8 entries reach the mandatory
                // check.
                data?.let {
                    // Search deeplink: departure and destination given as addresses or coordinates
                    if (it.size >= 2 && it.size <= (deeplink.paramList!!.size - 2)) {
                        if (hasMandatoryDataForSearchDeeplink(it)) {
                            prepareSearchData(it)
                            needToGoToHome = false
                            // Null data means the splash gets no deeplink wrapper. The search
                            // itself is handed over through Ralbetia.bookingSearchService.search,
                            // which in the address case may be set only after geocoding returns.
                            navigateToSplash(deeplink, null)
                        }
                    }
                    // Ride details on HOME need exactly the two ids. A two-entry map cannot also
                    // pass the search check, since that check needs other keys.
                    if (it.size == 2 && hasMandatoryDataForRideDetails(it)) {
                        dispatchWithRideDetailData(deeplink, it)
                        needToGoToHome = false
                    }
                }
            }
            Deeplink.RIDE_DETAILS -> {
                data?.let {
                    // The entry count must equal paramList size. Navigation happens later in the
                    // backend callback, so the flag is cleared now.
                    if (it.size == deeplink.paramList!!.size && hasMandatoryDataForRideDetails(it)) {
                        dispatchWithRideDetailData(deeplink, it)
                        needToGoToHome = false
                    }
                }
            }
            Deeplink.RESET_PASSWORD -> {
                data?.let {
                    // The count must match paramList size, and parseDeeplinkData then drops any
                    // key not in paramList. If nothing is left, wrapDeeplinkData returns null and
                    // the splash gets no wrapper.
                    if (it.size == deeplink.paramList!!.size) {
                        navigateToSplash(deeplink, parseDeeplinkData(deeplink, it))
                        needToGoToHome = false
                    }
                }
            }
            Deeplink.BOOKING, Deeplink.RESERVATION -> {
                data?.let {
                    // Exactly one param is accepted. booking_id wins over reservation_id if its
                    // value is a String; an id that is not a number goes home.
                    if (it.size == 1) {
                        (it[PARAM_BOOKING_ID] as? String ?: it[PARAM_RESERVATION_ID] as? String)
                            ?.let { bookingIdText ->
                                bookingIdText.toIntOrNull()?.apply {
                                    // The flag is cleared before the asynchronous lookup, because
                                    // its callback goes home by itself when no data comes back.
                                    needToGoToHome = false
                                    prepareBookingData(this) { bookingData ->
                                        bookingData?.let { navigateToSplash(deeplink, it) } ?: goToHome()
                                    }
                                }
                            }
                    }
                }
            }
            else -> {}
        }
        if (needToGoToHome) goToHome()
    }

    private fun navigateToSplash(
        deeplink: Deeplink,
        data: HashMap<String, Any>?
    ) {
        // The splash page receives either the wrapper map or null, never the raw parameters.
        navigateTo(node = Nodes.splashPage, data = wrapDeeplinkData(deeplink, data))
    }

    /**
     * Since && binds tighter than ||, this needs both addresses or all four coordinates. Example:
     * departure_address plus all four coordinates, without destination_address, still gives true.
     */
    private fun hasMandatoryDataForSearchDeeplink(data: HashMap<String, Any>): Boolean =
        (data[PARAM_DEPARTURE_ADDRESS] as? String).isNotNullOrEmpty() &&
            (data[PARAM_DESTINATION_ADDRESS] as? String).isNotNullOrEmpty() ||
            (data[PARAM_DEPARTURE_LAT] as? String).isNotNullOrEmpty() &&
            (data[PARAM_DEPARTURE_LNG] as? String).isNotNullOrEmpty() &&
            (data[PARAM_DESTINATION_LAT] as? String).isNotNullOrEmpty() &&
            (data[PARAM_DESTINATION_LNG] as? String).isNotNullOrEmpty()

    /**
     * For each entry, paramList is scanned linearly, and only keys found in it are copied with
     * their original values.
     */
    private fun parseDeeplinkData(
        deeplink: Deeplink,
        data: HashMap<String, Any>
    ): HashMap<String, Any> {
        val parsedData = hashMapOf<String, Any>()
        if (data.isNotEmpty()) {
            data.entries.forEach { dataEntry ->
                for (i in 0 until deeplink.paramList!!.size)
                    if (dataEntry.key == deeplink.paramList[i])
                        parsedData[dataEntry.key] = dataEntry.value
            }
        }
        return parsedData
    }

    private fun wrapDeeplinkData(
        deeplink: Deeplink,
        data: HashMap<String, Any>?
    ): HashMap<String, Any>? {
        // Null and empty maps both yield null, so callers cannot tell them apart.
        if (data.isNullOrEmpty()) return null
        return hashMapOf<String, Any>().apply {
            this[EXTRA_DEEPLINK_PATH] = deeplink.path
            this[EXTRA_DEEPLINK_REQUIRED_LOGIN] = deeplink.requireLogin
            this[EXTRA_DEEPLINK_DATA] = data
        }
    }

    /**
     * Values come from getQueryParameter, so they are Strings, which is why the rest of the class
     * reads them with as? String. No query parameters gives null, and each dispatch branch then
     * skips to home.
     */
    private fun retrieveDataFromDeeplink(data: Uri): HashMap<String, Any>? {
        val parsedData = hashMapOf<String, Any>().apply {
            data.queryParameterNames.forEach {
                if (it != null) this[it] = data.getQueryParameter(it)
            }
        }
        return if (parsedData.isEmpty()) null else parsedData
    }

    private fun getDeeplinkFromUri(deeplink: Uri): Deeplink {
        // The last path segment wins. A URI with no path falls back to its host, and if both are
        // missing the result is HOME.
        val deeplinkPath = deeplink.lastPathSegment ?: deeplink.host
        return deeplinkPath?.let {
            getDeeplink(it)
        } ?: Deeplink.HOME
    }

    /**
     * The path must equal a Deeplink path exactly; any other string falls back to HOME.
     */
    private fun getDeeplink(deeplinkPath: String) =
        Deeplink.values().find { it.path == deeplinkPath } ?: Deeplink.HOME

    /**
     * Null data gives a null map, which callers treat as nothing to pass on.
     */
    private fun wrapDataInMap(key: String, data: Any?) =
        data?.let { hashMapOf<String, Any>().apply { this[key] = it } }

    /**
     * Builds a Search with fresh departure and destination positions. It publishes the Search
     * synchronously when coordinates are given, and from geocoding callbacks when only addresses
     * are given.
     */
    private fun prepareSearchData(data: HashMap<String, Any>) {
        with(PBookingSearchService.Search()) {
            departure = PPosition()
            destination = PPosition()

            val departureLatitude = data[PARAM_DEPARTURE_LAT] as? String
            val departureLongitude = data[PARAM_DEPARTURE_LNG] as? String
            val destinationLatitude = data[PARAM_DESTINATION_LAT] as? String
            val destinationLongitude = data[PARAM_DESTINATION_LNG] as? String

            // Coordinates take precedence over addresses when both are given. No geocoding is then
            // done, and a coordinate that is not a number stores no search.
            if (departureLatitude.isNotNullOrEmpty() && departureLongitude.isNotNullOrEmpty() &&
                destinationLatitude.isNotNullOrEmpty() && destinationLongitude.isNotNullOrEmpty()
            ) {
                val departureName = data[PARAM_DEPARTURE_DISPLAY_NAME] as? String
                val arrivalName = data[PARAM_ARRIVAL_DISPLAY_NAME] as? String

                // The stored address is the raw latitude and longitude joined by '&': "48.85" and
                // "2.35" give "48.85&2.35". A display name overrides the name only when present.
                departure!!.position.apply {
                    latitude = departureLatitude!!.toDoubleOrNull() ?: return
                    longitude = departureLongitude!!.toDoubleOrNull() ?: return
                    address = "${departureLatitude}&$departureLongitude"
                    departureName?.let { name = it }
                }

                destination!!.position.apply {
                    latitude = destinationLatitude!!.toDoubleOrNull() ?: return
                    longitude = destinationLongitude!!.toDoubleOrNull() ?: return
                    address = "${destinationLatitude}&$destinationLongitude"
                    arrivalName?.let { name = it }
                }

                completeSearch(this, data)
            } else {
                val departureAddress = data[PARAM_DEPARTURE_ADDRESS] as? String
                val destinationAddress = data[PARAM_DESTINATION_ADDRESS] as? String
                // Both geocoding callbacks share this counter. Each success adds one and any error
                // sets it to -1, so only two successes reach 2. Error then success gives -1 then
                // 0, and no search is stored.
                var callCompleteCount = 0
                Ralbetia.googleAPI.getPlaceCoordinatesFromAddress(
                    departureAddress!!,
                    success = { latitude, longitude ->
                        departure!!.position.apply {
                            address = departureAddress
                            this.latitude = latitude
                            this.longitude = longitude
                        }
                        completeSearchAfterValidation(++callCompleteCount, this, data)
                    },
                    error = {
                        callCompleteCount = -1
                        completeSearchAfterValidation(callCompleteCount, this, data)
                    }
                )
                Ralbetia.googleAPI.getPlaceCoordinatesFromAddress(
                    destinationAddress!!,
                    success = { latitude, longitude ->
                        destination!!.position.apply {
                            address = destinationAddress
                            this.latitude = latitude
                            this.longitude = longitude
                        }
                        completeSearchAfterValidation(++callCompleteCount, this, data)
                    },
                    error = {
                        callCompleteCount = -1
                        completeSearchAfterValidation(callCompleteCount, this, data)
                    }
                )
            }
        }
    }

    /**
     * Optional seats and times are applied before the Search is published, so readers of the
     * service see a complete object.
     */
    private fun completeSearch(search: PBookingSearchService.Search, data: HashMap<String, Any>) {
        addOptionalSearchDataIfNeeded(search, data)
        Ralbetia.bookingSearchService.search = search
    }

    /**
     * Seats that are not a number are ignored. The arrival time is tried when the departure time
     * is missing or DateFormatter.formatDate returns null for it, because the inner let then
     * yields null.
     */
    private fun addOptionalSearchDataIfNeeded(
        search: PBookingSearchService.Search,
        data: HashMap<String, Any>
    ) {
        (data[PARAM_REQUESTED_SEATS] as? String)?.toIntOrNull()?.apply { search.requestedStandardSeats = this }
        (data[PARAM_REQUESTED_DEPARTURE_TIME] as? String)?.let {
            DateFormatter.formatDate(it)?.let { date ->
                search.apply {
                    dateTime = date
                    requestType = RequestType.DATE
                }
            }
        } ?: (data[PARAM_REQUESTED_ARRIVAL_TIME] as? String).setArrivalDateTimeInSearchIfNeeded(
            search
        )
    }

    /**
     * Unlike the departure path, this also sets timeRestriction to ARRIVAL. A null receiver or an
     * unparsable date leaves the search unchanged.
     */
    private fun String?.setArrivalDateTimeInSearchIfNeeded(search: PBookingSearchService.Search) {
        this?.let {
            DateFormatter.formatDate(it)?.let { date ->
                search.apply {
                    dateTime = date
                    timeRestriction = TimeRestrictionType.ARRIVAL
                    requestType = RequestType.DATE
                }
            }
        }
    }

    private fun completeSearchAfterValidation(
        callCompleteCount: Int,
        search: PBookingSearchService.Search,
        data: HashMap<String, Any>
    ) {
        // Called after every geocoding callback, it publishes only when the counter shows both
        // lookups succeeded.
        if (callCompleteCount == 2) completeSearch(search, data)
    }

    private fun hasMandatoryDataForRideDetails(data: HashMap<String, Any>): Boolean {
        val requestId = data[PARAM_REQUEST_ID] as? String
        val propositionId = data[PARAM_PROPOSITION_ID] as? String
        return requestId.isNotNullOrEmpty() && propositionId.isNotNullOrEmpty()
    }

    private fun prepareRideDetailsData(
        data: HashMap<String, Any>,
        retrieveData: (HashMap<String, Any>?) -> Unit
    ) {
        val requestId = data[PARAM_REQUEST_ID] as? String
        val propositionId = data[PARAM_PROPOSITION_ID] as? String
        // If the check fails, retrieveData is never called. dispatch runs the same check
        // beforehand, so that case only matters for other callers.
        if (hasMandatoryDataForRideDetails(data)) {
            // On success the fetched Search is stored first and the proposition is picked from it.
            // A missing proposition gives null data, so the splash opens without a wrapper. On
            // error the error value is passed under PARAM_DEEPLINK_ERROR.
            Ralbetia.api.searchRequest(requestId!!, propositionId!!,
                success = { info, propositions ->
                    val search = PBookingSearchService.Search().apply {
                        bookingInfo = info
                        this.propositions = propositions
                    }
                    Ralbetia.bookingSearchService.search = search
                    val proposition = getSelectedProposition(propositionId.toInt(), search)
                    retrieveData(wrapDataInMap("extra-proposition", proposition))
                },
                error = { error, _ ->
                    retrieveData(wrapDataInMap(PARAM_DEEPLINK_ERROR, error))
                }
            )
        }
    }

    /**
     * The splash page opens only after the backend answers.
     */
    private fun dispatchWithRideDetailData(deeplink: Deeplink, data: HashMap<String, Any>) {
        prepareRideDetailsData(data) { rideDetailsData ->
            navigateToSplash(deeplink, rideDetailsData)
        }
    }

    /**
     * Returns the first proposition with a matching id, or null.
     */
    private fun getSelectedProposition(propositionId: Int, search: PBookingSearchService.Search) =
        search.propositions.find {
            it.id == propositionId
        }

    /**
     * The match is passed as its JSON text under "extra-booking". No match gives null, and
     * dispatch then goes home. An error value goes on to the splash under PARAM_DEEPLINK_ERROR.
     */
    private fun prepareBookingData(bookingId: Int, retrieveData: (HashMap<String, Any>?) -> Unit) {
        Ralbetia.api.getNextBookings(
            success = { bookings ->
                // retrieveData gets the booking with this id, or null when none matches.
                retrieveData(bookings.find { it.id == bookingId }
                    ?.let { wrapDataInMap("extra-booking", it.json.toString()) })
            },
            error = { error, _ ->
                retrieveData(wrapDataInMap(PARAM_DEEPLINK_ERROR, error))
            }
        )
    }
}
