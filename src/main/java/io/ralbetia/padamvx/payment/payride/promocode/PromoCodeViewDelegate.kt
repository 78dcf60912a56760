package io.ralbetia.padamvx.payment.payride.promocode

import io.ralbetia.models.backend.PProposition

interface PromoCodeViewDelegate {
    fun checkPromoCode(bookingId: Int, propositions: List<PProposition>, promoCode: String)
}
