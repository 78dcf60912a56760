/*
 * Holds stateless UI helpers: error, loading and yes/no dialogs, a success snackbar, soft-keyboard
 * hiding and checks, and price text. Each one works only on the context, activity or view passed
 * in, and shows its result at once or returns it.
 */
package io.ralbetia.utils

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

object Toolbox {
    /** Shows an error dialog; a dialog with an action must be answered (not cancelable). Null when the activity is finishing. */
    fun showErrorDialog(
        context: Context, message: String, title: String? = null, icon: Drawable? = null,
        actionButtonText: String? = null, okButtonText: String? = null,
        action: (() -> Unit)? = null, okAction: (() -> Unit)? = null
    ): AlertDialog? {
        // Contexts that are not an Activity skip this check and always get a dialog.
        if ((context as? Activity)?.isFinishing == true) return null
        // Either callback makes the dialog non-cancelable, so a dialog with only okAction must
        // also be answered through a button.
        val b = AlertDialog.Builder(context).setMessage(message).setTitle(title).setIcon(icon)
            .setCancelable(action == null && okAction == null)
            .setNegativeButton(okButtonText ?: context.getString(android.R.string.ok)) { _, _ -> okAction?.invoke() }
        // The positive button exists only when its text is given, so an action passed without
        // actionButtonText can never run.
        actionButtonText?.let { b.setPositiveButton(it) { _, _ -> action?.invoke() } }
        return b.show()
    }

    /**
     * The dialog cannot be cancelled, so the caller must keep the returned dialog and dismiss it.
     * The padding is in pixels.
     */
    fun showLoadingDialog(context: Context): AlertDialog = AlertDialog.Builder(context)
        .setView(ProgressBar(context).apply { setPadding(0, 48, 0, 48) }).setCancelable(false).show()

    /**
     * A null listener on the negative button still closes the dialog, because AlertDialog buttons
     * dismiss by default.
     */
    fun showSimpleCustomDialog(context: Context, message: String, yes: String, no: String, onYes: () -> Unit) {
        AlertDialog.Builder(context).setMessage(message)
            .setPositiveButton(yes) { _, _ -> onYes() }.setNegativeButton(no, null).show()
    }

    /**
     * Anchored to the activity's content root, so it works whatever layout the activity has.
     */
    fun showSuccessSnackBar(activity: Activity, message: String) =
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
            .setBackgroundTint(0xFF2E7D32.toInt()).show()

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
     */
    fun hideSoftKeyboard(activity: Activity) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    /**
     * Gives false when the view has no root insets yet, for example before it is attached.
     */
    fun isKeyboardOpen(rootView: View): Boolean =
        ViewCompat.getRootWindowInsets(rootView)?.isVisible(WindowInsetsCompat.Type.ime()) == true

    /** "4.0", "€" gives "4.00 €"; an amount that is not a number is kept as written. */
    fun formatPrice(amount: String, currency: String): String =
        (amount.toDoubleOrNull()?.let { String.format(Locale.ROOT, "%.2f", it) } ?: amount) + " " + currency
}
