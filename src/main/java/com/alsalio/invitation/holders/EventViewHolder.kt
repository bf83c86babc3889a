/*
 * Holds the views of one event row in a recycler list and passes taps on the whole row to the
 * owning events list activity. The constructor looks up the card, the three text views and the
 * picture once, so binding code can fill them directly. Taps that come within a second of the last
 * accepted tap are dropped.
 */
package com.alsalio.invitation.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Event
import com.alsalio.invitation.ui.EventsListActivity

class EventViewHolder(itemView: View, private val eventsListActivity: EventsListActivity) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    var cardview: CardView
    var eventName: TextView
    var eventDate: TextView
    var eventAddress: TextView
    var eventPicture: ImageView
    /**
     * Must be assigned when the row is bound, because onClick reads it and an unset lateinit
     * throws.
     */
    lateinit var event: Event

    private var previousClickTime: Long = 0
    private val clickTimeout = 1000L

    init {
        itemView.isClickable = true
        itemView.setOnClickListener(this)
        cardview = itemView.findViewById(R.id.event_card_view)
        eventName = itemView.findViewById(R.id.event_name)
        eventDate = itemView.findViewById(R.id.event_date)
        eventAddress = itemView.findViewById(R.id.event_address)
        eventPicture = itemView.findViewById(R.id.event_picture)
    }

    override fun onClick(v: View) {
        val currentTimeMillis = System.currentTimeMillis()
        // previousClickTime starts at 0, so the first tap passes. With a tap accepted at 5000 ms,
        // a tap at 5600 is dropped and a tap at 6000 is accepted.
        if (currentTimeMillis - previousClickTime >= clickTimeout) {
            eventsListActivity.openEvent(event)
            // Updated only for accepted taps, so the one-second window counts from the last event
            // that was opened.
            previousClickTime = currentTimeMillis
        }
    }
}
