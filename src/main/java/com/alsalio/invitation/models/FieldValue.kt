/*
 * FieldValue holds an int id and an optional string value under the Gson keys "id" and "value",
 * and writes them to a Parcel as just an int then a string, which Field reads inline.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FieldValue(
    @SerializedName("id") val id: Int,
    @SerializedName("value") var value: String? = null
) : Parcelable {

    /**
     * Reads id then value, the same order writeToParcel uses.
     */
    private constructor(parcel: Parcel) : this(
        id = parcel.readInt(),
        value = parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(id)
        writeString(value)
    }

    override fun describeContents(): Int = 0

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<FieldValue> = object : Parcelable.Creator<FieldValue> {

            override fun createFromParcel(parcel: Parcel) = FieldValue(parcel)

            override fun newArray(size: Int): Array<FieldValue?> = arrayOfNulls(size)
        }
    }
}
