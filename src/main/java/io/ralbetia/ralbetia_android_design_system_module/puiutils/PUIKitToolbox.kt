package io.ralbetia.ralbetia_android_design_system_module.puiutils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog

object PUIKitToolbox {
    /** Shows [message] in a dialog that closes itself after 2 s. */
    fun showSuccessTempDialog(context: Context, message: String) {
        val dialog = AlertDialog.Builder(context).setMessage(message).show()
        Handler(Looper.getMainLooper()).postDelayed({
            if (dialog.isShowing && (context as? Activity)?.isDestroyed != true) dialog.dismiss()
        }, 2000)
    }
}
