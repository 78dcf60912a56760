package io.ralbetia.models.frontend.payment

import android.app.Activity
import android.content.Intent
import java.io.Serializable

/** How a payment is made: "free", "credits", "onboard" or a card charge's token. */
open class PaymentParams(val token: String)

object SimplePaymentParams {
    val free = PaymentParams("free")
}

class CreditsPack(val value: Int, val price: Int) : Serializable

/** Charges cards for the app; [setContext] binds the current activity. */
abstract class PaymentProvider {
    abstract fun charge(amountInCents: Int, success: (String) -> Unit, error: (String, Int) -> Unit)
    abstract fun setContext(activity: Activity)
    abstract fun onActivityResult(requestCode: Int, data: Intent?)
}
