/*
 * Runs a password-reset screen that reads a `token` entry from the node's `data` and calls
 * startOver at once when it is missing. A UserResetPasswordFormular model is shown through a
 * FormularAdapter in a RecyclerView. The activity is the adapter's FormularDelegate, so every
 * field change re-runs checkConfirmButtonState, which enables confirm only when no item is empty.
 * A confirm click checks validity and password equality, then sends the reset through
 * Ralbetia.loginService. Success shows a temporary dialog and starts over; failure attaches errors
 * to the form and shows a dialog.
 */
package io.ralbetia.padamvx.userinfo.reset_password

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.ralbetia.Ralbetia
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimaryOutlined
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextviewTitlePage
import io.ralbetia.ralbetia_android_design_system_module.puiutils.PUIKitToolbox
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.startOver
import io.ralbetia.padamvx.utils.formular.FormularAdapter
import io.ralbetia.padamvx.utils.formular.FormularDelegate
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.disable
import io.ralbetia.utils.enable
import org.json.JSONObject

class ResetPasswordActivity : ActivityNode(true, false), FormularDelegate {
    override val name = ""

    private lateinit var mUserResetPasswordForm : UserResetPasswordFormular
    private lateinit var mUserResetPasswordAdapter: FormularAdapter

    override fun formularElementValueDidChange() {
        checkConfirmButtonState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        checkIfTokenPresent()
    }

    private fun checkIfTokenPresent() {
        // With no token, none of the views are set up and the lateinit fields stay unassigned;
        // startOver is called instead.
        retrieveToken()?.run {
            initView()
        } ?: run {
            startOver(this@ResetPasswordActivity)
        }
    }

    private fun retrieveToken(): String? {
        // The `as?` cast makes a non-String value behave the same as an absent key and return
        // null.
        return data?.let { it["token"] as? String }
    }

    /**
     * The form must be created before the adapter and the confirm button are set up, since both
     * read mUserResetPasswordForm and would throw UninitializedPropertyAccessException otherwise.
     */
    private fun initView() {
        initResetPasswordTitle()
        initResetPasswordForm()
        initResetPasswordAdapter()
        initConfirmButton()
        initCancelButton()
    }

    private fun initResetPasswordTitle() {
        findViewById<PUITextviewTitlePage>(R.id.tv_reset_password_title).setText(getString(R.string.PAGE_TITLE_FORGOT_EMAIL))
    }

    private fun initResetPasswordForm() {
        mUserResetPasswordForm = UserResetPasswordFormular(this)
    }

    private fun initResetPasswordAdapter() {
        findViewById<RecyclerView>(R.id.recyclerView_reset_password_form).layoutManager = LinearLayoutManager(this)
        mUserResetPasswordAdapter = FormularAdapter(this, mUserResetPasswordForm, this)
        findViewById<RecyclerView>(R.id.recyclerView_reset_password_form).adapter = mUserResetPasswordAdapter
    }

    private fun initCancelButton() {
        initCancelButtonText()
        manageOnClickCancelButton()
    }

    private fun initConfirmButton() {
        initConfirmButtonText()
        checkConfirmButtonState()
    }

    private fun enableConfirmButton() {
        findViewById<PUIButtonPrimary>(R.id.btn_reset_password_confirm).enable()
        // setOnClickListener replaces any earlier listener, so enabling the button again on each
        // field change still leaves exactly one listener.
        manageOnClickConfirmButton()
    }

    private fun disableConfirmButton() {
        findViewById<PUIButtonPrimary>(R.id.btn_reset_password_confirm).disable()
    }

    private fun manageOnClickConfirmButton() {
        // The token is read again here and captured by the listener as this@run, so the click
        // sends the token present when the button was enabled.
        retrieveToken()?.run {
            findViewById<PUIButtonPrimary>(R.id.btn_reset_password_confirm)
                .setOnClickListener {
                    // An invalid form makes the click do nothing here. Valid but mismatched
                    // passwords refresh the form and show the password error instead of calling
                    // the service.
                    if (mUserResetPasswordForm.isValid()) {
                        if (mUserResetPasswordForm.areSamePasswords()) {
                            resetPassword(this@run)
                        } else {
                            refreshResetPasswordForm()
                            Toolbox.showErrorDialog(
                                this@ResetPasswordActivity,
                                getString(R.string.FLOW_HELPER_FAILURE_PASSWORD), null, null, null, getString(R.string.ACTION_OK)
                            )
                        }
                    }
                }
        }
    }

    internal fun refreshResetPasswordForm() {
        mUserResetPasswordAdapter.refreshForm()
    }

    internal fun resetPassword(token: String) {
        val loading = Toolbox.showLoadingDialog(
            this
        )
        // Both callbacks dismiss the loading dialog first. On failure, a token-specific message
        // from errorDetails takes precedence over the generic errorMessage.
        Ralbetia.loginService.resetPassword(
            newPassword = mUserResetPasswordForm.newPassword,
            confirmedNewPassword = mUserResetPasswordForm.confirmedNewPassword,
            token = token,
            successDelegate = { message ->
                loading.dismiss()
                PUIKitToolbox.showSuccessTempDialog(this, message)
                startOver(this)
            },
            failureDelegate = { errorMessage, _, errorDetails ->
                loading.dismiss()
                mUserResetPasswordForm.setErrors(errorDetails)
                Toolbox.showErrorDialog(
                    this,
                    getTokenError(errorDetails) ?: errorMessage,
                    null, null, null,
                    getString(R.string.ACTION_OK)
                )
            }
        )
    }

    /**
     * For example, errorDetails {"token":["expired"]} yields "expired", and only the first array
     * entry is used. A null object or one without a "token" key yields null, so the caller falls
     * back to errorMessage.
     */
    private fun getTokenError(jsonObject: JSONObject?): String? {
        return if (jsonObject?.has("token") == true) {
            jsonObject.getJSONArray("token").getString(0)
        } else {
            null
        }
    }

    /**
     * Runs once at setup and again after every field change reported through
     * formularElementValueDidChange.
     */
    private fun checkConfirmButtonState() {
        if (mUserResetPasswordForm.isOneItemEmpty()) {
            disableConfirmButton()
        } else {
            enableConfirmButton()
        }
    }

    private fun manageOnClickCancelButton() {
        // Cancel discards the input and leaves through startOver, the same exit taken when no
        // token is found.
        findViewById<PUIButtonPrimaryOutlined>(R.id.btn_reset_password_cancel)
            .setOnClickListener {
                startOver(this)
            }
    }

    private fun initConfirmButtonText() {
        findViewById<PUIButtonPrimary>(R.id.btn_reset_password_confirm).setText(
            getString(
                R.string.ACTION_CONFIRM
            )
        )
    }

    private fun initCancelButtonText() {
        findViewById<PUIButtonPrimaryOutlined>(R.id.btn_reset_password_cancel).setText(
            getString(
                R.string.ACTION_CANCEL
            )
        )
    }
}
