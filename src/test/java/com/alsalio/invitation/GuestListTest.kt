/*
 * Drives the event screen's guest list under Robolectric against a seeded server. It covers the
 * first load, search, pull-to-refresh, the 15 s silent reload, rotation and re-creation, a failed
 * load, and the filter screen's round trip with the query it produces. open() seeds four guests
 * across statuses and two invitations, signs in and waits for all eight row texts; most tests
 * start from it. Each reload is recognised by the count of /invited requests in the server's log,
 * together with the swipe layout no longer refreshing. choose() runs the filter screen and hands
 * its result back to the list screen by hand.
 */
package com.alsalio.invitation

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alsalio.invitation.adapters.GuestsListAdapter
import com.alsalio.invitation.models.Guest
import com.alsalio.invitation.models.Invitation
import com.alsalio.invitation.ui.EventConsultActivity
import com.alsalio.invitation.ui.GuestsFilterActivity
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Tall, so that every row is laid out. */
@Config(qualifiers = "h2000dp")
class GuestListTest : AppTest() {

    /**
     * Prefix of every guest-list request in the log; the tests compare the query that follows
     * order_by=.
     */
    private val invited = "GET /api/1/events/100/invited?order_by="
    /**
     * Set by open() or by the failed-load test before any of the getters below are used.
     */
    private lateinit var controller: ActivityController<EventConsultActivity>
    /**
     * A getter, so after controller.recreate() it returns the new activity rather than the first
     * one.
     */
    private val screen get() = controller.get()
    private val swipe get() = v<SwipeRefreshLayout>(R.id.guestsListSwipeLayout)

    private fun <T : View> v(id: Int): T = screen.findViewById(id)

    private fun open() {
        // Léa's ticket is scanned at the current time, Hugo and Marc are waiting, and Zoé is
        // refused and the only guest on invitation 201.
        startServer(seed(guests = listOf(guest(1, "Léa", "Martin", ticket = "scanned", extra = ""","scanned_at":$now"""),
            guest(2, "Hugo", "Bernard", "waiting"), guest(3, "Zoé", "Petit", "refused", invitation = 201), guest(4, "Marc", "Durand", "waiting"))))
        signIn()
        controller = launch(Intent(app, EventConsultActivity::class.java).putExtra("id", 100).putExtra("name", "Gala"))
        // Each guest gives two row texts, a name and a status, so eight means all four are shown.
        waitUntil("guests") { rows().size == 8 }
    }

    /** Name and status of each row shown, without the letter separators. */
    private fun rows() = texts(v(R.id.guestsListRecyclerView)).filter { it.length > 1 }

    private fun loads() = server.requests.filter { "/invited" in it }

    /**
     * Simple class name of the started activity; a component ending in .ui.GuestAddActivity gives
     * GuestAddActivity.
     */
    private fun name(intent: Intent) = intent.component!!.shortClassName.substringAfterLast('.')

    /**
     * The filter button is the second child of the search view's parent. The started intent is
     * launched as its own activity, so the filter screen gets exactly the extras the list sent.
     */
    private fun openFilter(): Pair<Intent, GuestsFilterActivity> {
        (v<View>(R.id.searchView).parent as ViewGroup).getChildAt(1).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        return request to launch<GuestsFilterActivity>(request).get()
    }

    private fun chips(filter: Activity, group: Int) = filter.findViewById<ViewGroup>(group).children.map { it as Chip }.toList()

    /**
     * The order spinner comes first and the direction spinner second, matching the two positions
     * choose() passes.
     */
    private fun spinners(filter: Activity) = listOf(R.id.guest_filter_spinner, R.id.alpha_filter_spinner).map { filter.findViewById<Spinner>(it) }

