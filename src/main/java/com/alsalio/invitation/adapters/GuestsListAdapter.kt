/*
 * Lists guests with a generated initials picture, a status in words and colour, and a letter
 * header over each run of names with the same first letter. The header compares each row with the
 * row before it, so it groups correctly only when guestsList is sorted by display name. Either
 * activity may be null; both go to every holder.
 */
package com.alsalio.invitation.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alsalio.invitation.R
import com.alsalio.invitation.holders.GuestViewHolder
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.ui.EventConsultActivity
import com.alsalio.invitation.ui.GuestConsultActivity
import com.alsalio.invitation.utils.Utils

/**
 * The activities given are handed to each row, which opens a guest (event list) or a companion
 * (guest details) on a click.
 */
class GuestsListAdapter(
    var guestsList: ArrayList<Guest>,
    private val context: Context,
    private val eventConsultActivity: EventConsultActivity?,
    private val guestConsultActivity: GuestConsultActivity?
) : RecyclerView.Adapter<GuestViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GuestViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.itemview_guest, parent, false)
        return GuestViewHolder(view, eventConsultActivity, guestConsultActivity)
    }

    override fun onBindViewHolder(holder: GuestViewHolder, position: Int) {
        val guest = guestsList[position]
        holder.guest = guest
        val displayName = guest.displayName
        holder.guestName.text = displayName
        // Up to two initials on a 40 dp disc, drawn again at every bind.
        holder.guestPicture.setImageDrawable(Utils.generateProfilePicture(displayName, context, 2, 40))

        // A scanned ticket outranks the answer status.
        if (guest.ticketStatus == "scanned") {
            holder.guestStatus.text = context.getString(Utils.getProperNameFromStatus("scanned"))
            holder.guestStatus.setTextColor(ContextCompat.getColor(context, R.color.primaryColor))
        } else {
            holder.guestStatus.text = context.getString(Utils.getProperNameFromStatus(guest.status))
            // Statuses other than accepted, refused and waiting get the unknown-status text and
            // darkTextColor.
            holder.guestStatus.setTextColor(ContextCompat.getColor(context, Utils.getColorFromStatus(guest.status)))
        }

        // The letter heads the first row and every row whose letter differs from the row above.
        val letter = getFirstLetter(displayName)
        // Example: Anna, Alice, Bob show header A on row 0, none on row 1 and B on row 2. Because
        // a row reads the previous item, changing one item can change the header of the row below
        // it.
        if (position == 0 || letter != getFirstLetter(guestsList[position - 1].displayName)) {
            holder.guestAlphabetSeparator.visibility = View.VISIBLE
            holder.guestAlphabetSeparatorText.text = letter
        } else {
            holder.guestAlphabetSeparator.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = guestsList.size

    /**
     * First character after trimming, upper-cased: " léa" gives "L". A blank name gives an empty
     * letter, so blank names form one group.
     */
    private fun getFirstLetter(name: String): String = name.trim().take(1).uppercase()
}
