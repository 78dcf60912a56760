package io.ralbetia.padamvx.wallet.credits.buy

import android.view.View
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.utils.Toolbox

/** Pays [price] euros with the selected mode, then buys [value] credits with the payment token. */
class PayButtonClickListener(
    private val activity: CreditsShopPayActivity,
    private val price: Int,
    private val value: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.paymentModesView.selectedPaymentMode?.pay(price * 100,
            { token -> activity.purchaseCredits(value, price, PaymentParams(token!!)) },
            { message, _ -> Toolbox.showErrorDialog(activity, message) })
    }
}
