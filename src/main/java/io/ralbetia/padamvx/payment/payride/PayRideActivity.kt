/*
 * Runs the ride payment screen. On each resume it reads the propositions and booking id passed to
 * this node, fetches the customer wallet when needed, and builds the invoice, promo-code and
 * payment-mode blocks. The activity acts as the delegate of those views: choosing a payment mode
 * wires the pay button, and checking or removing a promo code rewrites amountToPay, which both the
 * invoice and the button label read. A pay click either validates the booking as free or gets a
 * payment token from the selected mode, then validates through Ralbetia.api and jumps to the ride
 * screen, or shows a dialog on failure.
 */
package io.ralbetia.padamvx.payment.payride

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import io.ralbetia.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PBooking
import io.ralbetia.models.backend.PProposition
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.models.frontend.payment.SimplePaymentParams
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.jumpTo
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.DeepNodes
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.payment.payride.invoice.views.InvoiceCodePromoDelegate
import io.ralbetia.padamvx.payment.payride.invoice.views.InvoiceView
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentModeViewDelegate
import io.ralbetia.padamvx.payment.payride.paymentmodes.onboard.views.OnBoardPaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.views.PaymentModesView
import io.ralbetia.padamvx.payment.payride.promocode.PromoCodeViewDelegate
import io.ralbetia.padamvx.payment.payride.promocode.views.PromoCodeView
import io.ralbetia.padamvx.utils.views.bookinginfo.BookingThumbnailView
import io.ralbetia.padamvx.wallet.credits.CreditsWalletDelegate
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.formatPriceWithCents
import io.ralbetia.utils.hasMultipleItems
import io.ralbetia.utils.hide
import io.ralbetia.utils.remove
import io.ralbetia.utils.show

/**
 * Delegate for promo-code, payment-mode, wallet-credit and invoice promo callbacks, so every user
 * action on those child views comes back here to update the amount and the pay button.
 */
