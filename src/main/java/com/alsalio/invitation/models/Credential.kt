/*
 * The signed-in user and their chosen organization account, parcelled field by field. The
 * constructor reads in exactly the order that writeToParcel writes.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable
import com.alsalio.lib.core.models.OrganizationAccount

/**
 * The signed-in user as AccountUtils stores it. The tokens are var so that a token refresh reaches
 * every screen holding this credential.
 */
data class Credential(
    val id: Int,
    var accessToken: String,
    var refreshToken: String,
    val firstname: String?,
    val lastname: String?,
    val email: String?,
    val avatar: String?,
    val date: Long,
    val accountsList: ArrayList<OrganizationAccount>? = null,
    val chosenAccountId: Int = 0,
    val chosenAccountName: String? = null
) : Parcelable {

    /**
     * The !! on both tokens makes reading a parcel with a null token throw here.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.createTypedArrayList(OrganizationAccount.CREATOR),
        parcel.readInt(),
        parcel.readString()
    )

    /**
     * True only when both tokens contain non-whitespace text; an empty or blank token gives false.
     */
    fun isValidForRequests() = accessToken.isNotBlank() && refreshToken.isNotBlank()

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(id)
        writeString(accessToken)
        writeString(refreshToken)
        writeString(firstname)
        writeString(lastname)
        writeString(email)
        writeString(avatar)
        writeLong(date)
        // writeTypedList keeps null apart from an empty list.
        writeTypedList(accountsList)
        // chosenAccountId is 0 and chosenAccountName null unless an account was chosen.
        writeInt(chosenAccountId)
        writeString(chosenAccountName)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Credential> = object : Parcelable.Creator<Credential> {
            override fun createFromParcel(parcel: Parcel) = Credential(parcel)
            override fun newArray(size: Int): Array<Credential?> = arrayOfNulls(size)
        }
    }
}
