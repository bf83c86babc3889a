/*
 * Describes an invitation linked to an event and a form by their ids, with its subjects, sender,
 * invitation and confirmation texts, status and timestamps, mapped from JSON by Gson. The Parcel
 * constructor and writeToParcel form a matched pair: the id, nine strings, then two ints and four
 * longs, each number behind a presence marker. Any property that is added or reordered must change
 * both in step, or later values are read from the wrong offsets.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Invitation(
    @SerializedName("id") val id: Int?,
    @SerializedName("name") val name: String,
    @SerializedName("subject_invitation") val subjectInvitation: String?,
    @SerializedName("subject_confirmation") val subjectConfirmation: String?,
    @SerializedName("sender_name") val senderName: String?,
    @SerializedName("sender_mail") val senderEmail: String?,
    @SerializedName("text_invitation") val textInvitation: String?,
    @SerializedName("text_confirmation") val textConfirmation: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("event_id") val eventId: Int?,
    @SerializedName("form_id") val formId: Int?,
    @SerializedName("end_subscription_at") val endSubscriptionAt: Long?,
    @SerializedName("send_at") val sendAt: Long?,
    @SerializedName("created_at") val createdAt: Long?,
    @SerializedName("updated_at") val updatedAt: Long?
) : Parcelable {
    // Nullable numbers are preceded by a marker: 0 for null, 1 when a value follows
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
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
        // name is the only non-null property, so it is written without a marker. The reader's !!
        // depends on it being present, and a parcel holding null here would make reading throw.
        parcel.writeString(name)
        parcel.writeString(subjectInvitation)
        parcel.writeString(subjectConfirmation)
        parcel.writeString(senderName)
        parcel.writeString(senderEmail)
        parcel.writeString(textInvitation)
        parcel.writeString(textConfirmation)
        parcel.writeString(status)
        // eventId and formId are Int, so they take writeInt after the marker, while the four
        // timestamps below use writeLong. For example, formId 7 becomes 1, 7 and a null sendAt
        // becomes a lone 0.
        if (eventId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(eventId)
        }
        if (formId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(formId)
        }
        if (endSubscriptionAt == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(endSubscriptionAt)
        }
        if (sendAt == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(sendAt)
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
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Invitation> {
        override fun createFromParcel(parcel: Parcel): Invitation {
            return Invitation(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null, for the Parcel to fill when
         * it reads arrays of invitations.
         */
        override fun newArray(size: Int): Array<Invitation?> {
            return arrayOfNulls(size)
        }
    }
}
