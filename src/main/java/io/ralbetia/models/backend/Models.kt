package io.ralbetia.models.backend

import org.json.JSONObject
import java.io.Serializable

class PPopup(val title: String, val message: String) : Serializable

class PPosition {
    var position = PLocation()
}

class PLocation(var latitude: Double = 0.0, var longitude: Double = 0.0, var address: String? = null, var name: String? = null)

/** A booking: its [id] and the backend's fields in [json]. */
class PBooking(val id: Int, val json: JSONObject)

/** A ride offered for a search request; [departureTime] is "yyyy-MM-dd'T'HH:mm:ss". */
class PProposition(val id: Int, val price: Double, val departureTime: String) : Serializable

class PWallet(val creditBalance: Int)
