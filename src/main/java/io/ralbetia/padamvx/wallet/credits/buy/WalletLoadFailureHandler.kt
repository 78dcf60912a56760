package io.ralbetia.padamvx.wallet.credits.buy

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import io.ralbetia.utils.Toolbox

/** A failed wallet load: closes the loading [dialog] and shows the error. */
class WalletLoadFailureHandler(private val activity: Activity, private val dialog: AlertDialog) : (String, Int) -> Unit {
    override fun invoke(message: String, code: Int) {
        dialog.dismiss()
        Toolbox.showErrorDialog(activity, message)
    }
}
