package com.alsalio.invitation

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.utils.AccountUtils
import org.junit.After
import org.junit.Before
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer
import java.util.Collections

/**
 * Base of the tests: a stand-in server per test, started on the test's own seed, and the helpers
 * that play the user and wait for the app's background work.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: android.app.Application = RuntimeEnvironment.getApplication()
    val accountManager: AccountManager get() = AccountManager.get(app)
    private var running: StandInServer? = null
    val server: StandInServer get() = running!!

    fun startServer(seedJson: String = seed()): StandInServer = StandInServer.start(seedJson).also { running = it }

    /** What no one caught, on any thread: on a device each would end the app. */
    private val crashes = Collections.synchronizedList(ArrayList<Throwable>())

    @Before
    fun watchCrashes() = Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }

    private fun assertNoCrash() = crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) }

    @After
    fun stopServer() {
        running?.shutdown()
    }

    @After
    fun endCrashWatch() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNoCrash()
    }

    val day = 24 * 3600 * 1000L
    val now = System.currentTimeMillis()

    fun event(id: Int, name: String, startAt: Long, endAt: Long?, account: Int = 10) =
        """{"id":$id,"account_id":$account,"name":"$name","start_at":$startAt,"end_at":$endAt,"address":{"name":"Salle $id","city":"Lyon"},"picture":null}"""

    fun guest(id: Int, first: String, last: String, status: String = "accepted", ticket: String = "unscan", invitation: Int = 200, extra: String = "") =
        """{"id":$id,"firstname":"$first","lastname":"$last","email":"${first.lowercase()}@mail.example","display_name":"$first $last","barcode":"B$id","status":"$status","ticket_status":"$ticket","invitation_id":$invitation,"fields":[]$extra}"""

    /** A small seed: Ada with two usable accounts and one without access, an event with two groups. */
    fun seed(
        events: List<String> = listOf(event(100, "Gala", now + day, now + 2 * day)),
        guests: List<String> = listOf(guest(1, "Léa", "Martin"), guest(2, "Hugo", "Bernard", "waiting")),
        formFields: String = ""
    ) = """{"users":[{"id":1,"firstname":"Ada","lastname":"Lovelace","email":"ada@example.com","avatar":null,"account_ids":[10,11,12]}],
        "accounts":[{"id":10,"name":"Asso Lumière","no_access":false},{"id":11,"name":"Club Nord","no_access":false},{"id":12,"name":"Fermé","no_access":true}],
        "events":[${events.joinToString(",")}],
        "invitations":[{"id":200,"event_id":100,"name":"Amis","form_id":300},{"id":201,"event_id":100,"name":"Presse","form_id":301}],
        "forms":[{"id":300,"title":"Amis","fields":[$formFields]},{"id":301,"title":"Presse","fields":[]}],
        "guests":[${guests.joinToString(",")}]}"""

    /** Runs the main looper until [condition] holds, while the app's threads answer. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertNoCrash()
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Stores a signed-in credential with tokens the server issued, account [accountId] chosen. */
    fun signIn(userId: Int = 1, email: String = "ada@example.com", accountId: Int = 10, accountName: String = "Asso Lumière"): Credential {
        val (access, refresh) = server.issueTokens(email)
        val credential = Credential(userId, access, refresh, "Ada", "Lovelace", email, null, System.currentTimeMillis())
        AccountUtils.addCredential(accountManager, credential)
        AccountUtils.provideAccountToCredential(accountManager, credential, accountId, accountName)
        return AccountUtils.getCredential(accountManager)!!
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(T::class.java, intent).setup()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Pulls [layout] down: calls the listener the screen gave it, as the gesture does. */
    fun pullToRefresh(layout: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Every visible text under [view], in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
