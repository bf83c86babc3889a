// Stand-in for the maker's sign-in library (com.alsalio.lib.login): the token endpoint's answer.
package com.alsalio.lib.login

import com.google.gson.annotations.SerializedName

class ApiToken(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String
)
