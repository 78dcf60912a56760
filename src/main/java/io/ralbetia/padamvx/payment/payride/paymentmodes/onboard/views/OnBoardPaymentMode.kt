package io.ralbetia.padamvx.payment.payride.paymentmodes.onboard.views

import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode

/** Pays the driver on board: the booking is validated unpaid with token "onboard". */
class OnBoardPaymentMode : PaymentMode("onboard", R.string.payment_mode_onboard) {
    override fun pay(amountInCents: Int, success: (String?) -> Unit, error: (String, Int) -> Unit) = success(name)
}
