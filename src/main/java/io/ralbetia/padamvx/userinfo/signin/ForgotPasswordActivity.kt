/*
 * Builds a password-reset screen where the user enters an email and sends a reset request.
 * onCreate inflates the layout, then sets up the title, description, form, send button and sign-in
 * link in that order. Each change to the form comes back through the FormularDelegate callbacks,
 * which re-run the validity check that enables or disables the send button. Pressing the enabled
 * button shows a loading dialog and sends the form's email through Ralbetia.api, then replaces the
 * loading dialog with a success or error dialog.
 */
package io.ralbetia.padamvx.userinfo.signin

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import io.ralbetia.Ralbetia
import io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton.PUIButtonPrimary
import io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview.PUITextviewPageLink
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextviewDescription
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextviewTitlePage
import io.ralbetia.ralbetia_android_design_system_module.puiutils.PUIKitToolbox
import io.ralbetia.padamvx.R
import io.ralbetia.padamvx.navigation.navigateTo
import io.ralbetia.padamvx.navigation.nodes.ActivityNode
import io.ralbetia.padamvx.navigation.nodes.Nodes
import io.ralbetia.padamvx.utils.formular.FormularAdapter
import io.ralbetia.padamvx.utils.formular.FormularDelegate
import io.ralbetia.utils.Toolbox
import io.ralbetia.utils.disable
import io.ralbetia.utils.enable
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : ActivityNode(true), FormularDelegate {

    override val name = "Activity_FORGOT_PASSWORD"

    // First inputs : Forgot Password's form related
    private lateinit var mUserForgotPasswordFormular: UserForgotPasswordFormular
    private lateinit var mUserForgotPasswordFormAdapter: FormularAdapter

    // LIFECYCLE
    // -------------------------------------------------------------------------------------------------- //
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The synthetic view properties used in initView resolve against this layout, so it must
        // be set first.
        setContentView(R.layout.activity_forgot_password)
        initView()
    }

    // VIEWS
    // -------------------------------------------------------------------------------------------------- //
    private fun initView() {
        initTitle()
        initDescriptionText()
        // The form must exist before the button is set up, because checkValidateButtonState reads
        // the lateinit form and would throw if it were still unset.
        initEmailForm()
        initValidateButton()
        initSignInPageLink()
    }

    private fun initTitle() { tv_forgot_password_title.setText(getString(R.string.PAGE_TITLE_FORGOT_EMAIL)) }
    private fun initDescriptionText() { tv_forgot_password_description.setText(getString(R.string.TEXT_FORGOT_EMAIL)) }

    private fun initEmailForm() {
        // initialize the form (with and adapter and layout manager)
        mUserForgotPasswordFormular = UserForgotPasswordFormular(this)
        // The activity is passed in twice; because it implements FormularDelegate, this is how the
        // callbacks at the bottom of the class are reached.
        mUserForgotPasswordFormAdapter = FormularAdapter(this, mUserForgotPasswordFormular, this)
        recylerView_forgot_password_form.layoutManager = LinearLayoutManager(this)
        recylerView_forgot_password_form.adapter = mUserForgotPasswordFormAdapter
    }

    private fun initValidateButton() {
        btn_validate.setText(getString(R.string.ACTION_SEND))
        // Sets the initial state; after that, the form's change callback keeps the button in step.
        checkValidateButtonState()
    }

    private fun initSignInPageLink() {
        initSignInText()
        manageOnClickSignInLink()
    }

    private fun initSignInText() {
        tv_sign_in.setText(getString(R.string.ACTION_SIGNIN))
    }

    private fun manageOnClickSignInLink() {
        tv_sign_in.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                navigateTo(Nodes.signInPage)
            }
        })
    }

    // HELPERS
    // -------------------------------------------------------------------------------------------------- //
    private fun checkValidateButtonState() {
        // The whole form is checked again on each call, so the button follows the latest input.
        // For example, it is enabled once a valid email is typed and disabled again if that email
        // is edited into an invalid one.
        if (mUserForgotPasswordFormular.isValid()) {
            enableValidateButton()
        } else {
            disableValidationButton()
        }
    }

    private fun enableValidateButton() {
        btn_validate.enable()
        // The listener is set again each time the form becomes valid. setOnClickListener replaces
        // the earlier listener, so one click still sends one request.
        manageOnClickValidateButton()
    }

    private fun disableValidationButton() {
        btn_validate.disable()
    }

    private fun manageOnClickValidateButton() {
        btn_validate.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // request reset password
                val loadingDialog = Toolbox.showLoadingDialog(this@ForgotPasswordActivity)
                // The email is read when the button is clicked, so the request uses whatever the
                // form holds at that moment.
                val email = mUserForgotPasswordFormular.getEmail()
                // Both callbacks dismiss the loading dialog; on failure the error message is shown.
                Ralbetia.api.sendRequestResetPassword(email,
                    {
                        // a success occured so let's end the loading
                        loadingDialog.dismiss()
                        PUIKitToolbox.showSuccessTempDialog(this@ForgotPasswordActivity, it)
                    },
                    { error, _ ->
                        // the request failed so let's end the loading
                        loadingDialog.dismiss()
                        // The second callback argument is ignored; only the error is shown, with a
                        // localized OK label.
                        Toolbox.showErrorDialog(this@ForgotPasswordActivity, error, okButtonText = getString(R.string.ACTION_OK))
                    })
            }
        })
    }

    // FORM DELEGATE
    // -------------------------------------------------------------------------------------------------- //
    override fun formularElementClicked(fieldTag: String) { super<FormularDelegate>.formularElementClicked(fieldTag) }
    // Every edit in the form ends up here and toggles the send button.
    override fun formularElementValueDidChange() { checkValidateButtonState() }

}