    /** Sets chips and spinners on the filter screen, validates, waits for the reload with [query]. */
    private fun choose(statuses: List<String>, groups: List<String>, order: Int, direction: Int, query: String) {
        val (request, filter) = openFilter()
        for ((group, wanted) in listOf(R.id.status_chip_group to statuses, R.id.invitations_chip_group to groups))
            // Only chips whose state differs from the wanted one are clicked, so each group ends
            // with exactly the wanted chips checked.
            chips(filter, group).filter { it.isChecked != it.text in wanted }.forEach { it.performClick() }
        spinners(filter).zip(listOf(order, direction)).forEach { (spinner, position) -> spinner.setSelection(position) }
        shadowOf(filter).clickMenuItem(R.id.action_validate)
        // Validating must close the filter screen.
        assertTrue(filter.isFinishing)
        // The two activities run separately, so the filter's result is delivered to the list
        // screen here.
        shadowOf(screen).receiveResult(request, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        // Waits until the newest load carries exactly this query and the refresh indicator is off.
        waitUntil("reload") { loads().last() == invited + query && !swipe.isRefreshing }
    }

    @Test
    fun listLoadsSearchesRefreshesAndOpensScreens() {
        open()
        // The invitations are fetched first and then the guests. The default query orders by first
        // name ascending and asks for every status and both invitations.
        assertEquals(listOf("GET /api/1/events/100/invitations", "${invited}firstname&order_for[firstname]=asc&status_or[]=accepted" +
            "&status_or[]=refused&status_or[]=waiting&status_or[]=scanned&invitation[]=200&invitation[]=201"), server.requests)
        assertEquals("Gala", v<Toolbar>(R.id.toolbar).title)
        // Sorted by first name: Hugo, Léa, Marc, Zoé.
        assertEquals(listOf("Hugo Bernard", "En attente", "Léa Martin", "Scanné", "Marc Durand", "En attente", "Zoé Petit", "Refusé"), rows())
        // One of four guests is scanned; the bar's max is the total and its progress the scanned
        // count.
        assertEquals("1 invités scannés sur 4", v<TextView>(R.id.scannedGuestsTextView).text)
        val bar = v<ProgressBar>(R.id.scannedGuestsProgressBar)
        assertEquals(listOf(4, 1), listOf(bar.max, bar.progress))

        val search = v<SearchView>(R.id.searchView)
        // "MART" matches a name whatever its case, and "refus" matches a status label. The "" case
        // compares against rows() taken before the loop, which is the full list.
        for ((query, shown) in listOf("MART" to listOf("Léa Martin", "Scanné"), "refus" to listOf("Zoé Petit", "Refusé"), "" to rows())) {
            search.setQuery(query, false)
            waitUntil("search '$query'") { rows() == shown }
        }

        // Pull to refresh.
        pullToRefresh(swipe)
        // The indicator must be on straight after the pull, before the reload answers.
        assertTrue(swipe.isRefreshing)
        waitUntil("refreshed") { loads().size == 2 && !swipe.isRefreshing }

        // Hugo's row opens his details; the guest they return patches his row, then the list reloads silently.
        val list = v<RecyclerView>(R.id.guestsListRecyclerView)
        // Position 0 is Hugo, first by first name.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.guestShowCase).performClick()
        val started = shadowOf(screen).nextStartedActivityForResult
        // The guest sent to the details screen is copied with status accepted, as if it had been
        // changed there.
        val hugo = started.intent.getParcelableExtra<Guest>("guest")!!.copy(status = "accepted")
        // The details screen is started for result with request code 56; Hugo's id is 2.
        assertEquals(Triple("GuestConsultActivity", 56, 2), Triple(name(started.intent), started.requestCode, hugo.id))
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("guest", hugo))
        // The returned guest replaces row 0 at once, before any reload answers.
        assertEquals(hugo, (list.adapter as GuestsListAdapter).guestsList[0])
        waitUntil("silent reload") { loads().size == 3 && !swipe.isRefreshing }
        // Every 15 s while shown, the list reloads silently.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // The timed reload must not show the refresh indicator.
        assertTrue(!swipe.isRefreshing)
        waitUntil("timed reload") { loads().size == 4 }

        v<View>(R.id.fabScan).performClick()
        // The scanner gets the event id 100.
        assertEquals("GuestScanActivity" to 100, nextStarted()!!.let { name(it) to it.getIntExtra("event_id", 0) })
        v<View>(R.id.fabAddGuest).performClick()
        val add = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals("GuestAddActivity" to 100, name(add) to add.getIntExtra("event_id", 0))
        // The add screen receives the event's invitations by name, in the order loaded.
        assertEquals(listOf("Amis", "Presse"), add.getParcelableArrayListExtra<Invitation>("available_invitations")!!.map { it.name })
    }

    @Test
    fun turnedSidewaysKeepsItsGuestsAndRefresh() {
        open()
        // Landscape is applied as a configuration change on the same controller.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // The 15 s timer must still fire after the change and bring the second load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitUntil("timed reload") { loads().size == 2 && !swipe.isRefreshing }
        // The adapter still holds the guests in first-name order: ids 2, 1, 4, 3 are Hugo, Léa,
        // Marc and Zoé.
        assertEquals(listOf(2, 1, 4, 3), (v<RecyclerView>(R.id.guestsListRecyclerView).adapter as GuestsListAdapter).guestsList.map { it.id })
    }

