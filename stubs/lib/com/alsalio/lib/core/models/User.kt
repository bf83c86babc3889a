// Stand-in for the maker's core client library (com.alsalio.lib.core): the signed-in user's profile.
package com.alsalio.lib.core.models

import com.alsalio.lib.login.ApiToken
import com.google.gson.annotations.SerializedName

class User(
    @SerializedName("id") val id: Int,
    @SerializedName("firstname") val firstname: String?,
    @SerializedName("lastname") val lastname: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("avatar") val avatar: String?
) {
    var apiToken: ApiToken? = null
    var organizations: ArrayList<OrganizationAccount> = arrayListOf()
}
