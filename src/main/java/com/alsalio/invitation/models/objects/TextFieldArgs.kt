package com.alsalio.invitation.models.objects

/**
 * Per-field settings: required flag, a type defaulting to "text", and a maximum length defaulting
 * to 128.
 */
class TextFieldArgs(
    var textInputEditText: Any,
    var isRequired: Boolean = false,
    var fieldType: String = "text",
    var maxLength: Int = DefaultLength,
) {
    companion object {
        private const val DefaultLength = 128
    }
}
