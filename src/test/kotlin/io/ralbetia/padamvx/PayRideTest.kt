/*
 * Exercises the ride payment page for booking 21 against the Backend that AppTest starts. open()
 * signs in, loads the parameters and the propositions of search request sr-1 side by side, lets a
 * test edit the backend data, then builds the page through an ActivityController kept in c so
 * tests can pause and resume it later. find, tap and code reach views through their shown text, so
 * they depend on the page's wording. booked() pays with one mode and returns the booking JSON the
 * page hands to MyRideActivity, whose payment field the tests check.
 */
package io.ralbetia.padamvx

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import io.ralbetia.Ralbetia
import io.ralbetia.managers.parameters.ParametersManager
import io.ralbetia.models.backend.PProposition
import io.ralbetia.padamvx.myride.MyRideActivity
import io.ralbetia.padamvx.payment.payride.PayRideActivity
import io.ralbetia.padamvx.wallet.credits.shop.CreditsShopActivity
import io.ralbetia.stubs.CardPayment
import io.ralbetia.stubs.texts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

class PayRideTest : AppTest() {
    lateinit var c: ActivityController<PayRideActivity>
    val root get() = c.get().window.decorView
    val pay get() = c.get().findViewById<TextView>(R.id.btn_pay)
    val wallet get() = backend.data.getJSONObject("wallet")

    /** Fetches the parameters and search request sr-1's propositions, then opens the page for booking 21. */
    fun open(wait: String = "Credit card", tweak: () -> Unit = {}) {
        login()
        // n counts finished requests; each success callback adds one, so until waits for 2.
        var n = 0
        var p = listOf<PProposition>()
        ParametersManager.fetch(null, { _, _ -> n++ }, { _, _ -> })
        Ralbetia.api.searchRequest("sr-1", "31", { _, l -> p = l; n++ }, { _, _ -> })
        until { n == 2 }
        // Runs after the fetches but before the page is built, so its edits only reach requests
        // the page makes itself.
        tweak()
        c = Robolectric.buildActivity(PayRideActivity::class.java, Intent(app, PayRideActivity::class.java).putExtra("extra-hashmap",
            hashMapOf<String, Any>("extra-propositions-list" to ArrayList(p), "extra-booking-id" to 21))).setup()
        see(wait)
    }

    fun see(t: String) = until { texts(root).any { t in it } }

    /**
     * Depth-first search for the first TextView whose whole text equals t; null if none does.
     */
    fun find(v: View, t: String): View? = if (v is TextView && v.text.toString() == t) v
        else (v as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { find(getChildAt(it), t) } }

    /** Taps the view showing [t] (a payment mode's row for its title). */
    fun tap(t: String) {
        // A title that does not take clicks sits in its row, so the click goes to its parent.
        find(root, t)!!.let { if (it.isClickable) it else it.parent as View }.performClick()
        until { true }
    }

    /**
     * The promo input is taken as the first child of the Apply button's parent.
     */
    fun field() = (find(root, "Apply")!!.parent as ViewGroup).getChildAt(0) as EditText

    fun code(t: String) {
        field().setText(t)
        tap("Apply")
    }

    /** Pays with [mode] ([then] runs once it is chosen) and gives the booking handed to my ride. */
    fun booked(mode: String, then: () -> Unit = {}): JSONObject {
        open()
        tap(mode)
        then()
        pay.performClick()
        val i = started()
        assertEquals(MyRideActivity::class.java.name, i.component!!.className)
        // The page asks MyRideActivity to save the ride through extra-save-ride.
        assertEquals(true, i.map()!!["extra-save-ride"])
        // The booking travels inside the map as a JSON string.
        return JSONObject(i.map()!!["extra-booking"] as String)
    }

