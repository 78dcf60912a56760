package io.ralbetia.services

import io.ralbetia.Ralbetia
import io.ralbetia.api.PApi

/** Geocoding through the service at [geocodingUrl]. */
class PGoogleAPI(private val geocodingUrl: String) {
    fun getPlaceCoordinatesFromAddress(address: String, success: (Double, Double) -> Unit, error: (String) -> Unit) =
        Ralbetia.api.request("GET", "$geocodingUrl?address=${PApi.enc(address)}", null, {
            success(it.getDouble("latitude"), it.getDouble("longitude"))
        }, { message, _, _ -> error(message) })
}
