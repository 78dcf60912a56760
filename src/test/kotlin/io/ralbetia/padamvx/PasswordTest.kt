/*
 * Covers the forgotten-password and reset-password pages against the Backend that AppTest starts,
 * whose reset_tokens object holds the tokens still usable. The helpers take form fields by
 * position as children of each page's RecyclerView, type values into the reset form from its first
 * field on, and check that the next started page is the splash. The tests cover email validation,
 * unknown and known addresses, a reset that uses up its token, a missing token or a cancel
 * starting over, a mismatch caught on the page, an expired token, and a short password refused
 * first on the page and then by the backend.
 */
package io.ralbetia.padamvx

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import io.ralbetia.padamvx.userinfo.reset_password.ResetPasswordActivity
import io.ralbetia.padamvx.userinfo.signin.ForgotPasswordActivity
import io.ralbetia.padamvx.userinfo.signin.SignInActivity
import io.ralbetia.stubs.texts
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PasswordTest : AppTest() {
    /**
     * Only laid-out rows are children of a RecyclerView, so index i must be a visible row holding
     * a TextInputLayout.
     */
    fun field(a: Activity, list: Int, i: Int) = a.findViewById<RecyclerView>(list).getChildAt(i) as TextInputLayout
    /**
     * Fills fields in order from the first, so one value leaves the confirmation field untouched.
     */
    fun type(a: Activity, vararg s: String) = s.forEachIndexed { i, t -> field(a, R.id.recyclerView_reset_password_form, i).editText!!.setText(t) }
    fun reset(token: String) = launch(ResetPasswordActivity::class.java, hashMapOf("token" to token))
    fun confirm(a: Activity): View = a.findViewById(R.id.btn_reset_password_confirm)
    fun splash() = assertEquals(SplashActivity::class.java.name, started().component!!.className)
    fun tokens() = backend.data.getJSONObject("reset_tokens")

    @Test
    fun forgotPassword() {
        val a = launch(ForgotPasswordActivity::class.java)
        val send = a.findViewById<View>(R.id.btn_validate)
        val email = field(a, R.id.recylerView_forgot_password_form, 0).editText!!
        assertTrue(texts(a.window.decorView).containsAll(listOf("Forgotten password", a.getString(R.string.TEXT_FORGOT_EMAIL))))
        assertFalse(send.isEnabled)
        email.setText("lea@example.com")
        assertTrue(send.isEnabled)
        // An address with nothing after the domain's dot must disable send again.
        email.setText("lea@example")
        assertFalse(send.isEnabled)
        email.setText("nobody@example.com")
        send.performClick()
        // Taken before the error arrives, so the test can then check that this loading dialog was
        // closed.
        val loading = ShadowDialog.getLatestDialog()
        dialogWith("No account uses this email")
        assertFalse(loading.isShowing)
        email.setText("lea@example.com")
        send.performClick()
        dialogWith("An email to reset your password was sent to lea@example.com")
        a.findViewById<View>(R.id.tv_sign_in).performClick()
        assertEquals(SignInActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun resetPassword() {
        val a = reset("rst-valid-1")
        assertFalse(confirm(a).isEnabled)
        type(a, "secret12")
        assertFalse(confirm(a).isEnabled)
        // Two equal values of eight characters are what enable confirm.
        type(a, "secret12", "secret12")
        confirm(a).performClick()
        dialogWith("Your password has been changed")
        splash()
        // A successful reset must remove the token from the backend data.
        assertFalse(tokens().has("rst-valid-1"))
    }

    @Test
    fun noTokenOrCancelStartsOver() {
        // With no extras, and with an email but no token, the page goes straight to the splash.
        launch(ResetPasswordActivity::class.java)
        splash()
        launch(ResetPasswordActivity::class.java, hashMapOf("email" to "lea@example.com"))
        splash()
        reset("rst-valid-1").findViewById<View>(R.id.btn_reset_password_cancel).performClick()
        splash()
    }

    @Test
    fun mismatchIsRefusedHere() {
        val a = reset("rst-valid-1")
        type(a, "secret123", "secret124")
        confirm(a).performClick()
        dialogWith(a.getString(R.string.FLOW_HELPER_FAILURE_PASSWORD))
        assertFalse(confirm(a).isEnabled)
        // The token is still in the backend data, so the mismatch never reached a reset request.
        assertTrue(tokens().has("rst-valid-1"))
    }

    @Test
    fun expiredTokenShowsTokenError() {
        val a = reset("rst-old-1")
        type(a, "secret123", "secret123")
        confirm(a).performClick()
        assertTrue("expired" in texts(dialogWith("expired").window!!.decorView))
    }

    @Test
    fun shortPasswordIsInvalidAndTheBackendsErrorShowsOnTheField() {
        val a = reset("rst-valid-1")
        type(a, "secret1", "secret1")
        confirm(a).performClick()
        // One looper pass lets the click settle before checking that a seven-character password
        // raised no dialog.
        until { true }
        assertNull(ShadowDialog.getLatestDialog())
        // Calls the activity's request directly, passing by the page's own length check, to get
        // the backend's error.
        a.resetPassword("rst-valid-1")
        dialogWith("Invalid password")
        // The backend's field error is shown on the first input.
        until { field(a, R.id.recyclerView_reset_password_form, 0).error == "Too short" }
    }
}
