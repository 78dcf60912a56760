package io.ralbetia.padamvx.userinfo.signin

import android.content.Context
import android.text.InputType
import android.util.Patterns
import io.ralbetia.padamvx.utils.formular.Formular
import io.ralbetia.padamvx.utils.formular.FormularField

private const val EMAIL = "email"

class UserForgotPasswordFormular(context: Context) : Formular(listOf(
    FormularField(EMAIL, "Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
)) {
    fun getEmail() = value(EMAIL)

    override fun isValid() = Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches()
}
