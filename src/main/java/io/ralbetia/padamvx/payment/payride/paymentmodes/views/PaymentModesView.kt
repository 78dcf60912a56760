/*
 * Builds the payment mode picker in a container, replacing the container's earlier views. The
 * territory's parameters, as read at construction, decide the modes: card, credits and on board,
 * in that order. Each mode gets a row with a radio button; the credits row may also show the
 * wallet balance and a buy button. Tapping a row selects it, highlights it, checks its radio and
 * then notifies the delegate. The preselected mode is applied the same way, but without the
 * callback. A parameter fetch made later does not rebuild the rows.
 */
package io.ralbetia.padamvx.payment.payride.paymentmodes.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.AppCompatRadioButton
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.PaymentProvider
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentModeViewDelegate
import io.ralbetia.padamvx.payment.payride.paymentmodes.card.views.CardPaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.credits.views.CreditsPaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.onboard.views.OnBoardPaymentMode
import io.ralbetia.padamvx.wallet.credits.CreditsWalletDelegate
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimaryOutlined
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCardSecondary

/**
 * The literal exceeds Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps the low 32 bits as
 * the ARGB color Int.
 */
private const val SELECTED_ROW = 0xFFE3F2FD.toInt()

/**
 * One row per payment mode the territory allows (card, credits unless [hideCreditsPaymentMode], on board).
 * A tap selects the row's mode and tells [paymentModeViewDelegate]; [previousSelectedPaymentModeName] is preselected silently.
 */
class PaymentModesView(
    context: Context,
    container: LinearLayout,
    wallet: PWallet?,
    paymentProvider: PaymentProvider,
    private val paymentModeViewDelegate: PaymentModeViewDelegate,
    private val creditsWalletDelegate: CreditsWalletDelegate? = null,
    hideCreditsPaymentMode: Boolean = false,
    previousSelectedPaymentModeName: String? = null
) {
    // Changes only through select, so the highlight and this value stay in step.
    var selectedPaymentMode: PaymentMode? = null
        private set
    // Assigned the built list in init, so it is never null after construction.
    val paymentModes: List<PaymentMode>?
    private val rows: Map<PaymentMode, LinearLayout>

    init {
        val features = ParametersManager.currentTerritoryParams.paymentFeatures
        // Example: card off, credit on and on board on, with hideCreditsPaymentMode true, give
        // only the on-board mode.
        val modes = listOfNotNull(
            CardPaymentMode(paymentProvider).takeIf { features.creditCard.isEnable },
            CreditsPaymentMode().takeIf { features.credit.isEnable && !hideCreditsPaymentMode },
            OnBoardPaymentMode().takeIf { features.onBoard.isEnable }
        )
        paymentModes = modes
        container.removeAllViews()
        // Rows are keyed by mode instance and added to the container in list order.
        rows = modes.associateWith { row(context, it, wallet).also(container::addView) }
        // With no matching name, or a null name, nothing starts selected. This runs after rows is
        // assigned, which select needs.
        modes.firstOrNull { it.name == previousSelectedPaymentModeName }?.let(::select)
    }

    private fun row(context: Context, mode: PaymentMode, wallet: PWallet?) = LinearLayout(context).apply {
        // Converts 12 dp to pixels for the current screen density.
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        gravity = Gravity.CENTER_VERTICAL
        addView(AppCompatRadioButton(context).apply {
            setText(mode.title)
            // The radio ignores touches, so a tap anywhere falls through to the row's click
            // listener.
            isClickable = false
            isFocusable = false
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (mode is CreditsPaymentMode) {
            // The balance is shown only when a wallet was given.
            wallet?.let { addView(PUITextviewCardSecondary(context).apply {
                text = context.getString(R.string.payment_credits_balance, it.creditBalance)
                setPadding(pad, 0, pad, 0)
            }) }
            // The buy button appears only when a wallet delegate was given.
            creditsWalletDelegate?.let { delegate -> addView(PUIButtonPrimaryOutlined(context).apply {
                setText(R.string.payment_buy_credits)
                setOnClickListener { delegate.onBuyCreditsClicked() }
            }) }
        }
        setOnClickListener {
            select(mode)
            paymentModeViewDelegate.onSelectedPaymentMode(mode)
        }
    }

    private fun select(mode: PaymentMode) {
        selectedPaymentMode = mode
        rows.forEach { (m, row) ->
            row.setBackgroundColor(if (m === mode) SELECTED_ROW else Color.TRANSPARENT)
            (row.getChildAt(0) as RadioButton).isChecked = m === mode
        }
    }
}
