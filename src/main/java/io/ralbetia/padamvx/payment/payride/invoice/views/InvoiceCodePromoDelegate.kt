/*
 * Callbacks for removing an invoice's promo code: deletePromoCode first, then
 * onRemoveCodePromoClicked.
 */
package io.ralbetia.padamvx.payment.payride.invoice.views

interface InvoiceCodePromoDelegate {
    fun onRemoveCodePromoClicked(promoValue: Float)
    fun deletePromoCode(totalPrice: Float)
}
