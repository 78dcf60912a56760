package io.ralbetia.ralbetia_android_design_system_module.pui2.puitextview

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import io.ralbetia.ralbetia_android_design_system_module.puitextview.PUITextview
import io.ralbetia.ralbetia_android_design_system_module.puitextview.puiColors

/** Underlined link, darker while pressed. */
class PUITextviewPageLink @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PUITextview(context, attrs, 14f, puiColors(0xFF1565C0.toInt(), 0xFF0D47A1.toInt()), true) {
    init { paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG }
}

class PUITextviewCardSecondary @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PUITextview(context, attrs, 14f, puiColors(0xFF757575.toInt(), 0xFF757575.toInt()), false)
