/*
 * Holds one guest row and sends taps on its showcase area to one of two activities. The row also
 * has an alphabet separator header with its letter. Either activity may be null, so guest must be
 * set before the user can tap the row.
 */
package com.alsalio.invitation.holders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.ui.EventConsultActivity
import com.alsalio.invitation.ui.GuestConsultActivity

class GuestViewHolder(itemView: View, private val eventConsultActivity: EventConsultActivity?, private val guestConsultActivity: GuestConsultActivity?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    var guestShowCase: LinearLayout
    var guestName: TextView
    var guestPicture: ImageView
    var guestStatus: TextView
    var guestAlphabetSeparator: RelativeLayout
    var guestAlphabetSeparatorText: TextView
    lateinit var guest: Guest

    private var previousClickTime: Long = 0
    private val clickTimeout = 1000L

    init {
        guestAlphabetSeparator = itemView.findViewById(R.id.guestAlphabetSeparator)
        guestAlphabetSeparatorText = itemView.findViewById(R.id.guestAlphabetSeparatorText)
        guestName = itemView.findViewById(R.id.guestName)
        guestPicture = itemView.findViewById(R.id.guestProfilePicture)
        guestStatus = itemView.findViewById(R.id.guestStatus)
        guestShowCase = itemView.findViewById(R.id.guestShowCase)
        // Only guestShowCase gets the listener, not itemView.
        guestShowCase.isClickable = true
        guestShowCase.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val currentTimeMillis = System.currentTimeMillis()
        // Drops taps within one second of the last accepted tap. The timestamp is set before
        // dispatch, so an accepted tap restarts the window even when no activity handles it.
        if (currentTimeMillis - previousClickTime < clickTimeout) return
        previousClickTime = currentTimeMillis
        // Suppose both activities are given: the tap goes to openGuest. If only the guest consult
        // activity is given, openCompanion runs. If both are null, the ?. call does nothing.
        if (guestConsultActivity != null && eventConsultActivity == null) guestConsultActivity.openCompanion(v, guest)
        else eventConsultActivity?.openGuest(v, guest)
    }
}
