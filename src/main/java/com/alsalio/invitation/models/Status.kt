/*
 * Holds an optional id and a name and carries them through a Parcel; the constructor reads back
 * exactly what writeToParcel writes.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable

data class Status(
    val id: Int?,
    val name: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        id = if (parcel.readInt() == 0) null else parcel.readInt(),
        name = parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A leading 0 or 1 records whether an id follows, so the reader knows whether to read a
        // second int.
        if (id == null) parcel.writeInt(0) else parcel.writeInt(1)
        if (id != null) parcel.writeInt(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Status> {
        override fun createFromParcel(parcel: Parcel): Status {
            return Status(parcel)
        }

        override fun newArray(size: Int): Array<Status?> {
            return arrayOfNulls(size)
        }
    }
}
