/*
 * Inflates the payment invoice layout into a container, replacing the container's earlier views,
 * and shows a formatted euro total. The total starts at the full amount. initCodePromoView shows
 * the promo row and lowers the displayed total by the discount. removeCodePromoView hides the row
 * and shows the full amount again.
 */
package io.ralbetia.padamvx.payment.payride.invoice.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.utils.views.bookinginfo.BookingThumbnailView
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.remove
import io.ralbetia.utils.show

/** The invoice in [container]: details (block_invoice_informations), an optional promo code line and the total. */
class InvoiceView(context: Context, container: LinearLayout, private val amountToPay: Double) {
    /**
     * Inflated without attaching; init adds it after clearing the container.
     */
    val view: View = LayoutInflater.from(context).inflate(R.layout.view_payment_invoice, container, false)
    var bookingThumbnailView: BookingThumbnailView? = null
    private val promoRow = view.findViewById<View>(R.id.payment_promo_row)

    init {
        container.removeAllViews()
        container.addView(view)
        showTotal(amountToPay)
    }

    /** Shows [promoCode] and its discount [value]; the remove button deletes it. */
    fun initCodePromoView(promoCode: String, value: Float, delegate: InvoiceCodePromoDelegate) {
        view.findViewById<TextView>(R.id.payment_promo_code).text = promoCode
        // The discount is shown negated, e.g. 2.5 is formatted and prefixed with "-".
        view.findViewById<TextView>(R.id.payment_promo_value).text = "-" + price(value.toDouble())
        view.findViewById<View>(R.id.payment_promo_remove).setOnClickListener {
            // This gets the full amount, not the discounted total.
            delegate.deletePromoCode(amountToPay.toFloat())
            delegate.onRemoveCodePromoClicked(value)
        }
        promoRow.show()
        // For example, an amount of 10.0 and a value of 2.5 show a total of 7.5.
        showTotal(amountToPay - value)
    }

    fun removeCodePromoView() {
        promoRow.remove()
        showTotal(amountToPay)
    }

    private fun showTotal(total: Double) {
        view.findViewById<TextView>(R.id.payment_total_amount).text = price(total)
    }

    /**
     * Toolbox.formatPrice receives the Double's toString, e.g. "7.5".
     */
    private fun price(amount: Double) = Toolbox.formatPrice(amount.toString(), "€")
}
