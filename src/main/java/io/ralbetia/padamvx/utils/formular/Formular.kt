package io.ralbetia.padamvx.utils.formular

/** One input of a [Formular]: [tag] names it, [inputType] is an android.text.InputType value. */
class FormularField(val tag: String, val hint: String, val inputType: Int) {
    var value = ""
    var error: String? = null
}

abstract class Formular(val fields: List<FormularField>) {
    /** Set by the adapter showing this form, to show changes made here. */
    internal var onChanged: (() -> Unit)? = null

    abstract fun isValid(): Boolean

    protected fun value(tag: String) = fields.first { it.tag == tag }.value
}

interface FormularDelegate {
    /** A field was tapped (it got the focus); nothing to do unless the page needs it. */
    fun formularElementClicked(fieldTag: String) {}

    /** A field's value changed. */
    fun formularElementValueDidChange()
}