class PayRideActivity : ActivityNode(), PromoCodeViewDelegate,
    PaymentModeViewDelegate, CreditsWalletDelegate, InvoiceCodePromoDelegate {

    override val name = "Activity_PAYRIDE"

    /**
     * Assigned by initBlockBookingInvoice; the promo and invoice show/hide methods use it, so they
     * depend on initView having already run.
     */
    private lateinit var invoiceView: InvoiceView
    /**
     * Last mode handled by showOrHideInvoiceInfo, kept apart from paymentModesView's own selection
     * so a repeated tap on the same mode can be detected.
     */
    private var selectedPaymentMode: PaymentMode? = null
    /**
     * Filled from the node extras in getPropositionsData; initValidationButton reads first(), so a
     * mode must not be selected before the extras are read.
     */
    lateinit var propositions: List<PProposition>
    /**
     * Refreshed from the territory parameters on every resume by initParam.
     */
    private var isPromoCodeEnabled: Boolean = false
    private var paymentModesView: PaymentModesView? = null
    private var promoCodeView: PromoCodeView? = null
    /**
     * Stays -1 until the booking id extra is read.
     */
    private var bookingId = -1
    /**
     * True only when amountToPay is exactly 0.0; refreshPayButton recomputes it, and the pay click
     * then validates without payment.
     */
    private var isFreeMode = false
    /**
     * Starts at the first proposition's price. Applying a promo sets it to the discounted price,
     * and removing the promo adds the discount back. Example: 10.0 becomes 7.5 after the promo,
     * then 7.5 + 2.5 gives 10.0 again.
     */
    private var amountToPay = 0.0

    /**
     * The keyboard listener is attached only after setContentView, because it looks up rootView,
     * the pay button and the info views in this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        manageKeyBoard()

        App.appPaymentProvider.setContext(this)
    }

    /**
     * The whole screen is rebuilt on every resume, for example after returning from the credits
     * shop, so the wallet is refetched and the parameters are reread.
     */
    override fun onResume() {
        super.onResume()
        initParam()
        getPropositionsData()
    }

    /**
     * Only requestCode and data reach the payment provider; resultCode is not forwarded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        App.appPaymentProvider.onActivityResult(requestCode, data)
    }

    /**
     * If the data map is null, nothing is built and the blocks stay empty.
     */
    private fun getPropositionsData() {
        data?.let {
            propositions = it[EXTRA_PROPOSITIONS_LIST] as List<PProposition>
            bookingId = it[EXTRA_BOOKING_ID] as Int
            val dialog = Toolbox.showLoadingDialog(this)
            // In onboard-only mode the wallet request is skipped and initView gets a null wallet.
            if (ParametersManager.isOnlyOnboardPaymentEnabled()) {
                dialog.dismiss()
                initView(propositions, bookingId, null)
            } else {
                // Each callback dismisses the loading dialog. On failure initView is not called,
                // so only the error dialog appears.
                Ralbetia.walletTool.getCustomerWallet(App.appPaymentProvider,
                    { wallet ->
                        dialog.dismiss()
                        initView(propositions, bookingId, wallet)
                    },
                    { message, _ ->
                        dialog.dismiss()
                        Toolbox.showErrorDialog(
                            this@PayRideActivity, message,
                            okButtonText = getString(R.string.ACTION_OK)
                        )?.show()
                    })
            }
        }
    }

    private fun initParam() {
        isPromoCodeEnabled = ParametersManager.currentTerritoryParams.paymentFeatures.promoCode.isEnable()
    }

    /**
     * amountToPay must be set before the invoice is built, because InvoiceView takes it at
     * construction. The pay button is then removed until a payment mode is selected.
     */
    internal fun initView(
        propositions: List<PProposition>,
        bookingId: Int,
        wallet: PWallet?
    ) {
        amountToPay = propositions.first().price
        findViewById<ConstraintLayout>(R.id.block_payment_mode_selection).show()

        initBlockBookingInvoice(propositions)
        // When promo codes are disabled, no promo block is created, and the pay click reads
        // whatever promoCodeView holds, which is null if it was never built.
        if (ParametersManager.currentTerritoryPromoCodeParam.isEnable()) {
            initBlockPromoCode(bookingId, propositions)
        }
        initBlockPaymentMode(wallet)
        initPaymentInfo()
        findViewById<PUIButtonPrimary>(R.id.btn_pay).remove()
    }

    /**
     * The booking thumbnail goes inside the invoice's informations block, which is the block that
     * showInvoiceInfo and hideInvoiceInfo toggle.
     */
    private fun initBlockBookingInvoice(propositions: List<PProposition>) {
        val proposition = propositions.first()
        invoiceView = InvoiceView(
            context = this,
            container = findViewById(R.id.block_invoice),
            amountToPay = amountToPay
        )

        invoiceView.bookingThumbnailView = BookingThumbnailView(
            context = this,
            container = invoiceView.view.findViewById<LinearLayout>(R.id.block_invoice_informations),
            proposition = proposition
        )

        invoiceView.bookingThumbnailView?.setRideAtBookingDateTitle()
    }

    private fun initBlockPromoCode(bookingId: Int, propositions: List<PProposition>) {
        promoCodeView = PromoCodeView(
            this,
            this,
            findViewById<LinearLayout>(R.id.block_code_promo),
            bookingId,
            propositions
        )
    }

    private fun initBlockPaymentMode(wallet: PWallet?) {
        // The old view's selected mode name is read before the view is replaced, so a rebuild on
        // resume can restore the choice; on the first build it is null.
        val previousSelectedPaymentMode = paymentModesView?.selectedPaymentMode?.name
        paymentModesView =
            PaymentModesView(
                context = this,
                container = findViewById(R.id.block_choose_payment_mode),
                wallet = wallet,
                paymentProvider = App.appPaymentProvider,
                paymentModeViewDelegate = this,
                creditsWalletDelegate = this,
                previousSelectedPaymentModeName = previousSelectedPaymentMode
            )
    }

    /**
     * Makes the info icon and text visible, sets the icon drawable, and fills the text's format
     * placeholder with a fixed label.
     */
    private fun initPaymentInfo() {
        showPaymentInfo()
        findViewById<ImageView>(R.id.imageView_info).setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_information
            )
        )
        findViewById<TextView>(R.id.tv_info_paiement).text =
            String.format(
                getString(R.string.TEXT_INFO_PAYMENT_SOLUTION_RALBETIA),
                "Example Transit"
            )
    }

    /**
     * Onboard modes get the confirm label; other modes get the priced label. Both share the same
     * click handler.
     */
    private fun initValidationButton(paymentMode: PaymentMode) {
        if (paymentMode is OnBoardPaymentMode) {
            initConfirmButton(bookingId, propositions.first())
        } else {
            initPayButton(bookingId, propositions.first())
        }
    }

    private fun initPayButton(bookingId: Int, proposition: PProposition) {
        refreshPayButton()
        manageOnClickPayButton(bookingId, proposition)
    }

    /**
     * The priced label is written first and then replaced by the onboard label when the amount is
     * free. Example: after a promo brings amountToPay to 0.0, isFreeMode becomes true and the
     * button shows LABEL_PAY_ONBOARD.
     */
    private fun refreshPayButton() {
        val price = Toolbox.formatPrice(amountToPay.toString(), "\u20ac")
        val text = String.format(getString(R.string.ACTION_PAY_CB), price)
        updatePayButtonText(text)

        setIsFreeMode()
        if (isFreeMode) showFreeBookingView()
    }

    /**
     * Exact Double comparison, so only a price of exactly zero counts as free.
     */
    private fun setIsFreeMode() {
        isFreeMode = amountToPay == 0.0
    }

    private fun initConfirmButton(bookingId: Int, proposition: PProposition) {
        updatePayButtonText(getString(R.string.LABEL_PAY_ONBOARD))
        manageOnClickPayButton(bookingId, proposition)
    }

    private fun updatePayButtonText(text: String) {
        findViewById<PUIButtonPrimary>(R.id.btn_pay).setText(text)
    }

    /**
     * bookingId and proposition are captured when the listener is set, while the promo code,
     * payment mode, amountToPay and isFreeMode are read at click time. Each call replaces the
     * button's earlier listener.
     */
    private fun manageOnClickPayButton(bookingId: Int, proposition: PProposition) {
        findViewById<PUIButtonPrimary>(R.id.btn_pay).setOnClickListener {
            val loadingDialog = Toolbox.showLoadingDialog(this@PayRideActivity)
            val propositionId = proposition.id
            val promoCode = promoCodeView?.promoCode
            val paymentMode = paymentModesView?.selectedPaymentMode

            if (isFreeMode) {
                validateBookingFree(loadingDialog, bookingId, proposition, promoCode)
            } else if (paymentMode != null) {
                // The amount goes to the mode formatted with cents. The token it returns is
                // wrapped in PaymentParams for booking validation.
                paymentMode.pay(
                    amountToPay.formatPriceWithCents(),
                    { paymentToken ->
                        val paymentParams = PaymentParams(paymentToken!!)
                        Ralbetia.api.validateBooking(
                            bookingId,
                            propositionId,
                            paymentParams,
                            promoCode,
                            { booking, _ ->
                                loadingDialog.dismiss()
                                exitPaymentTunnel(booking)
                            },
                            { value, _ ->
                                loadingDialog.dismiss()
                                showErrorPaymentOnBooking(null, value)
                            })
                    },

                    { error, _ ->
                        loadingDialog.dismiss()
                        showErrorPaymentOnBooking(null, error)
                    }
                )
            }
        }
    }

    /**
     * Validates with SimplePaymentParams.free instead of a payment token, with the same success
     * and failure handling as the paid path.
     */
    internal fun validateBookingFree(
        loadingDialog: AlertDialog,
        bookingId: Int,
        proposition: PProposition,
        codePromo: String?
    ) {

        val validateBookingFreeSuccess = { booking: PBooking, _: String ->
            loadingDialog.dismiss()
            exitPaymentTunnel(booking)
        }

        val validateBookingFreeFail = { value: String, _: Int ->
            loadingDialog.dismiss()
            showErrorPaymentOnBooking(null, value)
        }

        Ralbetia.api.validateBooking(
            bookingId, proposition.id,
            SimplePaymentParams.free,
            codePromo, validateBookingFreeSuccess, validateBookingFreeFail
        )
    }

    /**
     * The booking is passed on as its JSON string together with a save-ride flag, and control
     * jumps to the myRide deep node.
     */
    internal fun exitPaymentTunnel(booking: PBooking) {
        val extra = HashMap<String, Any>()
        extra[EXTRA_BOOKING] = booking.json.toString()
        extra[EXTRA_SAVE_RIDE] = true
        jumpTo(DeepNodes.myRide, extra)
    }

    /**
     * The title is set only when it is given. The confirm button has no listener, so it simply
     * closes the dialog.
     */
    internal fun showErrorPaymentOnBooking(title: String?, error: String) {
        AlertDialog.Builder(this)
            .setMessage(error)
            .setPositiveButton(getString(R.string.ACTION_CONFIRM), null)
            .also { builder ->
                title?.let {
                    builder.setTitle(title)
                }
            }.show()
    }

    /**
     * The keyboard is hidden first, so the layout listener can bring back the pay button and the
     * info. Only the first proposition's id is sent for the check.
     */
    override fun checkPromoCode(
        bookingId: Int,
        propositions: List<PProposition>,
        promoCode: String
    ) {
        val dialog = Toolbox.showLoadingDialog(this)
        Toolbox.hideSoftKeyboard(this)
        Ralbetia.api.checkPromoCode(promoCode, bookingId, propositions.first().id,
            { discountedPrice, _ ->
                dialog.dismiss()
                promoCodeView?.showPromoCodeCheckFeedback(true)
                applyPromoCode(bookingId, propositions, discountedPrice, promoCode)
            }, { error, _ ->
                dialog.dismiss()
                promoCodeView?.showPromoCodeCheckFeedback(false)
                Toolbox.showErrorDialog(this, error, okButtonText = getString(R.string.ACTION_OK))?.show()
            })
    }


    /**
     * The input block is reset and hidden, and the invoice shows the discount as the first
     * proposition's price minus the reduced price. Example: 12.0 - 9.0 = 3.0.
     */
    private fun applyPromoCode(
        bookingId: Int,
        propositions: List<PProposition>,
        reducedPrice: Float,
        promoCode: String
    ) {
        promoCodeView?.resetPromoCodeView()
        promoCodeView?.hide()

        amountToPay = reducedPrice.toDouble()
        val codePromoPrice = propositions.first().price - amountToPay
        invoiceView.initCodePromoView(promoCode, codePromoPrice.toFloat(), this)
        invoiceView.bookingThumbnailView?.showBookingPrice()
        refreshPayButton()
    }

    /**
     * Adds the removed discount back to amountToPay, shows the input block again, and relabels the
     * button.
     */
    override fun onRemoveCodePromoClicked(promoValue: Float) {
        amountToPay += promoValue
        invoiceView.removeCodePromoView()
        promoCodeView?.show()
        invoiceView.bookingThumbnailView?.removeBookingPrice()
        refreshPayButton()
    }

    /**
     * Only clears the free flag; amountToPay and the button label are left as they are.
     */
    override fun deletePromoCode(totalPrice: Float) {
        isFreeMode = false
    }

    /**
     * The free case reuses the onboard label.
     */
    private fun showFreeBookingView() {
        updatePayButtonText(getString(R.string.LABEL_PAY_ONBOARD))
    }

    /**
     * Invoice details are toggled only when hasMultipleItems reports several modes; the button is
     * rewired on every selection.
     */
    override fun onSelectedPaymentMode(mode: PaymentMode) {
        paymentModesView?.let {
            it.paymentModes?.let { list ->
                if (hasMultipleItems(list))
                    showOrHideInvoiceInfo(mode)
            }
        }

        initValidationButton(mode)
    }

    override fun onBuyCreditsClicked() {
        navigateTo(Nodes.shopCreditsPage)
    }

    /**
     * Runs on every global layout pass: while the keyboard is open, the pay button and the info
     * are removed; once it closes, they come back.
     */
    private fun manageKeyBoard() {
        findViewById<ConstraintLayout>(R.id.rootView).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rootView = findViewById<ConstraintLayout>(R.id.rootView)
                if (Toolbox.isKeyboardOpen(rootView)) {
                    findViewById<PUIButtonPrimary>(R.id.btn_pay).remove()
                    hidePaymentInfo()
                } else {
                    // The button returns only after a mode is chosen, in line with initView
                    // removing it at build time.
                    if (paymentModesView?.selectedPaymentMode != null) {
                        findViewById<PUIButtonPrimary>(R.id.btn_pay).show()
                    }
                    showPaymentInfo()
                }
            }
        })
    }

    private fun showPaymentInfo() {
        findViewById<TextView>(R.id.tv_info_paiement).show()
        findViewById<ImageView>(R.id.imageView_info).show()
    }

    private fun hidePaymentInfo() {
        findViewById<ImageView>(R.id.imageView_info).remove()
        findViewById<TextView>(R.id.tv_info_paiement).remove()
    }

    private fun showInvoiceInfo() {
        invoiceView.view.findViewById<LinearLayout>(R.id.block_invoice_informations)
            .show()
        invoiceView.view.findViewById<AppCompatImageView>(R.id.separator).show()
    }

    private fun hideInvoiceInfo() {
        invoiceView.view.findViewById<LinearLayout>(R.id.block_invoice_informations)
            .remove()
        invoiceView.view.findViewById<AppCompatImageView>(R.id.separator).remove()
    }

    // Selecting the already selected mode again brings the hidden invoice details back
    private fun showOrHideInvoiceInfo(paymentMode: PaymentMode) {
        // A first or different mode is stored, and the details collapse. Tapping the same mode
        // while the details are hidden expands them again and hides the pay button; tapping it
        // while they are shown collapses them again.
        if (selectedPaymentMode?.name == paymentMode.name) {
            val isInvoiceInfoHidden =
                invoiceView.view.findViewById<LinearLayout>(R.id.block_invoice_informations).visibility == View.GONE
            if (isInvoiceInfoHidden) {
                showInvoiceInfo()
                findViewById<PUIButtonPrimary>(R.id.btn_pay).hide()
            } else {
                selectedPaymentMode = paymentMode
                hideInvoiceInfo()
            }
        } else {
            selectedPaymentMode = paymentMode
            hideInvoiceInfo()
        }
    }

    /**
     * These keys must match the ones used by the node that opens this screen and by the myRide
     * screen that reads the booking.
     */
    companion object {
        private const val EXTRA_PROPOSITIONS_LIST = "extra-propositions-list"
        private const val EXTRA_BOOKING_ID = "extra-booking-id"
        private const val EXTRA_HASHMAP = "extra-hashmap"
        private const val EXTRA_BOOKING = "extra-booking"
        private const val EXTRA_SAVE_RIDE = "extra-save-ride"

        /**
         * Adds up the prices of all propositions as Float, and returns 0f for an empty list.
         * Example: 4.5 and 3.0 give 7.5f.
         */
        fun getTotalBookingPrice(propositions: List<PProposition>): Float {
            var sum = 0f
            propositions.forEach {
                sum += it.price.toFloat()
            }

            return sum
        }
    }
}
