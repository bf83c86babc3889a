// Stand-in for the maker's core client library (com.alsalio.lib.core): the server's "error" object.
package com.alsalio.lib.core.models

import com.google.gson.annotations.SerializedName

class ApiError(
    @SerializedName("code") val code: String?,
    @SerializedName("description") val description: String?
)
