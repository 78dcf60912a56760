package io.ralbetia.services

import android.content.SharedPreferences
import io.ralbetia.Ralbetia
import io.ralbetia.api.PApi
import io.ralbetia.models.backend.PPopup
import org.json.JSONObject

/** The customer's session: its token is kept in SharedPreferences under [PApi.SESSION_TOKEN]. */
class PLoginService(private val prefs: SharedPreferences) {
    fun isLogged() = !prefs.getString(PApi.SESSION_TOKEN, null).isNullOrEmpty()

    /** The popup the customer should see, or null. */
    fun getUserInfos(onSuccess: (PPopup?) -> Unit, onError: (String, Int) -> Unit) =
        Ralbetia.api.request("GET", "user", null, { json ->
            onSuccess(json.optJSONObject("popup")?.let { PPopup(it.getString("title"), it.getString("message")) })
        }, PApi.short(onError))

    /** [failureDelegate] also gets the field errors, e.g. {"token": ["expired"]}. */
    fun resetPassword(newPassword: String, confirmedNewPassword: String, token: String, successDelegate: (String) -> Unit, failureDelegate: (String, Int, JSONObject?) -> Unit) =
        Ralbetia.api.request("POST", "password/reset", JSONObject().put("new_password", newPassword)
            .put("confirmed_new_password", confirmedNewPassword).put("token", token), {
            successDelegate(it.optString("message"))
        }, failureDelegate)
}