    @Test
    fun recreatedScreenLoadsItsGuestsAgain() {
        open()
        // recreate builds a new activity, which screen now returns.
        controller.recreate()
        waitUntil("guests after re-creation") { rows().size == 8 }
        // The re-created screen must have fetched the invitations again for the add screen.
        v<View>(R.id.fabAddGuest).performClick()
        assertEquals(listOf("Amis", "Presse"), shadowOf(screen).nextStartedActivityForResult.intent
            .getParcelableArrayListExtra<Invitation>("available_invitations")!!.map { it.name })
    }

    @Test
    fun failedLoadIsShownAndClosesTheScreen() {
        startServer(seed())
        signIn()
        // Shut down before launch, so the very first load fails.
        server.shutdown()
        controller = launch(Intent(app, EventConsultActivity::class.java).putExtra("id", 100).putExtra("name", "Gala"))
        // The error is shown as a toast, and the screen closes itself.
        waitUntil("error shown") { ShadowToast.getTextOfLatestToast() == "Une erreur est survenue" && screen.isFinishing }
    }

    @Test
    fun filterScreenReturnsSelectionAndShowsItApplied() {
        open()
        // This picks refused and waiting, group Amis, order position 1 (last name) and direction 1
        // (descending). In every case shown, a status choice without Scannés also sends
        // ticket_status[]=unscan.
        choose(listOf("Refusés", "En attente"), listOf("Amis"), 1, 1,
            "lastname&order_for[lastname]=desc&ticket_status[]=unscan&status_or[]=refused&status_or[]=waiting&invitation[]=200")
        // Zoé is refused but on invitation 201, so only Marc Durand and Hugo Bernard remain, by
        // last name descending.
        assertEquals(listOf("Marc Durand", "En attente", "Hugo Bernard", "En attente"), rows())

        // Reopening the filter must show the selection already applied.
        val (_, filter) = openFilter()
        fun checked(group: Int) = chips(filter, group).filter { it.isChecked }.map { it.text }
        assertEquals(listOf("Refusés", "En attente"), checked(R.id.status_chip_group))
        assertEquals(listOf("Amis"), checked(R.id.invitations_chip_group))
        assertEquals(listOf("Nom", "Descendant"), spinners(filter).map { it.selectedItem })
        // The toolbar's up button is its ImageButton child. Leaving that way gives RESULT_CANCELED
        // and no result intent, so the list keeps its filters.
        filter.findViewById<Toolbar>(R.id.toolbar).children.first { it is ImageButton }.performClick()
        assertTrue(filter.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).resultCode)
        assertNull(shadowOf(filter).resultIntent)

        // Launched with no extras, the filter screen shows the error toast and finishes at once.
        val bare = launch<GuestsFilterActivity>().get()
        assertEquals("Une erreur est survenue", ShadowToast.getTextOfLatestToast())
        assertTrue(bare.isFinishing)
    }

    @Test
    fun guestsQueryFollowsAppliedFilters() {
        open()
        // Nothing picked: only the order is sent, and every guest comes back.
        choose(listOf(), listOf(), 3, 1, "invitation&order_for[invitation]=desc")
        // Ordered by invitation name descending, Presse comes before Amis, so Zoé's row comes
        // first and all 8 texts remain.
        assertEquals(listOf(8, "Zoé Petit"), listOf(rows().size, rows()[0]))

        // "Scannés" picked: scanned tickets are not left out.
        choose(listOf("Acceptés", "Scannés"), listOf("Amis"), 3, 0,
            "invitation&order_for[invitation]=asc&status_or[]=accepted&status_or[]=scanned&invitation[]=200")
        // Léa, the scanned guest on Amis, is shown with her scanned label.
        assertEquals(listOf("Léa Martin", "Scanné"), rows())

        // Nothing matches: the empty state shows.
        choose(listOf("Refusés"), listOf("Amis"), 3, 0, "invitation&order_for[invitation]=asc&ticket_status[]=unscan&status_or[]=refused&invitation[]=200")
        // With nothing to show, the empty layout appears and the counter switches to its no-scan
        // text.
        assertEquals(View.VISIBLE, v<View>(R.id.noGuestsLayout).visibility)
        assertEquals("Aucun invité scanné", v<TextView>(R.id.scannedGuestsTextView).text)
    }
}
