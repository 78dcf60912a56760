/*
 * Drives the credits-pack payment page against the Backend that AppTest starts. pay() signs in,
 * waits for the parameters, opens a pack of 10 credits, checks the two offered modes, picks the
 * first one and taps pay. One test approves the card and expects a balance of 22 and a success
 * text; the other leaves approval off and expects a declined-card dialog with the page still open.
 */
package io.ralbetia.padamvx

import android.view.View
import android.widget.TextView
import io.ralbetia.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.frontend.payment.CreditsPack
import io.ralbetia.padamvx.wallet.credits.buy.CreditsShopPayActivity
import io.ralbetia.stubs.CardPayment
import io.ralbetia.stubs.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CreditsShopPayTest : AppTest() {
    /** Opens the page for a pack of 10 credits at 10 €, chooses the card and pays. */
    fun pay(): CreditsShopPayActivity {
        login()
        var done = false
        // The parameters must be loaded before the page opens; done flips in the success callback,
        // and until waits on it.
        ParametersManager.fetch(null, { _, _ -> done = true }, { _, _ -> })
        until { done }
        val a = launch(CreditsShopPayActivity::class.java, hashMapOf("extra-credits-pack" to CreditsPack(10, 10)))
        until { "10 credits" in texts(a.window.decorView) }
        a.paymentModesView.paymentModes!!.let { assertEquals(listOf("card", "onboard"), it.map { m -> m.name }) }
        (a.findViewById<View>(R.id.block_choose_payment_mode) as android.view.ViewGroup).getChildAt(0).performClick()
        a.findViewById<TextView>(R.id.btn_pay).let { assertEquals("Pay 10.00 € by card", it.text); it.performClick() }
        return a
    }

    @Test
    fun purchaseRaisesBalance() {
        // AppTest sets approve back to false before every test, so only this test's card payment
        // succeeds.
        CardPayment.approve = true
        val a = pay()
        until { a.isFinishing }
        // The wallet starts at 12 credits, as the splash test shows, so the pack of 10 gives 22 in
        // both the backend data and the app's wallet.
        assertEquals(22, backend.data.getJSONObject("wallet").getInt("credit_balance"))
        assertEquals(22, Ralbetia.walletTool.wallet!!.creditBalance)
        until { "Your credits have been added to your wallet." in texts(a.window.decorView) }
    }

    @Test
    fun declinedCardStays() {
        val a = pay()
        dialogWith("Card declined")
        assertFalse(a.isFinishing)
    }
}
