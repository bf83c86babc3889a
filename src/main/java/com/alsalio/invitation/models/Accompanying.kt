/*
 * A guest's companions, read from JSON by Gson and passed between screens as a Parcelable.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A guest's companions: their count and the companions themselves.
 */
data class Accompanying(
    @SerializedName("count") val count: Int,
    @SerializedName("data") val data: ArrayList<Guest>
) : Parcelable {
    /**
     * Reads in writeToParcel's order: count, then the list size, then that many guests through
     * Guest.CREATOR.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        ArrayList<Guest>().apply { repeat(parcel.readInt()) { add(Guest.CREATOR.createFromParcel(parcel)) } }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(count)
        // count is stored as received and need not equal data.size; the reader loops on the size
        // written here.
        parcel.writeInt(data.size)
        // Guests are written inline, so Guest's write and read must match exactly for the rest of
        // the parcel to line up.
        data.forEach { it.writeToParcel(parcel, flags) }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Accompanying> = object : Parcelable.Creator<Accompanying> {
            override fun createFromParcel(parcel: Parcel) = Accompanying(parcel)
            override fun newArray(size: Int): Array<Accompanying?> = arrayOfNulls(size)
        }
    }
}
