/*
 * Receives the payment mode the user picked by tapping its row.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes

interface PaymentModeViewDelegate {
    fun onSelectedPaymentMode(mode: PaymentMode)
}
