/*
 * An event as Gson reads it from the API. start_at and end_at are millisecond timestamps, and
 * address holds a place name and a city.
 */
package com.alsalio.invitation.models

import com.google.gson.annotations.SerializedName

data class Event(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("start_at") val startAt: Long?,
    @SerializedName("end_at") val endAt: Long?,
    @SerializedName("address") val address: Address?,
    @SerializedName("picture") val picture: String?
) {
    /**
     * Either part may be missing; the events list shows only the non-blank ones.
     */
    data class Address(
        @SerializedName("name") val name: String?,
        @SerializedName("city") val city: String?
    )
}
