/*
 * Lets the user pay for a credits pack. onCreate shows a loading dialog and requests the customer
 * wallet. Only when that request succeeds does initView read the pack from the launching intent
 * and build the invoice, the payment-mode list and the pay button, so the lateinit fields stay
 * unset until then. purchaseCredits sends the purchase to the backend behind a loading dialog. The
 * shared App.appPaymentProvider gets this activity as its context and receives every activity
 * result.
 */
package io.ralbetia.padamvx.wallet.credits.buy

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import io.ralbetia.Ralbetia
import io.ralbetia.models.backend.PWallet
import io.ralbetia.models.frontend.payment.CreditsPack
import io.ralbetia.models.frontend.payment.PaymentParams
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewCardSecondary
import io.ralbetia.padamvx.App
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.deepFinish
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.payment.payride.invoice.views.InvoiceView
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentMode
import io.ralbetia.padamvx.payment.payride.paymentmodes.PaymentModeViewDelegate
import io.ralbetia.padamvx.payment.payride.paymentmodes.views.PaymentModesView
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.show

class CreditsShopPayActivity : ActivityNode(), PaymentModeViewDelegate {

    companion object {
        /**
         * Key looked up inside the serialized HashMap passed under "extra-hashmap", not a
         * top-level intent extra.
         */
        private const val EXTRA_CREDITS_PACK = "extra-credits-pack"
    }

    /**
     * Assigned only in initView, before initPaymentInfo and initPayButton read it, so that order
     * must be kept.
     */
    private lateinit var creditPackToBuy: CreditsPack
    internal lateinit var paymentModesView: PaymentModesView
    override val name = "Activity_SHOP_CREDITS_PAY"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pay)

        getWalletData()
        // Registers this activity as the context of the shared payment provider, which is also the
        // handler of the wallet request.
        App.appPaymentProvider.setContext(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the provider only the request code and data; resultCode is not forwarded.
        App.appPaymentProvider.onActivityResult(requestCode, data)
    }

    private fun initView(pWallet: PWallet) {
        val blockPaymentMode = findViewById<ConstraintLayout>(R.id.block_payment_mode_selection)
        blockPaymentMode.show()

        // The intent must carry a HashMap under "extra-hashmap" that holds a CreditsPack under
        // EXTRA_CREDITS_PACK. If the extra or the entry is missing, the non-null casts throw.
        @Suppress("UNCHECKED_CAST")
        val dataHashMap = intent.getSerializableExtra("extra-hashmap") as HashMap<String, Any>

        creditPackToBuy = dataHashMap[EXTRA_CREDITS_PACK] as CreditsPack

        initPaymentInfo()

        initBlockPaymentMode(pWallet)

        initPayButton(creditPackToBuy)

        showPaymentInfo()
    }

    private fun initPaymentInfo() {
        // Builds the standard invoice around the pack price as a Double, then swaps its details
        // block for the credits layout below.
        val view = InvoiceView(this, findViewById<LinearLayout>(R.id.block_invoice), creditPackToBuy.price.toDouble()).view
        val container = view.findViewById<LinearLayout>(R.id.block_invoice_informations)
        val infoView = LayoutInflater.from(this).inflate(R.layout.view_credits_invoice, container, false)
        // Replace the default invoice details with the credits pack details
        container.removeAllViews()
        container.addView(infoView)

        infoView.findViewById<PUITextviewCardSecondary>(R.id.tv_credits_value).text =
            getString(R.string.LABEL_NUMBER_CREDITS).format(creditPackToBuy.value)
        // Shows the raw integer price with a euro sign, for example "8 €", while the pay button
        // formats it through Toolbox.formatPrice.
        infoView.findViewById<PUITextviewCardSecondary>(R.id.tv_credits_price).text = "${creditPackToBuy.price} €"

        findViewById<ImageView>(R.id.imageView_info).setImageDrawable(ContextCompat.getDrawable(this,
            R.drawable.ic_information))
        // The info icon and text are filled here but stay hidden until showPaymentInfo makes them
        // visible.
        findViewById<TextView>(R.id.tv_info_paiement).text = getString(R.string.TEXT_INFO_PAYMENT_SOLUTION_RALBETIA).format("Shuttlego")
    }

    private fun initBlockPaymentMode(pWallet: PWallet) {
        // The credits payment mode is left out of the list on this screen.
        paymentModesView = PaymentModesView(
            this,
            findViewById<LinearLayout>(R.id.block_choose_payment_mode),
            pWallet,
            App.appPaymentProvider,
            this,
            hideCreditsPaymentMode = true
        )
    }

    private fun initPayButton(creditsPack: CreditsPack) {
        val price = Toolbox.formatPrice(amount = creditsPack.price.toString(), currency = "€")
        val text = getString(R.string.ACTION_PAY_CB).format(price)

        findViewById<PUIButtonPrimary>(R.id.btn_pay).show()
        updatePayButtonText(text)
        manageOnClickPayButton(value = creditsPack.value, price = creditsPack.price)
    }

    private fun showPaymentInfo() {
        val tvInfoPaiement = findViewById<TextView>(R.id.tv_info_paiement)
        tvInfoPaiement.show()

        val imageViewInfo = findViewById<ImageView>(R.id.imageView_info)
        imageViewInfo.show()
    }

    /**
     * Passes price before value to PayButtonClickListener, the reverse of this method's own
     * parameter order.
     */
    private fun manageOnClickPayButton(value: Int, price: Int) {
        findViewById<PUIButtonPrimary>(R.id.btn_pay).setOnClickListener(
            PayButtonClickListener(
                this,
                price,
                value
            )
        )
    }

    internal fun purchaseCredits(value: Int, price: Int, paymentParams: PaymentParams) {
        val loadingDialog = Toolbox.showLoadingDialog(this)

        // The wallet returned by the purchase supplies the new credit balance, which is stored
        // before the dialog closes. deepFinish then leaves the screen.
        Ralbetia.api.purchaseCredits(
            value, price, paymentParams,
            { wallet, _ ->
                Ralbetia.walletTool.updateCreditWalletAmount(wallet.creditBalance)
                loadingDialog.dismiss()
                Toolbox.showSuccessSnackBar(this, getString(R.string.FLOW_HELPER_ADD_CREDITS))
                deepFinish()
            },
            { error, _ ->
                loadingDialog.dismiss()
                // Shows the backend error text in a dialog and keeps the screen open, so the user
                // can try again.
                Toolbox.showErrorDialog(
                    context = this,
                    message = error,
                    okButtonText = getString(R.string.ACTION_OK)
                )
            })
    }

    private fun getWalletData() {
        val loadingDialog = Toolbox.showLoadingDialog(this)

        // On success the dialog is dismissed and the view is built from the wallet. On failure
        // WalletLoadFailureHandler gets the activity and the still-open dialog, and no view is
        // built here.
        Ralbetia.walletTool.getCustomerWallet(
            handler = App.appPaymentProvider,
            successListener = {
                loadingDialog.dismiss()
                initView(it)
            },
            errorListener = WalletLoadFailureHandler(this, loadingDialog)
        )
    }

    private fun updatePayButtonText(text: String) {
        // Looks up the button again by id rather than keeping a reference to it.
        val buttonPrimary: PUIButtonPrimary = findViewById(R.id.btn_pay)
        buttonPrimary.text = text
    }

    // The selected mode is not needed on this screen.
    override fun onSelectedPaymentMode(mode: PaymentMode) {}
}
