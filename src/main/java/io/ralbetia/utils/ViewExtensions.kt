/*
 * Stateless one-line extensions for views and values: visibility and enabled toggles, bold text, a
 * null-or-empty test, euro-to-cent rounding and a more-than-one-item check.
 */
package io.ralbetia.utils

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import kotlin.math.roundToInt

fun View.show() { visibility = View.VISIBLE }
fun View.remove() { visibility = View.GONE }
/**
 * INVISIBLE keeps the view's layout space, unlike remove(), which sets GONE.
 */
fun View.hide() { visibility = View.INVISIBLE }
fun View.enable() { isEnabled = true; alpha = 1f }
/**
 * Half alpha marks the disabled state; only enable() restores it to 1.
 */
fun View.disable() { isEnabled = false; alpha = 0.5f }

/** The view's tag, else the entry name of its id, else "". */
fun View.stringTag(): String = tag?.toString()
    ?: (if (id != View.NO_ID) runCatching { resources.getResourceEntryName(id) }.getOrNull() else null) ?: ""

fun TextView.setBoldText() = setTypeface(typeface, Typeface.BOLD)

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/** Euros to cents, rounded. */
fun Double.formatPriceWithCents(): Int = (this * 100).roundToInt()

fun hasMultipleItems(list: List<*>): Boolean = list.size > 1