    @Test
    fun screen() {
        open()
        for (t in listOf("Ride on Monday, May 6, 2030", "4.00 €", "Apply", "Credits", "12 credits", "Pay on board", "Payments for Example Transit"))
            assertTrue(t, texts(root).any { t in it })
        // No mode is chosen when the page opens, so the pay button stays hidden.
        assertFalse(pay.isShown)
        tap("Buy credits")
        assertEquals(CreditsShopActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun walletFailureShowsMessage() {
        // A wrong session token set after login makes the page's wallet request fail.
        open("Payment") { backend.data.getJSONObject("customer").put("session_token", "x") }
        dialogWith("Not logged in")
    }

    @Test
    fun onlyOnBoardSkipsWallet() {
        backend.data.getJSONObject("parameters").getJSONObject("payment").put("credit_card", false).put("credit", false)
        // With card and credits turned off, the page must reach Pay on board even though the
        // wallet request would fail.
        open("Pay on board") { backend.data.getJSONObject("customer").put("session_token", "x") }
        assertFalse("Credit card" in texts(root))
    }

    @Test
    fun chooseModeAndKeepItOnResume() {
        open()
        val details = c.get().findViewById<View>(R.id.block_invoice_informations)
        tap("Credit card")
        assertTrue(pay.isShown)
        assertEquals("Pay 4.00 € by card", pay.text)
        assertFalse(details.isShown)
        // Tapping the chosen card row again toggles its details block: shown now, hidden on the
        // next tap.
        tap("Credit card")
        assertTrue(details.isShown)
        tap("Credit card")
        assertFalse(details.isShown)
        tap("Pay on board")
        assertEquals("Book and pay on board", pay.text)
        wallet.put("credit_balance", 30)
        // A full pause-to-resume cycle shows the new balance of 30 credits, yet the chosen mode
        // must stay checked.
        c.pause().stop().restart().start().resume()
        see("30 credits")
        assertTrue((find(root, "Pay on board") as RadioButton).isChecked)
    }

    @Test
    fun promoCode() {
        open()
        // An unknown code shows a dialog and an error on the field.
        code("NOPE")
        dialogWith("Unknown promo code")
        assertEquals("This promo code is not valid", field().error)
        tap("Credit card")
        code("TWOOFF")
        // TWOOFF takes 2.00 € off the 4.00 € ride, leaving 2.00 €, hiding Apply and emptying the
        // field.
        see("-2.00 €")
        assertTrue("2.00 €" in texts(root))
        assertFalse("Apply" in texts(root))
        assertEquals("", field().text.toString())
        assertEquals("Pay 2.00 € by card", pay.text)
        // Removing the promo puts back the full 4.00 € price and the Apply button.
        c.get().findViewById<View>(R.id.payment_promo_remove).performClick()
        assertEquals("Pay 4.00 € by card", pay.text)
        assertTrue("Apply" in texts(root))
    }

    @Test
    fun freeBookingWithPromoCode() {
        // RIDEFREE removes the whole 4.00 €, so the button switches to the on-board wording and
        // the booking's payment is free.
        val b = booked("Credit card") {
            code("RIDEFREE")
            see("-4.00 €")
            assertEquals("Book and pay on board", pay.text)
        }
        assertEquals("free", b.getString("payment"))
    }

    @Test
    fun payOnBoard() = assertEquals("onboard", booked("Pay on board").getString("payment"))

    @Test
    fun payByCredits() {
        assertEquals("credits", booked("Credits").getString("payment"))
        // The starting 12 credits minus the ride's 4 leaves 8 in the backend wallet.
        assertEquals(8, wallet.getInt("credit_balance"))
    }

    @Test
    fun payByApprovedCard() {
        CardPayment.approve = true
        assertEquals("ch_1", booked("Credit card").getString("payment"))
    }

    @Test
    fun refusedPaymentsShowMessage() {
        open()
        tap("Credit card")
        pay.performClick()
        dialogWith("Card declined")
        // Three credits cannot cover the ride, so the credits payment is refused.
        wallet.put("credit_balance", 3)
        tap("Credits")
        pay.performClick()
        dialogWith("Not enough credits")
    }

    @Test
    fun totalBookingPriceSums() =
        assertEquals(6.5f, PayRideActivity.getTotalBookingPrice(listOf(PProposition(31, 4.0, ""), PProposition(32, 2.5, ""))), 0f)
}
