/*
 * Shows the guests of one event and lets the user search, filter, add, open and scan them.
 * onCreate fills the fixed option lists, then requests the event's invitations; only when those
 * arrive are the default criteria built and the first GetGuestsTask started. Each task reads the
 * applied criteria into a query, fetches guests on a background thread and hands them to
 * refreshData, which stores them in currentGuestsList and shows a copy narrowed by the search box.
 * While the activity is resumed, a timer reloads the guests silently every 15 seconds, and results
 * from the other screens update the criteria or the list before reloading.
 */
package com.alsalio.invitation.ui

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.SearchView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.alsalio.invitation.R
import com.alsalio.invitation.adapters.GuestsListAdapter
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.models.Invitation
import com.alsalio.invitation.models.OrderByElement
import com.alsalio.invitation.models.Status
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_event_consult.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class EventConsultActivity : BaseActivity() {

    private var eventId: Int = 0
    private lateinit var eventName: String
    /**
     * Set by generateFilterCriterias or the filter screen's result. performGetGuestsTask needs it
     * non-null, so before the invitations arrive, any reload throws inside that method's catch and
     * starts no task.
     */
    var appliedOrderByElement: OrderByElement? = null
    var appliedOrderByAlphabet: OrderByElement? = null

    private lateinit var adapter: GuestsListAdapter

    /**
     * Only the most recent task is kept, so only that one can be cancelled by a later reload.
     */
    private var getGuestsTask: GetGuestsTask? = null

    /**
     * Assigned only after the invitations request succeeds; openAddGuest, openFilterView and
     * generateFilterCriterias read it and throw if called earlier.
     */
    lateinit var invitationsList: ArrayList<Invitation>
    lateinit var orderByElementsList: ArrayList<OrderByElement>
    lateinit var orderByAlphabetsList: ArrayList<OrderByElement>
    lateinit var statusList: ArrayList<Status>

    /**
     * The applied lists are what GetGuestsTask turns into query parameters; an empty list sends no
     * parameter of that kind.
     */
    var appliedStatusList: ArrayList<Status> = arrayListOf()
    var appliedInvitationsList: ArrayList<Invitation> = arrayListOf()
    /**
     * Holds every guest of the last load; the adapter is given filtered copies of it, never an
     * edited version.
     */
    var currentGuestsList: ArrayList<Guest> = arrayListOf()

    /**
     * Both durations are 15000 ms, so onTick does nothing useful and onFinish restarts the timer,
     * giving a reload every 15 seconds until onPause cancels it.
     */
    private val refreshGuestsTimer = object : CountDownTimer(15000, 15000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            // Silent, so no spinner, and not cancelling, so an in-flight load still gets to show
            // its result.
            performGetGuestsTask(false, true)
            start()
        }
    }


    @ExperimentalStdlibApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BaseActivity has logged out and finished when the credential is missing
        if (isFinishing) return

        setContentView(R.layout.activity_event_consult)

        // A missing extra yields event id 0 and an empty title.
        eventId = intent.getIntExtra("id", 0)
        eventName = intent.getStringExtra("name") ?: ""

        fabScan.setOnClickListener { openScan(it) }
        fabAddGuest.setOnClickListener { openAddGuest(it) }

        // A manual pull cancels the previous task so only this newer load can be shown.
        guestsListSwipeLayout.setOnRefreshListener { performGetGuestsTask(true) }




        val myToolbar = findViewById<Toolbar>(com.alsalio.lib.core.R.id.toolbar)
        myToolbar.title = eventName
        setSupportActionBar(myToolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        myToolbar.setNavigationOnClickListener { super.onBackPressed() }


        // Create view
        guestsListRecyclerView.layoutManager = LinearLayoutManager(this)
        adapter =
            GuestsListAdapter(currentGuestsList, applicationContext, this, null)
        guestsListRecyclerView.adapter = adapter
        // Both callbacks filter the full currentGuestsList rather than the displayed list, so
        // deleting characters widens the results again.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                adapter.guestsList = getProcessedGuestsList(query, currentGuestsList)
                adapter.notifyDataSetChanged()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                adapter.guestsList = getProcessedGuestsList(newText, currentGuestsList)
                adapter.notifyDataSetChanged()
                return true
            }
        })


        // The option lists must exist before the invitations arrive, because
        // generateFilterCriterias reads them.
        defineFilterSettings()
        // Also on re-creation, since the invitations and filter criteria live in this instance only.
        getGuestsInvitations()
    }

    override fun onResume() {
        super.onResume()
        refreshGuestsTimer.start()
    }

    override fun onPause() {
        super.onPause()
        refreshGuestsTimer.cancel()
    }

    @ExperimentalStdlibApi
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Any exception while handling a result, including a missing consulted guest, is logged
        // and the screen closes through onBackPressed.
        try {


            // Cancelled results or results without data are ignored, though super still runs.
            if (resultCode == RESULT_OK && data != null) {

                when (requestCode) {
                    OPEN_FILTERS_REQUEST -> {
                        // Missing lists become empty, which removes those filters; missing order
                        // extras become null, which stops performGetGuestsTask from starting a
                        // task.
                        appliedInvitationsList = data.getParcelableArrayListExtra("invitations_list") ?: arrayListOf()
                        appliedStatusList = data.getParcelableArrayListExtra("status_list") ?: arrayListOf()
                        appliedOrderByElement = data.getParcelableExtra("order_by")
                        appliedOrderByAlphabet = data.getParcelableExtra("order_by_alphabet")
                        performGetGuestsTask(true)
                    }
                    ADD_GUEST_REQUEST -> {
                        val newGuest: Guest? = data.getParcelableExtra("guest")
                        if (newGuest != null) {
                            // The guest is added locally, but the cancelling reload that follows
                            // replaces the whole list when it finishes.
                            currentGuestsList.add(newGuest)
                            performGetGuestsTask(true)
                        }
                    }
                    CONSULT_GUEST_REQUEST -> {
                        val guest: Guest? = data.getParcelableExtra("guest")
                        when (guest) {
                            null -> throw Exception("No guest received")
                            else -> {
                                // Looked up by id in the displayed list; if the guest is filtered
                                // out, firstOrNull gives null, indexOf returns -1 and the
                                // assignment throws, closing the screen via the catch.
                                val position = adapter.guestsList.indexOf(adapter.guestsList.firstOrNull { it.id == guest.id })
                                adapter.guestsList[position] = guest
                                adapter.notifyItemChanged(position)
                                // The replacement only touched the adapter's filtered copy, so
                                // this silent reload brings currentGuestsList back in line.
                                performGetGuestsTask(false, true)
                            }
                        }
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, data)

        } catch (exception: Exception) {
            exception.printStackTrace()
            onBackPressed()
        }
    }

    /**
     * With no argument it re-renders currentGuestsList as is; with a list it replaces the stored
     * guests.
     */
    @ExperimentalStdlibApi
    fun refreshData(freshGuestsList: ArrayList<Guest>? = null) {
        // Copy so that clearing currentGuestsList below cannot empty the source
        val newGuestsList = ArrayList(freshGuestsList ?: currentGuestsList)
        // Counted on ticketStatus, not on status. Example: 10 guests of which 3 are scanned give
        // the "3 on 10" text and a bar with max 10 and progress 3; an empty list gives max 0 and
        // the no-guest text.
        val guestsScanned = newGuestsList.filter { it.ticketStatus == "scanned" }.size



        // Update guests list visibility
        when {
            newGuestsList.isEmpty() -> {
                guestsListRecyclerView.visibility = View.GONE
                noGuestsLayout.visibility = View.VISIBLE
            }
            else -> {
                noGuestsLayout.visibility = View.GONE
                guestsListRecyclerView.visibility = View.VISIBLE
            }
        }

        // Update scanning status
        when (guestsScanned) {
            0 -> scannedGuestsTextView.text = getString(R.string.no_guest_scanned)
            else -> scannedGuestsTextView.text =
                getString(R.string.scanned_guests_x_on_y, guestsScanned, newGuestsList.size)
        }
        scannedGuestsProgressBar.max = newGuestsList.size
        scannedGuestsProgressBar.progress = guestsScanned

        // Update RecyclerView items
        currentGuestsList.clear()
        currentGuestsList.addAll(newGuestsList)
        // Reapplies the current search text so a refresh does not discard what the user typed.
        adapter.guestsList = getProcessedGuestsList(searchView.query.toString(), currentGuestsList)
        adapter.notifyDataSetChanged()
    }

    /**
     * With no view the activity itself is the context; the edited guest returns under
     * CONSULT_GUEST_REQUEST.
     */
    fun openGuest(view: View? = null, guest: Guest) {
        val intent = Intent(view?.context ?: this, GuestConsultActivity::class.java)
        intent.putExtra("guest", guest)
        startActivityForResult(intent, CONSULT_GUEST_REQUEST)
    }

    /**
     * Started without a result, so nothing here reacts when the scan screen closes.
     */
    private fun openScan(view: View) {
        val intent = Intent(view.context, GuestScanActivity::class.java)
        intent.putExtra("event_id", eventId)
        startActivity(intent)
    }

    private fun openAddGuest(view: View) {
        val intent = Intent(view.context, GuestAddActivity::class.java)
        intent.putExtra("event_id", eventId)
        intent.putExtra("available_invitations", invitationsList)
        startActivityForResult(intent, ADD_GUEST_REQUEST)
    }

    /**
     * Sends both the full option lists and the current selections; the answer is read in
     * onActivityResult under OPEN_FILTERS_REQUEST.
     */
    fun openFilterView(view: View) {
        val intent = Intent(view.context, GuestsFilterActivity::class.java)
        intent.putParcelableArrayListExtra("status_list", statusList)
        intent.putParcelableArrayListExtra("invitations_list", invitationsList)
        intent.putParcelableArrayListExtra("order_by_elements_list", orderByElementsList)
        intent.putParcelableArrayListExtra("order_by_alphabets_list", orderByAlphabetsList)
        intent.putParcelableArrayListExtra("applied_status_list", appliedStatusList)
        intent.putParcelableArrayListExtra("applied_invitations_list", appliedInvitationsList)
        intent.putExtra("applied_order_by_alphabet", appliedOrderByAlphabet)
        intent.putExtra("applied_order_by", appliedOrderByElement)
        startActivityForResult(intent, OPEN_FILTERS_REQUEST)
    }

    /**
     * Defaults are first name ascending with every invitation and every status selected. The
     * copies keep later changes to the applied lists away from the option lists.
     */
    fun generateFilterCriterias() {
        appliedOrderByElement = orderByElementsList.firstOrNull { it.name == "firstname" }
        appliedOrderByAlphabet = orderByAlphabetsList.firstOrNull { it.name == "asc" }
        appliedInvitationsList = ArrayList(invitationsList)
        appliedStatusList = ArrayList(statusList)
    }

    /**
     * With mustCancel, the previous task is cancelled without interrupting it: its request still
     * completes, but AsyncTask then skips its onPostExecute, so its result is not shown.
     */
    private fun performGetGuestsTask(mustCancel: Boolean, silent: Boolean = false) {

        try {
            if (mustCancel) getGuestsTask?.cancel(false)
            getGuestsTask = GetGuestsTask(
                this,
                eventId,
                appliedOrderByElement!!,
                appliedOrderByAlphabet,
                appliedInvitationsList,
                appliedStatusList,
                silent
            )
            // Tasks run on the thread pool, not the serial executor, so overlapping refreshes can
            // finish in any order and the last one to finish is shown, unless a later one that
            // must cancel has stopped it from showing.
            getGuestsTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Uses the credential, client and gson provided by BaseActivity. enqueue runs the callbacks on
     * an OkHttp thread, so all view and field updates go through runOnUiThread.
     */
    private fun getGuestsInvitations() {
        val request = Request.Builder()
            .url("https://guestlist.example/api/1/events/$eventId/invitations")
            .header("Authorization", "Bearer ${credential.accessToken}")
            .header("account-id", credential.chosenAccountId.toString())
            .get()
            .build()

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // Without the event's invitations no guests can be listed, so the screen closes.
                runOnUiThread {
                    Toast.makeText(this@EventConsultActivity, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show()
                    finish()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                // A non-2xx answer is closed and treated like a network failure, so the toast is
                // shown and the screen finishes.
                if (!response.isSuccessful) {
                    response.close()
                    return onFailure(call, IOException("Unexpected code $response"))
                }
                // Expects a JSON object whose "data" member is an array of invitations.
                val jsonResult = JsonParser().parse(responseBody?.string())
                val data = jsonResult.asJsonObject.get("data")
                val newInvitationsList = ArrayList(gson.fromJson(data, Array<Invitation>::class.java).toList())
                runOnUiThread {
                    // Only after the invitations are stored can the default criteria and then the
                    // first, non-cancelling load follow, in this order.
                    invitationsList = newInvitationsList
                    generateFilterCriterias()
                    performGetGuestsTask(false)
                }
            }
        })

    }

    /**
     * The second field is the value sent to the API, as order_by, order_for or status_or; the
     * third is not read in this file.
     */
    private fun defineFilterSettings() {
        orderByElementsList = arrayListOf(
            OrderByElement(0, "firstname", "Prénom"),
            OrderByElement(1, "lastname", "Nom"),
            OrderByElement(2, "status", "Statut"),
            OrderByElement(3, "invitation", "Groupe d'invités")
        )
        orderByAlphabetsList = arrayListOf(
            OrderByElement(0, "asc", "Ascendant"),
            OrderByElement(1, "desc", "Descendant")
        )
        statusList = arrayListOf(
            Status(0, "accepted"),
            Status(1, "refused"),
            Status(2, "waiting"),
            Status(3, "scanned")
        )
    }

    /**
     * Always returns a new list. Example: the query "Ann" becomes "ann" and matches "Anna Smith"
     * through the lowercased full name.
     */
    private fun getProcessedGuestsList(
        searchQuery: String,
        currentGuestsList: ArrayList<Guest>
    ): ArrayList<Guest> {
        val localFilteredList = arrayListOf<Guest>()

        when {
            searchQuery.isEmpty() -> localFilteredList.addAll(currentGuestsList)
            else -> {

                val query = searchQuery.toLowerCase()

                var guestName: String

                currentGuestsList.forEach { guest ->
                    guestName = "${guest.firstname} ${guest.lastname}".toLowerCase()

                    // Status is compared without lowercasing, so "wait" matches the status
                    // "waiting" but "Wait" matches only a name.
                    if (guestName.contains(query) || guest.status.contains(query)) {
                        localFilteredList.add(guest)
                    }
                }
            }
        }
        return localFilteredList
    }

    /**
     * Request codes that tell onActivityResult which screen is answering.
     */
    companion object {
        const val OPEN_FILTERS_REQUEST = 53
        const val ADD_GUEST_REQUEST = 54
        const val EDIT_GUEST_REQUEST = 55
        const val CONSULT_GUEST_REQUEST = 56

    }

    /**
     * Holds the activity only weakly so a task that outlives it does not keep it alive. The
     * criteria are captured when the task is built, so a later change to the applied fields
     * affects only later tasks.
     */
    class GetGuestsTask(
        activity: EventConsultActivity,
        private val eventId: Int,
        private val orderBy: OrderByElement?,
        private val orderByAlphabet: OrderByElement?,
        private val invitationsList: ArrayList<Invitation>,
        private val statusList: ArrayList<com.alsalio.invitation.models.Status>,
        private val silent: Boolean = false
    ) : AsyncTask<Void, Void, ArrayList<Guest>?>() {

        private val activityReference: WeakReference<EventConsultActivity> = WeakReference(activity)
        /**
         * Read on the UI thread in onPreExecute, so doInBackground need not touch the activity's
         * credential.
         */
        private var credential: Credential? = null

        override fun onPreExecute() {
            val activity = activityReference.get()!!

            // The spinner is turned off in onPostExecute whether or not the load was silent.
            if (!silent) activity.guestsListSwipeLayout.isRefreshing = true
            credential = activityReference.get()?.credential
            super.onPreExecute()
        }

        /**
         * Example: firstname, asc, statuses accepted and waiting, invitations 4 and 7 give
         * "?order_by=firstname&order_for[firstname]=asc&ticket_status[]=unscan&status_or[]=accepted&status_or[]=waiting&invitation[]=4&invitation[]=7".
         * A null order throws here, which ends the load with a null result.
         */
        private fun getFilteringData(): String {

            var queryParams = "?order_by=${orderBy!!.name}&order_for[${orderBy.name}]=${orderByAlphabet!!.name}"

            if (statusList.isNotEmpty()) {
                val unscanStatus = statusList.firstOrNull { it.name == "scanned" }
                // unscanStatus comes from statusList itself, so the unscan filter is added exactly
                // when no selected status is named "scanned".
                if (!statusList.contains(unscanStatus)) queryParams += "&ticket_status[]=unscan"
                statusList.forEach { queryParams += "&status_or[]=${it.name}" }
            }

            if (invitationsList.isNotEmpty()) invitationsList.forEach { queryParams += "&invitation[]=${it.id}" }

            return queryParams
        }

        @ExperimentalStdlibApi
        private fun getAllGuests(okHttpClient: OkHttpClient, gson: Gson): ArrayList<Guest> {

            val url = "https://guestlist.example/api/1/events/$eventId/invited"
            val queryParams = getFilteringData()

            // Get guests list
            val guestsListRequest = Request.Builder()
                .url(url + queryParams)
                .header("Authorization", "Bearer ${credential?.accessToken}")
                .header("account-id", credential?.chosenAccountId.toString())
                .get()
                .build()

            // Blocking call, allowed because it runs in doInBackground.
            val guestsListResponse = okHttpClient.newCall(guestsListRequest).execute()
            // use closes the body also when the status check throws.
            guestsListResponse.body!!.use { responseBody ->
                if (!guestsListResponse.isSuccessful) throw IOException("Unexpected code $guestsListResponse")
                val jsonResult = JsonParser().parse(responseBody.string()).asJsonObject
                val guestsList = gson.fromJson(jsonResult.get("data"), Array<Guest>::class.java)
                return ArrayList(guestsList.toList())
            }
        }

        @ExperimentalStdlibApi
        override fun doInBackground(vararg params: Void?): ArrayList<Guest>? {

            // Any failure, including a lost activity or bad JSON, yields null, which keeps the
            // current list on screen.
            return try {
                val activity = activityReference.get()!!
                getAllGuests(activity.okHttpClient, activity.gson)
            } catch (exception: Exception) {
                exception.printStackTrace()
                null
            }

        }

        @ExperimentalStdlibApi
        override fun onPostExecute(result: ArrayList<Guest>?) {
            // If the activity is gone, nothing is updated; for a live one the spinner always
            // stops, even after a failed load.
            val activity = activityReference.get() ?: return
            if (result != null) activity.refreshData(result)
            activity.guestsListSwipeLayout.isRefreshing = false
            super.onPostExecute(result)
        }
    }
}
