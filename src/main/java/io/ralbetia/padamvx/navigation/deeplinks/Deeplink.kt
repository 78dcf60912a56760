/*
 * Lists the deeplinks by path. Each has the query parameter names it accepts, taken from
 * DeeplinkDispatcher constants, and a requireLogin flag that is false only for RESET_PASSWORD.
 */
package io.ralbetia.padamvx.navigation.deeplinks

private typealias D = DeeplinkDispatcher

/** The app's deeplinks: [paramList] holds the query parameters each one takes. */
enum class Deeplink(val path: String, val paramList: List<String>?, val requireLogin: Boolean) {
    /**
     * HOME takes 13 parameters, including the request and proposition ids that RIDE_DETAILS takes.
     */
    HOME("home", listOf(
        D.PARAM_DEPARTURE_LAT, D.PARAM_DEPARTURE_LNG, D.PARAM_DESTINATION_LAT, D.PARAM_DESTINATION_LNG,
        D.PARAM_DEPARTURE_ADDRESS, D.PARAM_DESTINATION_ADDRESS, D.PARAM_DEPARTURE_DISPLAY_NAME,
        D.PARAM_ARRIVAL_DISPLAY_NAME, D.PARAM_REQUESTED_DEPARTURE_TIME, D.PARAM_REQUESTED_ARRIVAL_TIME,
        D.PARAM_REQUESTED_SEATS, D.PARAM_REQUEST_ID, D.PARAM_PROPOSITION_ID
    ), true),
    RIDE_DETAILS("ride_details", listOf(D.PARAM_REQUEST_ID, D.PARAM_PROPOSITION_ID), true),
    RESET_PASSWORD("reset_password", listOf(D.PARAM_TOKEN), false),
    BOOKING("booking", listOf(D.PARAM_BOOKING_ID), true),
    RESERVATION("reservation", listOf(D.PARAM_RESERVATION_ID), true)
}
