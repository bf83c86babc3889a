/*
 * Guest holds one guest record: Gson fills it from JSON using the SerializedName keys, and it can
 * be passed between Android components as a Parcelable. Writing and reading must follow the same
 * field order. writeToParcel writes the fields one after another, and the private Parcel
 * constructor reads them back in that same order. The CREATOR object exposes that constructor to
 * the framework. Nullable numbers and nested objects are preceded by a 0/1 presence flag, while
 * nullable strings rely on Parcel's own null handling in writeString and readString. Nested Field,
 * Invitation, Group, Contact and Accompanying values are written by their own writeToParcel and
 * read back by their own CREATOR.
 */
package com.alsalio.invitation.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The displayName default is computed once, at construction, from the firstname and lastname
 * arguments. For example, firstname "Ana" and lastname "Ruiz" give "Ana Ruiz", and two empty names
 * give a single space. Later changes to the var fields firstname or lastname do not update it.
 */
data class Guest(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("firstname") var firstname: String = "",
    @SerializedName("lastname") var lastname: String = "",
    @SerializedName("email") var email: String? = null,
    @SerializedName("display_name") val displayName: String = firstname + " " + lastname,
    @SerializedName("barcode") val barcode: String? = null,
    @SerializedName("hardware") val hardware: String? = null,
    @SerializedName("companions_allowed") val companionsAllowed: Int? = null,
    @SerializedName("status") val status: String = "waiting",
    @SerializedName("ticket_status") val ticketStatus: String? = null,
    @SerializedName("invitation_sent_count") val invitationSentCount: Int? = null,
    @SerializedName("confirmation_sent_count") val confirmationSentCount: Int? = null,
    @SerializedName("modifications_count") val modificationsCount: Int? = null,
    @SerializedName("feedback") val feedback: String? = null,
    @SerializedName("fields") var fields: ArrayList<Field> = ArrayList(),
    @SerializedName("invitation_id") val invitationId: Int? = null,
    @SerializedName("invitation") val invitation: Invitation? = null,
    @SerializedName("accompanying_id") val accompanyingId: Int? = null,
    @SerializedName("companion_from") val companionFrom: Guest? = null,
    @SerializedName("group") val group: Group? = null,
    @SerializedName("contact") val contact: Contact? = null,
    @SerializedName("token_print") val tokenPrint: String? = null,
    @SerializedName("token_form") val tokenForm: String? = null,
    @SerializedName("url_print") val urlPrint: String? = null,
    @SerializedName("url_form") val urlForm: String? = null,
    @SerializedName("sent_at") val sentAt: Long? = null,
    @SerializedName("answered_at") val answeredAt: Long? = null,
    @SerializedName("scanned_at") val scannedAt: Long? = null,
    @SerializedName("downloaded_at") val downloadedAt: Long? = null,
    @SerializedName("created_at") val createdAt: Long? = null,
    @SerializedName("updated_at") val updatedAt: Long? = null,
    @SerializedName("deleted_at") val deletedAt: Long? = null,
    @SerializedName("accompanying") val accompanying: Accompanying? = null,
) : Parcelable {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field named CREATOR, which is the name the
         * Parcelable mechanism looks up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Guest> = object : Parcelable.Creator<Guest> {
            // Delegates to the private constructor, which consumes exactly the values
            // writeToParcel produced, in the same order.
            override fun createFromParcel(source: Parcel): Guest = Guest(source)
            // The returned array is all nulls, sized for the framework to fill.
            override fun newArray(size: Int): Array<Guest?> = arrayOfNulls(size)
        }
    }

    // Nullable values are preceded by a 0/1 presence flag
    private constructor(source: Parcel) : this(
        id = source.readInt(),
        firstname = source.readString()!!,
        lastname = source.readString()!!,
        email = source.readString(),
        displayName = source.readString()!!,
        barcode = source.readString(),
        hardware = source.readString(),
        companionsAllowed = if (source.readInt() == 0) null else source.readInt(),
        status = source.readString()!!,
        ticketStatus = source.readString(),
        invitationSentCount = if (source.readInt() == 0) null else source.readInt(),
        confirmationSentCount = if (source.readInt() == 0) null else source.readInt(),
        modificationsCount = if (source.readInt() == 0) null else source.readInt(),
        feedback = source.readString(),
        fields = ArrayList<Field>().apply { repeat(times = source.readInt()) { add(element = Field.CREATOR.createFromParcel(source)) } },
        invitationId = if (source.readInt() == 0) null else source.readInt(),
        invitation = if (source.readInt() == 0) null else Invitation.CREATOR.createFromParcel(source),
        accompanyingId = if (source.readInt() == 0) null else source.readInt(),
        companionFrom = if (source.readInt() == 0) null else Guest(source),
        group = if (source.readInt() == 0) null else Group.CREATOR.createFromParcel(source),
        contact = if (source.readInt() == 0) null else Contact.CREATOR.createFromParcel(source),
        tokenPrint = source.readString(),
        tokenForm = source.readString(),
        urlPrint = source.readString(),
        urlForm = source.readString(),
        sentAt = if (source.readInt() == 0) null else source.readLong(),
        answeredAt = if (source.readInt() == 0) null else source.readLong(),
        scannedAt = if (source.readInt() == 0) null else source.readLong(),
        downloadedAt = if (source.readInt() == 0) null else source.readLong(),
        createdAt = if (source.readInt() == 0) null else source.readLong(),
        updatedAt = if (source.readInt() == 0) null else source.readLong(),
        deletedAt = if (source.readInt() == 0) null else source.readLong(),
        accompanying = if (source.readInt() == 0) null else Accompanying.CREATOR.createFromParcel(source),
    )

    // Zero means the written contents carry no file descriptors.
    override fun describeContents() = 0

    // Each write here pairs with one read in the private constructor. Reordering, adding or
    // removing a write without the matching change there shifts every later read. That misaligns
    // the data, or fails a !! on a string that reads back as null.
    override fun writeToParcel(dest: Parcel, flags: Int): Unit = with(dest) {
        writeInt(id)
        writeString(firstname)
        writeString(lastname)
        writeString(email)
        writeString(displayName)
        writeString(barcode)
        writeString(hardware)
        // The flag tells the reader whether a value follows. A value of 3 writes 1 and then 3,
        // while null writes only 0, so the constructor reads the flag and skips the value read.
        if (companionsAllowed == null) writeInt(0) else {
            writeInt(1)
            writeInt(companionsAllowed)
        }
        writeString(status)
        writeString(ticketStatus)
        if (invitationSentCount == null) writeInt(0) else {
            writeInt(1)
            writeInt(invitationSentCount)
        }
        if (confirmationSentCount == null) writeInt(0) else {
            writeInt(1)
            writeInt(confirmationSentCount)
        }
        if (modificationsCount == null) writeInt(0) else {
            writeInt(1)
            writeInt(modificationsCount)
        }
        writeString(feedback)
        // The size comes first so the reader can repeat that many Field reads. An empty list
        // writes 0 and nothing follows it.
        writeInt(fields.size)
        fields.forEach { it.writeToParcel(dest, flags) }
        if (invitationId == null) writeInt(0) else {
            writeInt(1)
            writeInt(invitationId)
        }
        if (invitation == null) writeInt(0) else {
            writeInt(1)
            invitation.writeToParcel(dest, flags)
        }
        if (accompanyingId == null) writeInt(0) else {
            writeInt(1)
            writeInt(accompanyingId)
        }
        // companionFrom is itself a Guest, so this writes a whole nested guest inline. The
        // constructor reads it back by calling Guest(source) recursively, and the chain ends at
        // the first guest whose companionFrom is null.
        if (companionFrom == null) writeInt(0) else {
            writeInt(1)
            companionFrom.writeToParcel(dest, flags)
        }
        if (group == null) writeInt(0) else {
            writeInt(1)
            group.writeToParcel(dest, flags)
        }
        if (contact == null) writeInt(0) else {
            writeInt(1)
            contact.writeToParcel(dest, flags)
        }
        // These nullable strings need no flag, because writeString records null itself and
        // readString returns it as null.
        writeString(tokenPrint)
        writeString(tokenForm)
        writeString(urlPrint)
        writeString(urlForm)
        // Timestamps use the same flag scheme but store the value with writeLong, and the reader
        // uses readLong to match.
        if (sentAt == null) writeInt(0) else {
            writeInt(1)
            writeLong(sentAt)
        }
        if (answeredAt == null) writeInt(0) else {
            writeInt(1)
            writeLong(answeredAt)
        }
        if (scannedAt == null) writeInt(0) else {
            writeInt(1)
            writeLong(scannedAt)
        }
        if (downloadedAt == null) writeInt(0) else {
            writeInt(1)
            writeLong(downloadedAt)
        }
        if (createdAt == null) writeInt(0) else {
            writeInt(1)
            writeLong(createdAt)
        }
        if (updatedAt == null) writeInt(0) else {
            writeInt(1)
            writeLong(updatedAt)
        }
        if (deletedAt == null) writeInt(0) else {
            writeInt(1)
            writeLong(deletedAt)
        }
        // Accompanying is written last and read last, so any new field must be added at the same
        // position on both sides.
        if (accompanying == null) writeInt(0) else {
            writeInt(1)
            accompanying.writeToParcel(dest, flags)
        }
    }
}
