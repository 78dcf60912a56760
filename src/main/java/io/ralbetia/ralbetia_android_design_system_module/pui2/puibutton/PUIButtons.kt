package io.ralbetia.ralbetia_android_design_system_module.pui2.puibutton

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import io.ralbetia.ralbetia_android_design_system_module.puitextview.puiColors

private const val MAIN = 0xFF1565C0.toInt()
private const val DARK = 0xFF0D47A1.toInt()

/** Rounded button, filled with the main colour or outlined with it; colours follow enabled/pressed state. */
open class PUIButton(context: Context, attrs: AttributeSet?, filled: Boolean) : AppCompatButton(context, attrs) {
    init {
        val d = resources.displayMetrics.density
        background = GradientDrawable().apply {
            cornerRadius = 8 * d
            if (filled) setColor(puiColors(MAIN, DARK))
            else { setColor(puiColors(Color.WHITE, 0xFFE3F2FD.toInt(), Color.WHITE)); setStroke((2 * d).toInt(), puiColors(MAIN, DARK)) }
        }
        setTextColor(if (filled) puiColors(Color.WHITE, Color.WHITE, 0xFF757575.toInt()) else puiColors(MAIN, DARK))
        textSize = 16f
        isAllCaps = false
        minHeight = (48 * d).toInt()
    }
}

class PUIButtonPrimary @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PUIButton(context, attrs, true)

class PUIButtonPrimaryOutlined @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PUIButton(context, attrs, false)
