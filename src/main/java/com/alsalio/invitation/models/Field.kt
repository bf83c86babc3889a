/*
 * Field models one form field under the Gson JSON keys and moves it between Android components as
 * a Parcelable. writeToParcel and the private Parcel constructor must stay mirrored. Each nullable
 * scalar is written as a 1/0 presence flag, followed by its value only when present. Lists are
 * written as a count followed by each element's own Parcel data. Changing the order or the count
 * of properties on only one side shifts every later read.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class Field(
    @SerializedName("id") val id: Int?,
    @SerializedName("name") var name: String?,
    @SerializedName("mobile_value") val mobileValue: ArrayList<FieldValue>,
    @SerializedName("type") val type: String?,
    @SerializedName("error") val error: String? = "",
    @SerializedName("option") var option: ArrayList<Option>? = null,
    @SerializedName("position") val position: Int? = 0,
    @SerializedName("form_id") val formId: Int? = 0,
    @SerializedName("required") val required: Boolean? = true,
    @SerializedName("visible") val visible: Boolean? = true,
    @SerializedName("editable") val editable: Boolean? = false,
    @SerializedName("created_at") val createdAt: Long? = 0,
    @SerializedName("updated_at") val updatedAt: Long? = 0,
    @SerializedName("deleted_at") val deletedAt: Long? = 0,
    var nextValue: FieldValue? = null
) : Parcelable {

    /**
     * Reads in the exact write order; each `run` consumes the flag first, so written 1 then 42
     * yields 42, while a lone 0 yields null without reading further.
     */
    private constructor(parcel: Parcel) : this(
        parcel.run { if (readInt() == 0) null else readInt() },
        parcel.readString(),
        ArrayList<FieldValue>().apply { repeat(parcel.readInt()) { add(FieldValue.CREATOR.createFromParcel(parcel)) } },
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else ArrayList<Option>().apply {
            repeat(parcel.readInt()) { add(Option.CREATOR.createFromParcel(parcel)) }
        },
        parcel.run { if (readInt() == 0) null else readInt() },
        parcel.run { if (readInt() == 0) null else readInt() },
        parcel.run { if (readInt() == 0) null else readInt() != 0 },
        parcel.run { if (readInt() == 0) null else readInt() != 0 },
        parcel.run { if (readInt() == 0) null else readInt() != 0 },
        parcel.run { if (readInt() == 0) null else readLong() },
        parcel.run { if (readInt() == 0) null else readLong() },
        parcel.run { if (readInt() == 0) null else readLong() },
        parcel.run { if (readInt() == 0) null else FieldValue.CREATOR.createFromParcel(this) }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        id?.let {
            // writeInt returns Unit, so apply just runs its block after the flag; writeInt inside
            // still targets the parcel from `with`, putting the value second.
            writeInt(1).apply { writeInt(it) }
        } ?: writeInt(0)
        writeString(name)
        writeInt(mobileValue.size)
        // Each element writes itself inline, with no per-element flag, matching the repeat loop in
        // the constructor.
        mobileValue.forEach { it.writeToParcel(parcel, flags) }
        writeString(type)
        writeString(error)
        option?.let {
            writeInt(1).apply {
                writeInt(it.size)
                it.forEach { option -> option.writeToParcel(parcel, flags) }
            }
        } ?: writeInt(0)
        position?.let {
            writeInt(1).apply { writeInt(it) }
        } ?: writeInt(0)
        formId?.let {
            writeInt(1).apply { writeInt(it) }
        } ?: writeInt(0)
        required?.let {
            // A present Boolean is stored as 1 then 1 or 0, e.g. required=false writes 1, 0.
            writeInt(1).apply { writeInt(if (it) 1 else 0) }
        } ?: writeInt(0)
        visible?.let {
            writeInt(1).apply { writeInt(if (it) 1 else 0) }
        } ?: writeInt(0)
        editable?.let {
            writeInt(1).apply { writeInt(if (it) 1 else 0) }
        } ?: writeInt(0)
        createdAt?.let {
            writeInt(1).apply { writeLong(it) }
        } ?: writeInt(0)
        updatedAt?.let {
            writeInt(1).apply { writeLong(it) }
        } ?: writeInt(0)
        deletedAt?.let {
            writeInt(1).apply { writeLong(it) }
        } ?: writeInt(0)
        nextValue?.let {
            // nextValue is nested inline after its flag, so its id and value occupy the last two
            // slots of the record.
            writeInt(1).apply { it.writeToParcel(parcel, flags) }
        } ?: writeInt(0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Field> = object : Parcelable.Creator<Field> {

            override fun createFromParcel(parcel: Parcel) = Field(parcel)

            override fun newArray(size: Int): Array<Field?> = arrayOfNulls(size)
        }
    }
}
