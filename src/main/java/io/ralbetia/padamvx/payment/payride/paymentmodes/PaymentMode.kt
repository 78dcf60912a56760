package io.ralbetia.padamvx.payment.payride.paymentmodes

import androidx.annotation.StringRes

/** A way to pay: [pay] hands the payment token to validate with, or an error message and code. */
abstract class PaymentMode(val name: String, @StringRes val title: Int) {
    abstract fun pay(amountInCents: Int, success: (String?) -> Unit, error: (String, Int) -> Unit)
}
