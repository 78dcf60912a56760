package io.ralbetia.padamvx.userinfo.reset_password

import android.content.Context
import android.text.InputType
import io.ralbetia.padamvx.utils.formular.Formular
import io.ralbetia.padamvx.utils.formular.FormularField
import org.json.JSONObject

// The tags are also the keys of the server's field errors.
private const val NEW = "new_password"
private const val CONFIRMED = "confirmed_new_password"
private const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

class UserResetPasswordFormular(context: Context) : Formular(listOf(
    FormularField(NEW, "New password", PASSWORD),
    FormularField(CONFIRMED, "Confirm the new password", PASSWORD)
)) {
    val newPassword get() = value(NEW)
    val confirmedNewPassword get() = value(CONFIRMED)

    /** Both passwords have at least 8 characters. */
    override fun isValid() = fields.all { it.value.length >= 8 }

    fun areSamePasswords() = newPassword == confirmedNewPassword

    fun isOneItemEmpty() = fields.any { it.value.isEmpty() }

    /** Each field shows the first message of its key in [errors] (none when absent). */
    fun setErrors(errors: JSONObject?) {
        fields.forEach { it.error = errors?.optJSONArray(it.tag)?.optString(0) }
        onChanged?.invoke()
    }
}
