/*
 * Tests where the splash page goes and how the deeplink dispatcher routes links. open() sends a
 * URI to DeeplinkDispatcher as a VIEW intent; the dispatcher starts the splash, and splash()
 * relaunches it with that intent and returns the page it starts in turn. assertHome checks the
 * start-over case: a splash with a cleared task and no extra map. The tests cover login state,
 * wallet and popup loading, a stopped backend, a stored custom server, and links for password
 * reset, bookings, ride details and searches, plus links that fit no route.
 */
package io.ralbetia.padamvx

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import io.ralbetia.Ralbetia
import io.ralbetia.models.backend.PPopup
import io.ralbetia.models.backend.PProposition
import io.ralbetia.models.frontend.server.PCustomServer
import io.ralbetia.padamvx.main.MainActivity
import io.ralbetia.padamvx.navigation.deeplinks.DeeplinkDispatcher
import io.ralbetia.padamvx.userinfo.reset_password.ResetPasswordActivity
import io.ralbetia.padamvx.userinfo.signin.SignInActivity
import io.ralbetia.services.RequestType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SplashDeeplinkTest : AppTest() {
    private fun open(uri: String) = launch(DeeplinkDispatcher::class.java, intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri), app, DeeplinkDispatcher::class.java))

    /** Launches the splash with [intent] and returns the page it starts. */
    private fun splash(intent: Intent = Intent(app, SplashActivity::class.java)): Intent {
        launch(SplashActivity::class.java, intent = intent)
        return started()
    }

    private fun assertPage(clazz: Class<*>, intent: Intent) = assertEquals(clazz.name, intent.component!!.className)

    /** Start over: the splash with a cleared task and no data. */
    private fun assertHome(intent: Intent) {
        assertPage(SplashActivity::class.java, intent)
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the app starts again from an empty back stack.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(intent.map())
    }

    private val search get() = Ralbetia.bookingSearchService.search

    @Test
    fun notLoggedInGoesToSignIn() {
        val page = launch(SplashActivity::class.java)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.imageView_brand_icon).visibility)
        assertPage(SignInActivity::class.java, started())
    }

    @Test
    fun loggedInWithPaymentLoadsWalletThenShowsPopup() {
        login()
        val main = splash()
        // Payment is enabled in the parameters, so the splash loads the wallet, 12 credits, before
        // moving on.
        assertEquals(12, Ralbetia.walletTool.wallet!!.creditBalance)
        assertPage(MainActivity::class.java, main)
        assertEquals("Welcome aboard", (main.map()!!["extra-popup"] as PPopup).title)
    }

    @Test
    fun loggedInWithoutPaymentNorPopup() {
        login()
        // With payment off the wallet is never loaded, and without a popup the main page gets no
        // map at all.
        backend.data.getJSONObject("parameters").getJSONObject("payment").put("enabled", false)
        backend.data.remove("popup")
        val main = splash()
        assertNull(Ralbetia.walletTool.wallet)
        assertPage(MainActivity::class.java, main)
        assertNull(main.map())
    }

    @Test
    fun failedParametersShowErrorAndStay() {
        // With the backend stopped the parameters request fails; the splash shows the error and
        // starts nothing.
        backend.stop()
        launch(SplashActivity::class.java)
        dialogWith("refused")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun storedCustomServer() {
        Ralbetia.serverService.set(PCustomServer("Mine", "http://localhost:8765/api/"))
        // The reload flag skips the custom-server question, so no dialog shows.
        assertPage(SignInActivity::class.java, splash(Intent(app, SplashActivity::class.java).putExtra("hasReloadedWithNewServer", true)))
        assertNull(ShadowDialog.getLatestDialog())
        // The positive answer keeps the stored server, the negative one falls back to Local.
        for ((button, server) in listOf(BUTTON_POSITIVE to "Mine", BUTTON_NEGATIVE to "Local")) {
            launch(SplashActivity::class.java)
            (dialogWith("A custom server is set") as AlertDialog).getButton(button).performClick()
            assertPage(SignInActivity::class.java, started())
            assertEquals(server, Ralbetia.serverService.currentServer.name)
        }
        // The stored server survives the positive answer, since the second launch asks again, and
        // is cleared by the negative one.
        assertNull(Ralbetia.serverService.getStoredServer())
    }

    @Test
    fun resetPasswordLinkWithoutSession() {
        open("padamvx://reset_password?token=rst-valid-1")
        // Without a session the reset link still reaches ResetPasswordActivity, with the token in
        // the map.
        assertEquals("rst-valid-1", splash(started()).also { assertPage(ResetPasswordActivity::class.java, it) }.map()!!["token"])
    }

    @Test
    fun inAppLinkViaGenerateDeeplinkIntent() {
        val data = hashMapOf<String, Any>("extra-deeplink-path" to "reset_password", "extra-deeplink-data" to hashMapOf("token" to "T"))
        // generateDeeplinkIntent builds the same route from a path and a data map instead of a
        // URI.
        launch(DeeplinkDispatcher::class.java, intent = DeeplinkDispatcher.generateDeeplinkIntent(app, data))
        assertEquals("T", splash(started()).map()!!["token"])
    }

    @Test
    fun bookingLinkFoundOrNot() {
        login()
        open("padamvx://booking?booking_id=12")
        val main = splash(started())
        // Idling shows the booking lookup starts nothing more than the main page.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
        // The found booking reaches MainActivity as JSON text, which contains Campus.
        assertTrue((launch(MainActivity::class.java, intent = main).deeplinkData!!["extra-booking"] as String).contains("\"Campus\""))
        // An unknown booking id, and below a non-numeric one, both start over.
        open("padamvx://reservation?reservation_id=99")
        assertHome(started())
        open("padamvx://booking?booking_id=twelve")
        assertHome(started())
    }

    @Test
    fun rideDetailsLink() {
        login()
        open("padamvx://ride_details?request_id=sr-1&proposition_id=32")
        val main = launch(MainActivity::class.java, intent = splash(started()))
        // Proposition 32 of sr-1 costs 2.5, the same price PayRideTest uses.
        assertEquals(2.5, (main.deeplinkData!!["extra-proposition"] as PProposition).price, 0.0)
    }

    @Test
    fun searchLinks() {
        open("padamvx://home?departure_address=Nowhere&destination_address=Campus")
        // The unknown departure Nowhere stores no search; sleeping then idling gives the address
        // lookup time to answer first.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(search.departure)
        open("padamvx://home?departure_address=Gare%20Centrale&destination_address=Campus&requested_departure_time=2030-05-06T09:00:00")
        until { search.departure != null }
        // Campus resolves through the backend to latitude 45.7819, and the requested time makes a
        // DATE request.
        assertEquals(45.7819, search.destination!!.position.latitude, 0.0)
        assertEquals(RequestType.DATE, search.requestType)
        // Plain coordinates need no lookup, so the search changes at once, with two seats.
        open("padamvx://home?departure_latitude=45.1&departure_longitude=4.1&destination_latitude=45.2&destination_longitude=4.2&requested_seats=2")
        assertEquals(4.2, search.destination!!.position.longitude, 0.0)
        assertEquals(2, search.requestedStandardSeats)
        // A coordinate that is not a number stores no search; a seat count that is not one is left out.
        open("padamvx://home?departure_latitude=north&departure_longitude=4.1&destination_latitude=45.2&destination_longitude=4.3")
        // Still 4.2 from the link before, so nothing was stored.
        assertEquals(4.2, search.destination!!.position.longitude, 0.0)
        open("padamvx://home?departure_latitude=45.1&departure_longitude=4.1&destination_latitude=45.2&destination_longitude=4.3&requested_seats=two")
        assertEquals(4.3, search.destination!!.position.longitude, 0.0)
        // The unreadable seat count falls back to one seat.
        assertEquals(1, search.requestedStandardSeats)
        // Every one of the five home links started the splash without clearing the task, even
        // those that stored nothing.
        repeat(5) { started().let { assertPage(SplashActivity::class.java, it); assertEquals(0, it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK) } }
    }

    @Test
    fun linksFittingNothingStartOver() {
        // These four coordinates alone would make a valid search; the last link adds eight unknown
        // parameters to them.
        val coords = "departure_latitude=1&departure_longitude=1&destination_latitude=1&destination_longitude=1"
        // Each link misses something a route needs or carries too much: no scheme, an unknown
        // path, a missing or empty id, no token, an address mixed with coordinates, an empty
        // address, or extra parameters.
        listOf(
            "home?departure_address=A", "padamvx://nowhere", "padamvx://nowhere?foo=1",
            "padamvx://ride_details?request_id=sr-1", "padamvx://ride_details?request_id=&proposition_id=31", "padamvx://reset_password",
            "padamvx://home?departure_address=A&destination_latitude=1",
            "padamvx://home?departure_address=A&destination_address=",
            "padamvx://home?$coords" + (1..8).joinToString("") { "&x$it=1" }
        ).forEach { open(it); assertHome(started()) }
    }
}
