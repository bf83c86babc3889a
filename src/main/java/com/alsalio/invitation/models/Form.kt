/*
 * Holds a form's id, title, welcome text, field list and timestamps, mapped from JSON keys by Gson
 * annotations, and turns it into an Android Parcel and back. writeToParcel and the Parcel
 * constructor must handle the values in the same order, with the same markers, so that a form
 * passed between components is rebuilt exactly. Android uses CREATOR as the entry point to read
 * one back.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Form(
    @SerializedName("id") val id: Int?,
    @SerializedName("title") var title: String?,
    @SerializedName("welcome") val welcome: String?,
    @SerializedName("fields") val fields: ArrayList<Field>?,
    @SerializedName("created_at") val createdAt: Long? = 0,
    @SerializedName("updated_at") val updatedAt: Long? = 0,
    @SerializedName("deleted_at") val deletedAt: Long? = 0
) : Parcelable {
    // Nullable values are preceded by a marker: 0 for null, 1 when a value follows
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else {
            // The element count comes right after the 1 marker, as writeToParcel wrote it. The
            // list is preallocated to that size and each Field is read in turn from the same
            // parcel, e.g. marker 1, size 2, then two Field records.
            val size = parcel.readInt()
            ArrayList<Field>(size).apply {
                repeat(size) { add(Field.CREATOR.createFromParcel(parcel)) }
            }
        },
        if (parcel.readInt() == 0) null else parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        if (parcel.readInt() == 0) null else parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id)
        }
        parcel.writeString(title)
        parcel.writeString(welcome)
        if (fields == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The size goes first so the reader knows how many Field records follow. An empty list
            // writes 1 then 0, unlike null, which writes only 0.
            parcel.writeInt(fields.size)
            for (field in fields) {
                field.writeToParcel(parcel, flags)
            }
        }
        if (createdAt == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(createdAt)
        }
        if (updatedAt == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(updatedAt)
        }
        if (deletedAt == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(deletedAt)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Form> {
        override fun createFromParcel(parcel: Parcel): Form {
            return Form(parcel)
        }

        override fun newArray(size: Int): Array<Form?> {
            return arrayOfNulls(size)
        }
    }
}
