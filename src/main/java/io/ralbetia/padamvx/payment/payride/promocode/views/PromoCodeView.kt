package io.ralbetia.padamvx.payment.payride.promocode.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import io.ralbetia.models.backend.PProposition
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.promocode.PromoCodeViewDelegate
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimaryOutlined
import io.ralbetia.utils.remove
import io.ralbetia.utils.show

/** A promo code field and its "Apply" button in [container]; the delegate checks the code. */
class PromoCodeView(
    context: Context,
    private val delegate: PromoCodeViewDelegate,
    private val container: LinearLayout,
    private val bookingId: Int,
    private val propositions: List<PProposition>
) {
    /** The code the last check accepted. */
    var promoCode: String? = null
        private set
    private var checkedCode: String? = null
    private val field = AppCompatEditText(context).apply {
        setHint(R.string.payment_promo_hint)
        isSingleLine = true
    }

    init {
        container.removeAllViews()
        container.show()
        container.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(field, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(PUIButtonPrimaryOutlined(context).apply {
                setText(R.string.payment_promo_apply)
                setOnClickListener {
                    val code = field.text.toString().trim()
                    if (code.isNotBlank()) {
                        checkedCode = code
                        delegate.checkPromoCode(bookingId, propositions, code)
                    }
                }
            })
        })
    }

    /** Keeps the checked code when [isValid], else puts the field in error. */
    fun showPromoCodeCheckFeedback(isValid: Boolean) {
        if (isValid) promoCode = checkedCode
        else field.error = field.context.getString(R.string.payment_promo_invalid)
    }

    fun resetPromoCodeView() {
        field.text?.clear()
        field.error = null
    }

    fun show() {
        promoCode = null
        container.show()
    }

    fun hide() = container.remove()
}
