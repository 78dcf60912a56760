package io.ralbetia.padamvx.payment.payride.paymentmodes.credits.views

import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode

/** Pays from the credits wallet: the backend debits it on validation of token "credits". */
class CreditsPaymentMode : PaymentMode("credits", R.string.payment_mode_credits) {
    override fun pay(amountInCents: Int, success: (String?) -> Unit, error: (String, Int) -> Unit) = success(name)
}
