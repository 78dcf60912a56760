// Stand-in for the app's backend (its api, geocoding, and the card payment service under /charges), on loopback.
package io.ralbetia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Answers the HTTP API from [data], loaded from backend-data.json; tests may change [data]. */
class Backend {
    val data = JSONObject((File(FILE).takeIf { it.exists() }?.readText() ?: javaClass.getResource("/backend-data.json")!!.readText()))
    private lateinit var server: HttpServer
    /** Approved card charges not yet spent: token → cents. */
    private val charges = mutableMapOf<String, Int>()
    private var charged = 0
    val port get() = server.address.port

    fun start(port: Int): Backend {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { ex ->
            val (code, body) = try { synchronized(this) { answer(ex) } } catch (e: Exception) { 500 to msg(e.toString()) }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange): Pair<Int, JSONObject> {
        val q = ex.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val b = String(ex.requestBody.readBytes()).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val path = ex.requestMethod + " " + ex.requestURI.path.removePrefix("/api/")
        val wallet = data.getJSONObject("wallet")
        val balance = wallet.getInt("credit_balance")
        when (path) {
            "POST /charges" -> return if (!CardPayment.approve) 402 to msg("Card declined")
                else "ch_${++charged}".let { charges[it] = b.getInt("amount"); 200 to JSONObject().put("token", it) }
            "GET /geocode" -> return data.getJSONObject("geocoding").optJSONObject(q["address"] ?: "")?.let { 200 to it } ?: (404 to msg("Address not found"))
            "GET parameters" -> return 200 to data.getJSONObject("parameters")
            "POST password/reset_request" -> return if (data.getJSONArray("emails").items().contains(b.getString("email")))
                200 to msg("An email to reset your password was sent to ${b.getString("email")}") else 404 to msg("No account uses this email")
            "POST password/reset" -> {
                val tokens = data.getJSONObject("reset_tokens")
                val token = b.getString("token")
                val password = b.getString("new_password")
                return when {
                    tokens.optString(token).let { it.isEmpty() || LocalDate.parse(it) < LocalDate.now() } -> 400 to fields("This link has expired", "token", "expired")
                    password.length < 8 -> 400 to fields("Invalid password", "new_password", "Too short")
                    password != b.getString("confirmed_new_password") -> 400 to fields("Invalid password", "confirmed_new_password", "Does not match")
                    else -> { tokens.remove(token); 200 to msg("Your password has been changed") }
                }
            }
        }
        if (ex.requestHeaders.getFirst("Authorization") != "Token " + data.getJSONObject("customer").getString("session_token"))
            return 401 to msg("Not logged in")
        val bookings = data.getJSONArray("bookings")
        when {
            path == "GET user" -> return 200 to JSONObject().put("popup", data.opt("popup") ?: JSONObject.NULL)
            path == "GET wallet" -> return 200 to JSONObject().put("credit_balance", balance)
            path == "GET bookings/next" -> return 200 to JSONObject().put("bookings", bookings)
            path.startsWith("GET search_requests/") -> {
                val request = data.getJSONObject("search_requests").optJSONObject(path.substringAfter("/")) ?: return 404 to msg("No such ride")
                val id = q["proposition_id"]
                return if (id == null || propositions(request).any { "${it.getInt("id")}" == id }) 200 to request else 404 to msg("No such ride")
            }
            path == "POST promo_codes/check" -> {
                val prop = proposition(b.getInt("booking_id"), b.getInt("proposition_id")) ?: return 404 to msg("No such ride")
                return price(prop, b.getString("code"))?.let { 200 to JSONObject().put("discounted_price", it).put("message", "Promo code applied") }
                    ?: (404 to msg("Unknown promo code"))
            }
            path.matches(Regex("POST bookings/\\d+/validate")) -> {
                val id = path.split("/")[1].toInt()
                val prop = proposition(id, b.getInt("proposition_id")) ?: return 404 to msg("No such ride")
                if (objects(bookings).any { it.getInt("id") == id }) return 409 to msg("This ride is already booked")
                val price = price(prop, if (b.isNull("promo_code")) null else b.getString("promo_code")) ?: return 404 to msg("Unknown promo code")
                when (val token = b.getString("payment_token")) {
                    "credits" -> if (balance < ceil(price)) return 402 to msg("Not enough credits") else wallet.put("credit_balance", balance - ceil(price).toInt())
                    "free" -> if (price > 0) return 402 to msg("This ride is not free")
                    "onboard" -> {}
                    else -> if (charges.remove(token)?.let { it >= (price * 100).roundToInt() } != true) return 402 to msg("Payment refused")
                }
                val booking = JSONObject(prop.toString()).put("id", id).put("proposition_id", prop.getInt("id")).put("price", price)
                    .put("payment", b.getString("payment_token"))
                bookings.put(booking)
                return 200 to JSONObject().put("booking", booking).put("message", "Your ride is booked")
            }
            path == "POST credits/purchase" -> {
                if (charges.remove(b.getString("payment_token"))?.let { it >= b.getInt("price") * 100 } != true) return 402 to msg("Payment refused")
                wallet.put("credit_balance", balance + b.getInt("value"))
                return 200 to JSONObject().put("credit_balance", balance + b.getInt("value")).put("message", "Credits added")
            }
        }
        return 404 to msg("Not found")
    }

    /** The proposition [id] of the search request of booking [bookingId]. */
    private fun proposition(bookingId: Int, id: Int): JSONObject? {
        val requests = data.getJSONObject("search_requests")
        return requests.keys().asSequence().map { requests.getJSONObject(it) }
            .filter { it.getJSONObject("info").optInt("booking_id") == bookingId }
            .flatMap { propositions(it) }.find { it.getInt("id") == id }
    }

    /** The proposition's price after the promo [code] (min 0), or null for an unknown code. */
    private fun price(prop: JSONObject, code: String?): Double? {
        val discount = if (code == null) 0.0 else data.getJSONObject("promo_codes").optDouble(code).takeIf { !it.isNaN() } ?: return null
        return maxOf(0.0, prop.getDouble("price") - discount)
    }

    private fun JSONArray.items() = (0 until length()).map { get(it) }

    private fun objects(array: JSONArray) = array.items().filterIsInstance<JSONObject>()

    private fun propositions(request: JSONObject) = objects(request.getJSONArray("propositions"))

    private fun msg(message: String) = JSONObject().put("message", message)

    private fun fields(message: String, field: String, error: String) = msg(message).put("errors", JSONObject().put(field, JSONArray().put(error)))

    companion object {
        const val FILE = "stubs/backend/backend-data.json"
    }
}
