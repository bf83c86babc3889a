/*
 * Pairs an int outcome code with an error flag; by default it reports success with no error.
 */
package com.alsalio.invitation.models.enums

data class DecoderResult(
    val status: Int? = DecodeSuccess,
    val isError: Boolean? = false,
) {
    /**
     * Codes 0 to 4 that status may hold.
     */
    companion object {
        const val DecodeSuccess = 0
        const val DecodeError = 1
        const val DecodeWarning = 2
        const val DecodeAddPass = 3
        const val DecodeFinishAddPass = 4
    }
}
