package io.ralbetia.services

import io.ralbetia.Ralbetia
import io.ralbetia.api.PApi
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.PaymentProvider

/** The customer's wallet, as last loaded or updated. */
class PWalletTool {
    var wallet: PWallet? = null
        private set

    /** Loads the wallet. It holds credits only, so the app's card [handler] is not called. */
    @Suppress("UNUSED_PARAMETER")
    fun getCustomerWallet(handler: PaymentProvider, successListener: (PWallet) -> Unit, errorListener: (String, Int) -> Unit) =
        Ralbetia.api.request("GET", "wallet", null, {
            PWallet(it.getInt("credit_balance")).let { w -> wallet = w; successListener(w) }
        }, PApi.short(errorListener))

    fun updateCreditWalletAmount(balance: Int) {
        wallet = PWallet(balance)
    }
}
