/*
 * Shows a guest's fields as title and value rows, turning stored values into text by field type.
 * Phone and e-mail fields that hold a non-blank value get call, SMS or e-mail buttons. These
 * buttons call back into GuestConsultActivity with that value.
 */
package com.alsalio.invitation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alsalio.invitation.R
import com.alsalio.invitation.holders.FieldViewHolder
import com.alsalio.invitation.models.Field
import com.alsalio.invitation.ui.GuestConsultActivity

/**
 * Shows [fieldsList] itself, not a copy, so what the activity inserts into it is shown.
 */
class FieldsListAdapter(var fieldsList: ArrayList<Field>, private val activity: GuestConsultActivity) : RecyclerView.Adapter<FieldViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FieldViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.itemview_field, parent, false)
        return FieldViewHolder(view)
    }

    override fun onBindViewHolder(holder: FieldViewHolder, position: Int) {
        val field = fieldsList[position]
        holder.field = field
        holder.fieldTitle.text = field.name ?: ""
        holder.fieldValue.text = getDisplayValue(field)

        // Rows are recycled, so every bind sets the three buttons.
        val value = getValues(field).firstOrNull { !it.isNullOrBlank() }
        // value is the first non-blank stored value, so a phone field whose values are all blank
        // or null shows no buttons.
        val isPhone = field.type == "phone" && value != null
        val isEmail = field.type == "email" && value != null
        holder.phoneButton.visibility = if (isPhone) View.VISIBLE else View.GONE
        holder.smsButton.visibility = if (isPhone) View.VISIBLE else View.GONE
        holder.emailButton.visibility = if (isEmail) View.VISIBLE else View.GONE
        // Each listener captures this bind's value, so a recycled row acts on the field it now
        // shows. openPhone gets the scheme, "tel" for calls and "smsto" for messages.
        holder.phoneButton.setOnClickListener { activity.openPhone(value, "tel") }
        holder.smsButton.setOnClickListener { activity.openPhone(value, "smsto") }
        // The e-mail button is visible only when value is non-null, so the empty fallback is never
        // passed from a shown button.
        holder.emailButton.setOnClickListener { activity.openEmail(value ?: "") }
    }

    override fun getItemCount(): Int = fieldsList.size

    /**
     * One entry per stored value, nulls kept; getDisplayValue drops them.
     */
    private fun getValues(field: Field): List<String?> = field.mobileValue.map { it.value }

    /**
     * A checkbox shows its checked options' names (or, when none is marked, its stored values), a
     * boolean "true"/"false" shows yes/no, anything else its values, joined with ", ".
     */
    private fun getDisplayValue(field: Field): String {
        // With nulls dropped, a field with no values shows an empty string.
        val values = getValues(field).filterNotNull()
        return when (field.type) {
            "checkbox" -> {
                // option may be null. An option counts when its value is true, and unnamed options
                // are skipped. For example, options A true, B false, C true give "A, C", and no
                // true option falls back to the stored values.
                val checked = field.option.orEmpty().filter { it.value }.mapNotNull { it.name }
                (checked.ifEmpty { values }).joinToString(", ")
            }
            "boolean" -> values.joinToString(", ") {
                // Each value is mapped on its own: values "true" and "maybe" show as the yes
                // string followed by "maybe".
                when (it) {
                    "true" -> activity.getString(R.string.yes)
                    "false" -> activity.getString(R.string.no)
                    else -> it
                }
            }
            else -> values.joinToString(", ")
        }
    }
}
