/*
 * Holds an id, a name and a mutable boolean flag; Gson fills id and name from JSON, and the class
 * travels between Android components as a Parcelable. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Option(
    @SerializedName("id") val id: Int?,
    @SerializedName("name") val name: String?,
    var value: Boolean = false
) : Parcelable {

    /**
     * Arguments are evaluated in the order written, so the presence flag is read before the id it
     * guards.
     */
    constructor(parcel: Parcel) : this(
        id = if (parcel.readInt() == 0) null else parcel.readInt(),
        name = parcel.readString(),
        value = parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null id becomes a single 0; id 7 becomes 1 then 7.
        if (id == null) parcel.writeInt(0) else parcel.writeInt(1)
        if (id != null) parcel.writeInt(id)
        parcel.writeString(name)
        // The boolean is stored as an int: 1 for true, 0 for false.
        parcel.writeInt(if (value) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Option> {
        override fun createFromParcel(parcel: Parcel): Option {
            return Option(parcel)
        }

        override fun newArray(size: Int): Array<Option?> {
            return arrayOfNulls(size)
        }
    }
}
