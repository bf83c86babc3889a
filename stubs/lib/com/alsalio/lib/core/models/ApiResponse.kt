// Stand-in for the maker's core client library (com.alsalio.lib.core): the result of an API call.
package com.alsalio.lib.core.models

/**
 * translatedError is a string resource id, shown to the user when result is ERROR.
 */
class ApiResponse<out T>(
    val result: Status,
    val data: T? = null,
    val translatedError: Int = 0
) {
    enum class Status { SUCCESS, ERROR }
}

/**
 * An error answer carries no data, so its type needs no inference.
 */
fun ApiResponse(result: ApiResponse.Status, translatedError: Int): ApiResponse<Nothing> =
    ApiResponse(result, null, translatedError)
