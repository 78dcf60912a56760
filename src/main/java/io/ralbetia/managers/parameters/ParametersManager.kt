package io.ralbetia.managers.parameters

import io.ralbetia.Ralbetia
import io.ralbetia.api.PApi
import org.json.JSONObject

/** The territory's parameters as last fetched; everything is off before a fetch. */
object ParametersManager {
    var currentTerritoryParams = PTerritoryParams()
        internal set

    val currentTerritoryPromoCodeParam get() = currentTerritoryParams.paymentFeatures.promoCode

    fun fetch(territory: String?, success: (PTerritoryParams, String) -> Unit, error: (String, Int) -> Unit) =
        Ralbetia.api.request("GET", "parameters" + (territory?.let { "?territory=" + PApi.enc(it) } ?: ""), null, {
            currentTerritoryParams = PTerritoryParams(PPaymentFeatures(it.getJSONObject("payment")))
            success(currentTerritoryParams, it.optString("message"))
        }, PApi.short(error))

    /** Payment is on and can only be made on board. */
    fun isOnlyOnboardPaymentEnabled() = with(currentTerritoryParams.paymentFeatures) {
        isEnable && onBoard.isEnable && !creditCard.isEnable && !credit.isEnable
    }
}

class PTerritoryParams(val paymentFeatures: PPaymentFeatures = PPaymentFeatures(JSONObject()))

/** The "payment" parameters: "enabled" and one flag per payment feature. */
class PPaymentFeatures(json: JSONObject) {
    val isEnable = json.optBoolean("enabled")
    val creditCard = PFeatureParam(json.optBoolean("credit_card"))
    val credit = PFeatureParam(json.optBoolean("credit"))
    val onBoard = PFeatureParam(json.optBoolean("on_board"))
    val promoCode = PPromoCodeParam(json.optBoolean("promo_code"))
}

class PFeatureParam(val isEnable: Boolean)

class PPromoCodeParam(private val enabled: Boolean) {
    fun isEnable() = enabled
}
