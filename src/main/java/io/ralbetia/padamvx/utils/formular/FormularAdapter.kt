package io.ralbetia.padamvx.utils.formular

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FormularAdapter(
    private val context: Context,
    private val formular: Formular,
    private val delegate: FormularDelegate
) : RecyclerView.Adapter<FormularAdapter.Holder>() {

    init {
        formular.onChanged = { notifyDataSetChanged() }
    }

    inner class Holder(val layout: TextInputLayout, val edit: TextInputEditText) : RecyclerView.ViewHolder(layout), TextWatcher {
        /** Null while binding, so setText is no edit. */
        var field: FormularField? = null

        init {
            edit.addTextChangedListener(this)
            edit.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) field?.let { delegate.formularElementClicked(it.tag) } }
        }

        override fun afterTextChanged(s: Editable) {
            field?.let {
                it.value = s.toString()
                delegate.formularElementValueDidChange()
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    fun refreshForm() {
        formular.fields.forEach { it.value = ""; it.error = null }
        notifyDataSetChanged()
        delegate.formularElementValueDidChange()
    }

    override fun getItemCount() = formular.fields.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = TextInputLayout(context).apply { layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT) }
        val edit = TextInputEditText(layout.context)
        layout.addView(edit)
        return Holder(layout, edit)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val field = formular.fields[position]
        holder.field = null
        holder.layout.hint = field.hint
        holder.edit.inputType = field.inputType
        holder.edit.setText(field.value)
        holder.layout.error = field.error
        holder.field = field
    }
}
