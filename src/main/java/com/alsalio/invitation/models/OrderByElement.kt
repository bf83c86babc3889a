/*
 * Holds an id with two optional names and carries them between Android components as a Parcelable,
 * written and read in the same fixed order.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable

data class OrderByElement(
    val id: Int,
    val name: String?,
    val properName: String?
) : Parcelable {

    /**
     * The id is non-null, so it needs no presence flag, unlike the nullable ids in Option and
     * Status.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(properName)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OrderByElement> {
        override fun createFromParcel(parcel: Parcel) = OrderByElement(parcel)
        override fun newArray(size: Int) = arrayOfNulls<OrderByElement>(size)
    }
}
