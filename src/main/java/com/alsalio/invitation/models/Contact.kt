/*
 * A contact's id and e-mail, read from JSON by Gson and parcelled with a marker for the nullable
 * id.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Contact(
    @SerializedName("id") val id: Int?,
    @SerializedName("email") val email: String?
) : Parcelable {
    // Nullable values are preceded by a marker: 0 for null, 1 when a value follows
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Example: id 42 writes 1 and then 42, while null writes only 0, and the reader then reads
        // no second int.
        if (id == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        // writeString carries null itself, so email needs no marker.
        parcel.writeString(email)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Contact> = object : Parcelable.Creator<Contact> {
            override fun createFromParcel(parcel: Parcel) = Contact(parcel)
            override fun newArray(size: Int): Array<Contact?> = arrayOfNulls(size)
        }
    }
}
