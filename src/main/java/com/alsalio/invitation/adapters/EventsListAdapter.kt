/*
 * Binds each event of the shared list to a row of itemview_event, showing name, start date, place
 * and picture. Each bind also stores the event on the holder, which was given the activity when it
 * was created.
 */
package com.alsalio.invitation.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.alsalio.invitation.R
import com.alsalio.invitation.holders.EventViewHolder
import com.alsalio.invitation.models.Event
import com.alsalio.invitation.ui.EventsListActivity
import com.alsalio.invitation.utils.Utils

/**
 * Shows [eventsList] itself, not a copy: the fragment refills that list and then notifies the
 * adapter.
 */
class EventsListAdapter(private val eventsList: ArrayList<Event>, private val activity: EventsListActivity) : RecyclerView.Adapter<EventViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.itemview_event, parent, false)
        // A holder is made once per row view and keeps the activity; only the event it shows
        // changes, at each bind.
        return EventViewHolder(view, activity)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val event = eventsList[position]
        holder.event = event
        holder.eventName.text = event.name ?: ""
        // startAt is a millisecond timestamp shown as day/month/year hours:minutes in the default
        // locale; a null start leaves the date blank.
        holder.eventDate.text = event.startAt?.let { Utils.formatDateFromMsTimestamp(it, "dd/MM/yyyy HH:mm") } ?: ""
        // "name, city", leaving out whichever is missing.
        holder.eventAddress.text = listOfNotNull(event.address?.name, event.address?.city)
            .filter { it.isNotBlank() }
            .joinToString(", ")
        // Glide is tied to the activity, and the picture URL may be null.
        Glide.with(activity).load(event.picture).into(holder.eventPicture)
    }

    override fun getItemCount(): Int = eventsList.size
}
