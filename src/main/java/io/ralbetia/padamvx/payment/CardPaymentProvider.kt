package io.ralbetia.padamvx.payment

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import io.ralbetia.Ralbetia
import io.ralbetia.models.frontend.payment.PaymentProvider
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Charges cards through the card payment service at [url] (POST {"amount": cents} → {"token"}).
 * A charge answers only while the activity bound by [setContext] when it started is alive.
 * A card screen's result ([REQUEST_CODE]) may settle the pending charge instead.
 */
class CardPaymentProvider(private val url: String) : PaymentProvider() {
    private class Charge(val owner: WeakReference<Activity>?, val success: (String) -> Unit, val error: (String, Int) -> Unit) {
        var done = false
    }

    private var activity: WeakReference<Activity>? = null
    private var pending: Charge? = null

    override fun setContext(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    override fun charge(amountInCents: Int, success: (String) -> Unit, error: (String, Int) -> Unit) {
        val charge = Charge(activity, success, error).also { pending = it }
        Ralbetia.api.request("POST", url, JSONObject().put("amount", amountInCents),
            { charge.settle(it.getString("token"), "", 0) },
            { message, code, _ -> charge.settle(null, message, code) })
    }

    override fun onActivityResult(requestCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) pending?.settle(
            data?.getStringExtra("token"),
            data?.getStringExtra("message") ?: Resources.getSystem().getString(android.R.string.cancel),
            Activity.RESULT_CANCELED
        )
    }

    /** Answers once, and only while the charge's activity is alive. */
    private fun Charge.settle(token: String?, message: String, code: Int) {
        if (done) return
        done = true
        if (pending === this) pending = null
        if (owner != null && owner.get()?.run { isFinishing || isDestroyed } != false) return
        if (token.isNullOrEmpty()) error(message, code) else success(token)
    }

    companion object {
        /** Request code of a card screen; its result carries extras "token", or "message" on failure. */
        const val REQUEST_CODE = 0x4341
    }
}
