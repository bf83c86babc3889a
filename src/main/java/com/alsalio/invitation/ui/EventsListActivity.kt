/*
 * Shows an account's events in two tabs, current and old, and fills the navigation drawer with the
 * organization accounts the user can switch to. onCreate reads the chosen account and any passed
 * account list from the intent, links the pager and the tab bar, and loads the account list in a
 * coroutine. Each onStart and each pull-to-refresh starts a GetEventsTask on the thread pool. On
 * success its result is split by orderEvent and pushed into the two tab fragments, while
 * onPreExecute and onPostExecute switch the swipe spinner on and off.
 */
package com.alsalio.invitation.ui

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.alsalio.invitation.R
import com.alsalio.invitation.adapters.EventsTabsAdapter
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.models.Event
import com.alsalio.invitation.models.enums.FragmentType
import com.alsalio.invitation.utils.AccountUtils
import com.alsalio.invitation.utils.DrawerHelper
import com.alsalio.invitation.utils.Utils
import com.alsalio.lib.core.models.OrganizationAccount
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_events_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class EventsListActivity : BaseActivity() {

    // Tabs
    private lateinit var currentEventsFragment: EventsBaseFragment
    /**
     * GetEventsTask writes into both tab fragments directly after each load. They are set in
     * onCreate, which runs before onStart starts the first task.
     */
    private lateinit var oldEventsFragment: EventsBaseFragment

    // Drawer
    private lateinit var drawerHelper: DrawerHelper
    /**
     * These accounts are shown in the drawer. onCreate replaces them with the intent extra, and
     * they are fetched from the server only when that extra is null or empty.
     */
    private var availableAccounts: ArrayList<OrganizationAccount>? = ArrayList()

    // Tasks
    private var getEventTask: GetEventsTask? = null

    // Others
    var chosenAccountName: String? = ""
    /**
     * Sent as the account-id header on the events request. It stays 0 when the intent carries no
     * account_id extra.
     */
    var chosenAccountId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BaseActivity has logged out and finished when the credential is missing
        if (isFinishing) return
        setContentView(R.layout.activity_events_list)

        if (intent == null && intent.extras != null) {
            Toast.makeText(this, getString(R.string.an_error_occured), Toast.LENGTH_LONG).show()
            logOut(true)
        }

        chosenAccountId = intent.getIntExtra("account_id", 0)
        chosenAccountName = intent.getStringExtra("account_name")
        availableAccounts = intent.getParcelableArrayListExtra<OrganizationAccount>("accounts_list")

        // The credential comes from BaseActivity, and the drawer needs it before
        // refreshAccountList calls generateAccountProfiles.
        drawerHelper = DrawerHelper(this, credential)

        toolbar.setNavigationOnClickListener { drawerHelper.drawer.openDrawer() }

        // After process death the fragment manager has re-created the tabs, and the pager shows
        // those, so they are the ones to fill.
        val restoredFragments = supportFragmentManager.fragments.filterIsInstance<EventsBaseFragment>()
        currentEventsFragment = restoredFragments.find { it.fragmentType == FragmentType.CURRENT_EVENTS }
            ?: EventsBaseFragment(FragmentType.CURRENT_EVENTS)
        oldEventsFragment = restoredFragments.find { it.fragmentType == FragmentType.OLD_EVENTS }
            ?: EventsBaseFragment(FragmentType.OLD_EVENTS)

        val tabCount = eventsTabLayout.tabCount
        val adapter = EventsTabsAdapter(supportFragmentManager, tabCount)
        adapter.addFragment(currentEventsFragment)
        adapter.addFragment(oldEventsFragment)
        eventsViewPager.adapter = adapter
        eventsViewPager.addOnPageChangeListener(object : TabLayout.TabLayoutOnPageChangeListener(eventsTabLayout) {
            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh is allowed only while the pager is idle, so a sideways drag
                // between tabs does not also start a refresh gesture.
                val enabled = state == ViewPager.SCROLL_STATE_IDLE
                toggleRefreshing(enabled)
            }
        })
        // This listener moves the pager when a tab is tapped. The page-change listener above moves
        // the tab indicator when the user swipes between pages.
        eventsTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabSelected(tab: TabLayout.Tab?) {
                eventsViewPager.currentItem = tab!!.position
            }
        })

        // Runs on the main thread, so the drawer is updated there. The network call itself moves
        // to IO inside getAvailableAccounts.
        lifecycleScope.launch(Dispatchers.Main) { refreshAccountList() }
        drawerHelper.drawer.closeDrawer()

        swipeRefreshLayout.setOnRefreshListener {
            refreshEvents()
            lifecycleScope.launch(Dispatchers.Main) { refreshAccountList() }
        }
    }

    /**
     * A list supplied by the intent is reused as is. Otherwise the list is fetched, and a failed
     * fetch leaves it empty, so the next pull-to-refresh tries again.
     */
    private suspend fun refreshAccountList() {
        if (availableAccounts.isNullOrEmpty()) {
            availableAccounts = getAvailableAccounts()
        }
        drawerHelper.generateAccountProfiles(availableAccounts!!)
    }

    /**
     * Events are reloaded each time the activity becomes visible, so returning from
     * EventConsultActivity shows fresh data.
     */
    override fun onStart() {
        refreshEvents()
        super.onStart()
    }

    private fun toggleRefreshing(enabled: Boolean) {
        swipeRefreshLayout.isEnabled = enabled
    }

    fun refreshEvents() {
        // cancel(false) lets a running request finish, but a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute. An older result therefore never overwrites a newer one.
        getEventTask?.run { cancel(false) }
        getEventTask = null

        getEventTask = GetEventsTask(this, this, chosenAccountId)
        getEventTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Returns current events first and old events second. An event is old only when
     * isDateBeforeToday is true for its start (flag true) and its end is null or isDateBeforeToday
     * is also true for the end (flag false). For example, an event whose start check is true but
     * whose end check is false stays current. A null startAt throws here.
     */
    fun orderEvent(eventsList: ArrayList<Event>): Pair<ArrayList<Event>, ArrayList<Event>> {
        val newEvents: ArrayList<Event> = ArrayList()
        val oldEvents: ArrayList<Event> = ArrayList()

        for (event in eventsList) {
            if (Utils.isDateBeforeToday(event.startAt!!, true)) {
                if (event.endAt == null || Utils.isDateBeforeToday(event.endAt, false)) {
                    oldEvents.add(event)
                } else {
                    newEvents.add(event)
                }
            } else {
                newEvents.add(event)
            }
        }
        // Reversing flips the order the server sent. With the ascending start_at order the request
        // asks for, the latest-starting old event comes first.
        oldEvents.reverse()
        return Pair(newEvents, oldEvents)
    }

    fun openEvent(event: Event) {
        val intent = Intent(this, EventConsultActivity::class.java).apply {
            putExtra("id", event.id)
            putExtra("name", event.name)
        }
        startActivity(intent)
    }

    /**
     * Any IOException, including the one thrown for a non-success status, is printed and produces
     * an empty list instead of an error.
     */
    private suspend fun getAvailableAccounts(): ArrayList<OrganizationAccount> {
        var accounts: ArrayList<OrganizationAccount> = ArrayList()
        try {
            withContext(Dispatchers.IO) {
                val url = "https://api.alsalio.com/1/account"
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${credential.accessToken}")
                    .get()
                    .build()

                val response = okHttpClient.newCall(request).execute()

                response.body?.use { responseBody ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    // Only the data member of the JSON object is mapped, as an array of accounts.
                    accounts = ArrayList(
                        gson.fromJson(
                            JsonParser.parseString(responseBody.string()).asJsonObject.get("data"),
                            Array<OrganizationAccount>::class.java
                        ).toList()
                    )
                }
            }
        } catch (exception: IOException) {
            exception.printStackTrace()
        }
        return accounts
    }

    /**
     * Holds the context and activity weakly so a pending load does not keep a destroyed activity
     * alive. doInBackground and onPostExecute return early once the activity has been collected.
     */
    class GetEventsTask(context: Context, activity: EventsListActivity, userAccountId: Int) : AsyncTask<Void, Void, ArrayList<Event>?>() {

        private val contextReference = WeakReference(context)
        private val activityReference = WeakReference(activity)
        private var chosenAccountId: Int = userAccountId
        private var credential: Credential? = null

        override fun onPreExecute() {
            activityReference.get()?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = true
            // The credential is read once per task, on the main thread, before doInBackground
            // builds the request.
            credential = AccountUtils.getCredential(AccountManager.get(contextReference.get()))
        }

        override fun doInBackground(vararg params: Void?): ArrayList<Event>? {
            val activity = activityReference.get() ?: return null
            return getAllEvents(activity.okHttpClient, activity.gson)
        }

        private fun getAllEvents(okHttpClient: OkHttpClient, gson: Gson): ArrayList<Event>? {
            var events: ArrayList<Event> = ArrayList()
            // Events are requested sorted by start_at ascending, with each event's address
            // included.
            val url = "https://invitation.alsalio.com/api/1/events?order_by=start_at&order=asc&with[]=address"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${credential?.accessToken}")
                .header("account-id", "$chosenAccountId")
                .get()
                .build()

            try {
                val response = okHttpClient.newCall(request).execute()
                events = response.body!!.use { responseBody ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")

                    ArrayList(
                        gson.fromJson(
                            JsonParser.parseString(responseBody.string()).asJsonObject.get("data"),
                            Array<Event>::class.java
                        ).toList()
                    )
                }
            } catch (exception: IOException) {
                // On an IOException or a non-success response onPostExecute keeps both tabs as
                // they were and tells the user.
                exception.printStackTrace()
                return null
            }

            return events

        }

        override fun onPostExecute(events: ArrayList<Event>?) {
            val activity = activityReference.get() ?: return
            if (events != null) {
                // first fills the current tab and second the old tab, matching the Pair order
                // returned by orderEvent.
                val sortedEvents = activity.orderEvent(events)
                activity.currentEventsFragment.refreshData(sortedEvents.first)
                activity.oldEventsFragment.refreshData(sortedEvents.second)
            } else Toast.makeText(activity, activity.getString(R.string.an_error_occured), Toast.LENGTH_LONG).show()
            // The spinner is cleared after both success and failure, ending the refresh shown in
            // onPreExecute.
            activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            super.onPostExecute(events)
        }
    }
}
