// Stand-in for the maker's core client library (com.alsalio.lib.core): one organisation account of
// the user; it travels in intents.
package com.alsalio.lib.core.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class OrganizationAccount(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("no_access") val noAccess: Boolean = false
) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(), parcel.readInt() != 0)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(if (noAccess) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrganizationAccount> = object : Parcelable.Creator<OrganizationAccount> {
            override fun createFromParcel(parcel: Parcel) = OrganizationAccount(parcel)
            override fun newArray(size: Int): Array<OrganizationAccount?> = arrayOfNulls(size)
        }
    }
}
