/*
 * Builds input views for a form's dynamic fields from Field definitions and records each view with
 * its Field in one of three lists, then reads those views back to build a Guest and a JSON
 * payload. generateFormView must run for every field before createGuestBasedOnFieldsValues,
 * because the latter only walks the lists the former filled, and each generateFormView call
 * appends to them. mustAddGuest switches between creating a guest (blank starting values, every
 * field sent) and editing one (unchanged text and radio values skipped). Text validation runs
 * through checkAndAddIfError and checkTextField, which put error text on the failing input and
 * collect its value.
 */
package com.alsalio.invitation.utils

import android.app.Activity
import android.text.Editable
import android.text.InputType
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Field
import com.alsalio.invitation.models.FieldValue
import com.alsalio.invitation.models.Form
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.models.Option
import com.alsalio.invitation.models.objects.TextFieldArgs
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

class FieldsHelper(
    val activity: Activity,
    private val mustAddGuest: Boolean = false,
    private val dynamicTextInputsGroups: ArrayList<Pair<Field, TextInputEditText>> = arrayListOf(),
    private val dynamicCheckboxesGroups: ArrayList<Pair<Field, LinearLayout>> = arrayListOf(),
    private val dynamicRadioButtonGroups: ArrayList<Pair<Field, RadioGroup>> = arrayListOf(),
) {

    /**
     * Copies id, name and type from previousField, leaves mobileValue empty and puts the new value
     * and option id in nextValue; by default the option list is the previous field's own list
     * object, not a copy.
     */
    private fun generateFreshField(
        previousField: Field,
        nextValueField: String,
        nextValueFieldId: Int = 0,
        newOption: ArrayList<Option>? = previousField.option
    ): Field {
        return Field(
            id = previousField.id,
            name = previousField.name,
            mobileValue = arrayListOf(),
            type = previousField.type,
            option = newOption,
            nextValue = FieldValue(id = nextValueFieldId, value = nextValueField)
        )
    }

    /**
     * Returns null for any type not handled below. Each call registers the new input in one of the
     * three lists, so calling it twice for the same field makes that field be read twice later.
     */
    fun generateFormView(field: Field): View? {
        var view: View? = null
        when (field.type) {
            "text", "number", "email", "phone" -> {
                // When editing, mobileValue must hold at least one entry, or the lookup throws.
                val fieldValue = if (mustAddGuest) "" else field.mobileValue[0].value
                view = (activity.layoutInflater.inflate(R.layout.itemview_dynamic_field_text, null) as TextInputLayout).apply {
                    this.hint = field.name
                    this.findViewById<TextInputEditText>(R.id.dynamicFieldInput)
                        .setText(Editable.Factory.getInstance().newEditable(fieldValue ?: ""))
                    this.findViewById<TextInputEditText>(R.id.dynamicFieldInput).setInputType(
                        when (field.type) {
                            "text" -> InputType.TYPE_CLASS_TEXT
                            "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            "phone" -> InputType.TYPE_CLASS_PHONE
                            "number" -> InputType.TYPE_CLASS_NUMBER
                            else -> InputType.TYPE_CLASS_TEXT
                        }
                    )
                    // The stored EditText is what createGuestBasedOnFieldsValues later reads and
                    // validates for this field.
                    dynamicTextInputsGroups.add(Pair(field, this.findViewById(R.id.dynamicFieldInput)))
                }
            }
            "checkbox" -> {
                view = (activity.layoutInflater.inflate(R.layout.itemview_dynamic_field_checkboxes, null)).apply {
                    this.findViewById<TextView>(R.id.dynamicCbFieldName)?.text = field.name
                    field.option?.let { listOfOptions ->
                        if (listOfOptions.isNotEmpty()) {
                            for (option in listOfOptions) {
                                MaterialCheckBox(activity).apply {
                                    this.text = option.name
                                    // A box starts checked when any stored mobileValue entry
                                    // equals its option name; jumpDrawablesToCurrentState shows
                                    // that state without an animation.
                                    if (!field.mobileValue.isNullOrEmpty()) {
                                        field.mobileValue.find { it.value == option.name }?.let {
                                            this.isChecked = true
                                            this.jumpDrawablesToCurrentState()
                                        }
                                    }
                                }.also {
                                    (this.findViewById<LinearLayout>(R.id.dynamicCbFieldParentLayout)
                                        .findViewById<LinearLayout>(R.id.dynamicCbFieldLayout).addView(it))
                                }
                            }
                        }
                    }
                    // The view stored here already has id dynamicCbFieldLayout, so the later
                    // findViewById with that id on it finds the view itself.
                    dynamicCheckboxesGroups.add(Pair(field, this.findViewById(R.id.dynamicCbFieldLayout)))
                }
            }
            "select", "boolean" -> {
                // In edit mode mobileValue must hold at least one entry, or this lookup throws.
                var fieldValue: String? = if (mustAddGuest) null else field.mobileValue[0].value
                if (field.type == "boolean") {
                    // Boolean fields get their Yes/No options written onto the shared Field object
                    // itself, replacing whatever options it had.
                    field.option = arrayListOf(
                        Option(1, activity.getString(R.string.yes)),
                        Option(2, activity.getString(R.string.no))
                    )
                    // Stored booleans are "true"/"false" strings; they are mapped to the displayed
                    // labels so the matching button is preselected, and any other value selects
                    // nothing.
                    fieldValue = when (fieldValue) {
                        "true" -> activity.getString(R.string.yes)
                        "false" -> activity.getString(R.string.no)
                        else -> null
                    }
                }
                view = (activity.layoutInflater.inflate(R.layout.itemview_dynamic_field_radiobuttons, null)).apply {
                    this.findViewById<TextView>(R.id.dynamicRbFieldName)?.text = field.name
                    field.option?.let { listOfOptions ->
                        if (listOfOptions.isNotEmpty()) {
                            for (option in listOfOptions) {
                                RadioButton(activity).apply {
                                    // Each button needs a unique id so the RadioGroup can report
                                    // it through checkedRadioButtonId.
                                    id = View.generateViewId()
                                    this.text = option.name
                                    if (fieldValue == option.name) {
                                        this.isChecked = true
                                        this.jumpDrawablesToCurrentState()
                                    }
                                }.also {
                                    this.findViewById<RadioGroup>(R.id.dynamicRbLayout).addView(it)
                                }
                            }
                        }
                    }
                    dynamicRadioButtonGroups.add(Pair(field, this.findViewById(R.id.dynamicRbLayout)))
                }
            }
        }
        // Padding values are pixels, so the spacing varies with screen density.
        view?.setPadding(0, 15, 0, 20)
        return view
    }

    /**
     * Returns the built guest with true only when every text check passed; invalid values are
     * still copied into the guest, so callers must test the flag.
     */
    fun createGuestBasedOnFieldsValues(initialGuest: Guest = Guest(0)): Pair<Guest, Boolean> {
        var guest = initialGuest
        val errorsList = arrayListOf<String>()

        // An existing guest is rebuilt with an empty fields list so only values gathered in this
        // pass are sent; email is not copied but is set from the input below.
        if (guest.id != 0) {
            guest = Guest(
                id = guest.id,
                firstname = guest.firstname,
                lastname = guest.lastname,
                status = guest.status,
                fields = arrayListOf()
            )
        }

        activity.findViewById<TextInputEditText>(R.id.guestFirstnameInputText).apply {
            checkAndAddIfError(errorsList, TextFieldArgs(this, true, "text"))
            guest.firstname = this.text.toString()
        }
        activity.findViewById<TextInputEditText>(R.id.guestLastnameInputText).apply {
            checkAndAddIfError(errorsList, TextFieldArgs(this, true, "text"))
            guest.lastname = this.text.toString()
        }
        activity.findViewById<TextInputEditText>(R.id.guestEmailInputText).apply {
            checkAndAddIfError(errorsList, TextFieldArgs(this, true, "email"))
            guest.email = this.text.toString()
        }
        // The invitation group input is only validated when adding; its text is not stored on the
        // guest here.
        if (mustAddGuest) {
            activity.findViewById<AutoCompleteTextView>(R.id.guestInvitationGroupInputText)
                .also { checkAndAddIfError(errorsList, TextFieldArgs(it, true, "text"), true) }
        }

        dynamicTextInputsGroups.forEach {
            val field = it.first
            val textField = it.second
            val fieldValue = if (mustAddGuest) "" else field.mobileValue[0].value

            val textFieldValue = textField.text.toString().ifBlank { "" }
            // Dynamic text fields are optional but still checked against their type, with a null
            // type treated as plain text.
            checkAndAddIfError(errorsList, TextFieldArgs(textField, false, field.type ?: "text"))

            // In edit mode an unchanged value is skipped; a null or blank stored value counts as
            // empty. Example: stored null and empty input is skipped, stored "a" and input "b" is
            // sent.
            if (textFieldValue == (if (fieldValue.isNullOrBlank()) "" else fieldValue) && !mustAddGuest) {
                return@forEach
            }

            guest.fields.add(generateFreshField(field, textFieldValue))
        }

        dynamicRadioButtonGroups.forEach {
            val field = it.first
            val radioButtonGroup = it.second
            // With no button checked the id is -1, lookup gives null, and the group is skipped
            // entirely.
            val radioButton = activity.findViewById<RadioButton>(radioButtonGroup.checkedRadioButtonId)

            radioButton?.let { rb ->
                val fieldValue = if (mustAddGuest) "" else field.mobileValue[0].value
                var radioButtonSelected = rb.text.ifBlank { "" }.toString()

                // Boolean fields are stored as "true"/"false" and carry no options
                if (field.type == "boolean") {
                    // Any label other than the Yes label, including No, becomes "false".
                    radioButtonSelected = if (radioButtonSelected == activity.getString(R.string.yes)) "true" else "false"
                    // Clearing options on the shared Field makes fieldId fall back to 0 below and
                    // means a later generateFormView must set the Yes/No options again.
                    field.option = null
                }

                if (radioButtonSelected == (if (fieldValue.isNullOrBlank()) "" else fieldValue) && !mustAddGuest) {
                    return@forEach
                }

                // The option id is found by matching the label; no match gives 0.
                val fieldId = field.option?.find { option -> option.name == radioButtonSelected }?.id ?: 0
                guest.fields.add(generateFreshField(field, radioButtonSelected, fieldId, field.option))
            }
        }

        // Checkbox fields are always added, even when nothing changed, with an empty nextValue and
        // their option list carrying the checked states.
        dynamicCheckboxesGroups.forEach {
            val field = it.first
            val checkboxLinearLayout = it.second.findViewById<LinearLayout>(R.id.dynamicCbFieldLayout)
            val linearLayoutLength = checkboxLinearLayout.childCount
            val finalListOfOptions: ArrayList<Option> = arrayListOf()

            for (index in 0 until linearLayoutLength) {
                // Each child is cast to CheckBox, which holds for the MaterialCheckBox views
                // generateFormView adds.
                val checkboxView = checkboxLinearLayout.getChildAt(index) as CheckBox
                // Options are matched to boxes by label; an option whose label has no box is left
                // out of the final list.
                field.option?.find { option -> option.name == checkboxView.text }?.also { optionToAdd ->
                    optionToAdd.value = checkboxView.isChecked
                    finalListOfOptions.add(optionToAdd)
                }
            }

            field.option = finalListOfOptions
            guest.fields.add(generateFreshField(field, "", newOption = finalListOfOptions))
        }

        return Pair(guest, errorsList.isEmpty())
    }

    /**
     * Always sends firstname, lastname and email; fields and the accepted flag are added only when
     * isAccepted is true.
     */
    fun generateGuestJson(guest: Guest, isAccepted: Boolean = false, withFields: Boolean = false): JSONObject {
        val guestJson = JSONObject().apply {
            this.put("firstname", guest.firstname)
            this.put("lastname", guest.lastname)
            this.put("email", guest.email)

            // Adds "with": ["fields"] when withFields is set.
            if (withFields) this.put("with", JSONArray().apply { this.put("fields") })
            val fieldsArray = JSONArray()

            if (isAccepted) {
                this.put("accepted", isAccepted)
                guest.fields?.forEach { field ->
                    fieldsArray.put(
                        JSONObject().apply {
                            put("id", field.id)
                            // editable is sent as the string "true", not a JSON boolean.
                            put("editable", "true")
                            put("type", field.type)
                            when (field.type) {
                                "select" ->
                                    put("value", JSONObject().apply {
                                        put("id", field.nextValue?.id)
                                        put("name", field.nextValue?.value)
                                    })
                                "checkbox" -> {
                                    val optionsToAdd = JSONArray()
                                    field.option?.forEach { option ->
                                        optionsToAdd.put(JSONObject().apply {
                                            put("id", option.id)
                                            put("name", option.name)
                                            put("value", option.value)
                                        })
                                    }
                                    // Checkbox fields send every kept option with its id, name and
                                    // checked value rather than a single value.
                                    put("option", optionsToAdd)
                                }
                                else -> put("value", field.nextValue?.value)
                            }
                        }
                    )
                }
                put("fields", fieldsArray)
            }
        }
        return guestJson
    }

    /**
     * Removes only the first field whose name equals each localized static label; on an exception
     * it logs and returns the form as changed so far.
     */
    fun cleanStaticFieldsFromForm(form: Form?): Form? {
        try {
            form?.fields?.find { it.name == activity.getString(R.string.lastname) }?.let { form.fields?.remove(it) }
            form?.fields?.find { it.name == activity.getString(R.string.firstname) }?.let { form.fields?.remove(it) }
            form?.fields?.find { it.name == activity.getString(R.string.email) }?.let { form.fields?.remove(it) }
        } catch (e: Exception) {
            Log.e("Fields cleaning error", "Unable to delete all the static fields from ")
        }
        return form
    }

    private fun checkTextField(args: TextFieldArgs, isAutocompleteTextView: Boolean = false): Boolean {
        // The flag must match the real view type, or the cast throws ClassCastException.
        val textInputEditText: EditText =
            if (isAutocompleteTextView) args.textInputEditText as AutoCompleteTextView else args.textInputEditText as TextInputEditText
        var isValid = true
        var errorMessage: String? = null

        if (args.isRequired && textInputEditText.text.isNullOrBlank()) {
            errorMessage = activity.getString(R.string.error_field_cannot_be_null)
            isValid = false
        }

        var invalidMessage = activity.getString(R.string.error_field_global_invalid)
        // Format patterns apply only to non-blank input and only to phone and email; text and
        // number have none.
        if (!textInputEditText.text.isNullOrBlank()) {
            val pattern: Pattern? = when (args.fieldType) {
                "phone" -> {
                    invalidMessage = activity.getString(R.string.error_field_phone_invalid)
                    Patterns.PHONE
                }
                "email" -> {
                    invalidMessage = activity.getString(R.string.error_field_email_invalid)
                    Patterns.EMAIL_ADDRESS
                }
                else -> null
            }
            if (pattern != null && !pattern.matcher(textInputEditText.text.toString()).matches()) {
                errorMessage = invalidMessage
                isValid = false
            }
        }

        // The length check runs last, so its message replaces an earlier one. Example: a too-long
        // invalid email shows the max-length message.
        if (textInputEditText.text.toString().length > args.maxLength) {
            errorMessage = String.format(activity.getString(R.string.error_field_max_char_exceed), args.maxLength)
            isValid = false
        }

        // An error is only ever set here, never cleared, so a field that becomes valid keeps its
        // old message until the view clears it.
        if (!isValid && !errorMessage.isNullOrEmpty()) textInputEditText.error = errorMessage
        return isValid
    }

    /**
     * Records the field's current text, not the error message, so a blank required field adds an
     * empty string to the list.
     */
    private fun checkAndAddIfError(errorListToAdd: ArrayList<String>, args: TextFieldArgs, isAutocompleteTextView: Boolean = false) {
        if (!checkTextField(args, isAutocompleteTextView)) {
            errorListToAdd.add((if(isAutocompleteTextView) (args.textInputEditText as AutoCompleteTextView).text.toString()
                    else (args.textInputEditText as TextInputEditText).text.toString()))
        }
    }
}
