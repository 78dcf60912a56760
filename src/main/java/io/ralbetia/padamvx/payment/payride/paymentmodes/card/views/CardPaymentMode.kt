/*
 * Card payment mode: pay hands the amount and both callbacks straight to the PaymentProvider's
 * charge, so success gets whatever token the provider delivers.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes.card.views

import io.ralbetia.models.frontend.payment.PaymentProvider
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode

/** Pays by card: the token is the provider's charge id. */
class CardPaymentMode(private val provider: PaymentProvider) : PaymentMode("card", R.string.payment_mode_card) {
    override fun pay(amountInCents: Int, success: (String?) -> Unit, error: (String, Int) -> Unit) =
        provider.charge(amountInCents, success, error)
}
