/*
 * Wraps the backend's JSON-over-HTTP calls. request does the blocking HttpURLConnection work on a
 * pool of daemon threads, then posts a closure holding the outcome to the main looper, so success
 * and error callbacks run on the UI thread. Each typed endpoint builds a JSON body, maps the
 * answer's fields into models inside its success lambda, and uses short to drop the field errors.
 * A JSONException thrown while reading the answer becomes an error callback with the HTTP status.
 */
package io.ralbetia.api

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import io.ralbetia.Ralbetia
import io.ralbetia.models.backend.PBooking
import io.ralbetia.models.backend.PProposition
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.PaymentParams
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/** The backend's HTTP API: requests run on a background executor, callbacks on the main thread. */
class PApi(private val prefs: SharedPreferences) {
    /**
     * Daemon threads don't keep the process alive, and the cached pool adds a thread whenever all
     * existing ones are busy with blocking requests.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    /**
     * Posting through this handler is what moves every callback onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Sends [body] as JSON to [path] (relative to the current server, or an absolute URL) with the session
     * token. A non-2xx answer gives the backend's message, the status and its field errors; no answer gives
     * the exception message and 0.
     */
    fun request(method: String, path: String, body: JSONObject?, success: (JSONObject) -> Unit, error: (String, Int, JSONObject?) -> Unit) {
        executor.execute {
            // The outcome is turned into a closure here and only run at the post below, so no
            // callback ever runs on the worker thread.
            val answer: () -> Unit = try {
                // A path starting with "http" is used as is; any other path is appended to the
                // current server's URL with no separator added, e.g. "bookings/next".
                val c = URL(if (path.startsWith("http")) path else Ralbetia.serverService.currentServer.url + path)
                    .openConnection() as HttpURLConnection
                c.requestMethod = method
                c.connectTimeout = 15000
                c.readTimeout = 30000
                c.setRequestProperty("Accept", "application/json")
                // With no stored token, no Authorization header is sent.
                prefs.getString(SESSION_TOKEN, null)?.let { c.setRequestProperty("Authorization", "Token $it") }
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // Reading responseCode sends the request and waits for the status line.
                val code = c.responseCode
                // Codes below 400 read the body stream and others read errorStream; a null stream
                // gives the empty string.
                val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A 2xx body that is not a JSON object, such as an empty 204, throws here and so
                // reaches the outer catch with code 0. A JSONException raised later inside success
                // is reported with the real status instead. A non-2xx body that does not parse
                // becomes an empty object, so a bare 500 gives the message "HTTP 500".
                if (code in 200..299) JSONObject(text).let { json ->
                    { try { success(json) } catch (e: JSONException) { error(e.message ?: "Unexpected answer", code, null) } }
                } else runCatching { JSONObject(text) }.getOrElse { JSONObject() }.let { json ->
                    { error(json.optString("message", "HTTP $code"), code, json.optJSONObject("errors")) }
                }
            } catch (e: Exception) {
                { error(e.message ?: e.toString(), 0, null) }
            }
            // Runs exactly one of the success or error closures built above.
            main.post(answer)
        }
    }

    /**
     * A null promoCode is sent as an explicit JSON null rather than leaving the key out.
     */
    fun validateBooking(bookingId: Int, propositionId: Int, params: PaymentParams, promoCode: String?, success: (PBooking, String) -> Unit, failure: (String, Int) -> Unit) =
        request("POST", "bookings/$bookingId/validate", JSONObject().put("proposition_id", propositionId)
            .put("payment_token", params.token).put("promo_code", promoCode ?: JSONObject.NULL), {
            // A missing "booking" object throws, and request routes that to failure with the
            // response status.
            success(booking(it.getJSONObject("booking")), it.optString("message"))
        }, short(failure))

    fun checkPromoCode(code: String, bookingId: Int, propositionId: Int, success: (Float, String) -> Unit, error: (String, Int) -> Unit) =
        request("POST", "promo_codes/check", JSONObject().put("code", code).put("booking_id", bookingId).put("proposition_id", propositionId), {
            // The price is read as a double and narrowed to Float for the caller.
            success(it.getDouble("discounted_price").toFloat(), it.optString("message"))
        }, short(error))

    fun sendRequestResetPassword(email: String, success: (String) -> Unit, error: (String, Int) -> Unit) =
        request("POST", "password/reset_request", JSONObject().put("email", email), { success(it.optString("message")) }, short(error))

    fun purchaseCredits(value: Int, price: Int, params: PaymentParams, success: (PWallet, String) -> Unit, error: (String, Int) -> Unit) =
        request("POST", "credits/purchase", JSONObject().put("value", value).put("price", price).put("payment_token", params.token), {
            success(PWallet(it.getInt("credit_balance")), it.optString("message"))
        }, short(error))

    /** The search request's info and propositions; the backend refuses a proposition it does not hold. */
    fun searchRequest(requestId: String, propositionId: String, success: (JSONObject, List<PProposition>) -> Unit, error: (String, Int) -> Unit) =
        request("GET", "search_requests/${enc(requestId)}?proposition_id=${enc(propositionId)}", null, { json ->
            success(json.getJSONObject("info"), json.getJSONArray("propositions").objects {
                // A missing id, price or departure_time throws, which turns the whole answer into
                // an error.
                PProposition(it.getInt("id"), it.getDouble("price"), it.getString("departure_time"))
            })
        }, short(error))

    fun getNextBookings(success: (List<PBooking>) -> Unit, error: (String, Int) -> Unit) =
        request("GET", "bookings/next", null, { success(it.getJSONArray("bookings").objects(::booking)) }, short(error))

    private fun booking(json: JSONObject) = PBooking(json.getInt("id"), json)

    /**
     * Maps index 0 until length(); an element that is not an object throws JSONException.
     */
    private fun <T> JSONArray.objects(map: (JSONObject) -> T) = (0 until length()).map { map(getJSONObject(it)) }

    companion object {
        const val SESSION_TOKEN = "session_token"

        /**
         * URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
         */
        fun enc(text: String): String = URLEncoder.encode(text, "UTF-8")

        /** An error callback that drops the field errors. */
        fun short(error: (String, Int) -> Unit): (String, Int, JSONObject?) -> Unit = { message, code, _ -> error(message, code) }
    }
}
