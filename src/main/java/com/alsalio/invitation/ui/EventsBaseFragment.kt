/*
 * Shows one page of events, either finished or upcoming, as set by the FragmentType kept in its
 * arguments. onViewCreated wires a RecyclerView to an EventsListAdapter over a list the fragment
 * owns. It picks a one-column list in portrait or a two-column grid in landscape, and sets the
 * empty-state title by type. The host pushes data through refreshData, which changes that list in
 * place and switches between the recycler and the empty view. The host activity must be an
 * EventsListActivity, since the adapter is built with a cast to it.
 */
package com.alsalio.invitation.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alsalio.invitation.R
import com.alsalio.invitation.adapters.EventsListAdapter
import com.alsalio.invitation.models.Event
import com.alsalio.invitation.models.enums.FragmentType

class EventsBaseFragment() : Fragment() {

    /**
     * The type is kept in the arguments, so a fragment re-created by the system after process
     * death keeps it.
     */
    constructor(fragmentType: FragmentType) : this() {
        arguments = Bundle().apply { putSerializable("fragment_type", fragmentType) }
    }

    /**
     * Needs the argument set by the secondary constructor; with no arguments the cast of null
     * throws.
     */
    internal val fragmentType get() = arguments?.getSerializable("fragment_type") as FragmentType

    /**
     * The adapter holds this same instance, so refreshData changes it in place and never replaces
     * it.
     */
    private val eventsList = ArrayList<Event>()
    private var adapter: EventsListAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var noEventsRelativeLayout: RelativeLayout
    private lateinit var noEventsTitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_events_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        recyclerView = view.findViewById(R.id.events_recycler_view)
        recyclerView.setHasFixedSize(true)
        adapter = EventsListAdapter(eventsList, activity as EventsListActivity)
        recyclerView.adapter = adapter
        // Runs after recyclerView is assigned, because changeEventsLayout reads it.
        changeEventsLayout(resources.configuration)

        noEventsRelativeLayout = view.findViewById(R.id.no_events_relative_layout)
        noEventsTitle = view.findViewById(R.id.no_events_title_text_view)
        // Any type other than OLD_EVENTS gets the upcoming-events text.
        if (fragmentType == FragmentType.OLD_EVENTS) noEventsTitle.text = getString(R.string.no_finished_event)
        else noEventsTitle.text = getString(R.string.no_incoming_event)

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Called only when the configuration changes without the activity being recreated; after a
     * recreation, onViewCreated picks the layout again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        changeEventsLayout(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    private fun changeEventsLayout(configuration: Configuration) {
        recyclerView.layoutManager = when (configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> LinearLayoutManager(recyclerView.context)
            // For example, landscape gives a grid of 2 columns; an undefined orientation falls
            // back to the single list.
            Configuration.ORIENTATION_LANDSCAPE -> GridLayoutManager(recyclerView.context, 2)
            else -> LinearLayoutManager(recyclerView.context)
        }
    }

    /**
     * The list is cleared first, then refilled in place before the adapter is notified. An empty
     * list shows the empty-state view instead of the recycler. If the adapter does not exist yet,
     * neither do the views: the list is left empty and the views unchanged.
     */
    fun refreshData(newEventsList: ArrayList<Event>) {
        eventsList.clear()
        // For example, refreshing with 3 events leaves a list of 3 and hides the empty view;
        // refreshing again with none clears it and shows the empty view.
        if (newEventsList.size > 0) {
            adapter?.let {
                eventsList.addAll(newEventsList)
                it.notifyDataSetChanged()
                changeFragmentViewState(true)
            }
        } else if (adapter != null) changeFragmentViewState(false)
    }

    /**
     * A true argument means there are events to show.
     */
    private fun changeFragmentViewState(visible: Boolean) {
        if (visible) {
            noEventsRelativeLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else {
            noEventsRelativeLayout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }
}
