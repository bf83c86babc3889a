/*
 * Follows sign-in from launch onwards. MainActivity routes by what is stored, the intro pages lead
 * to an authorization page, LoginActivity exchanges the returned code, and the chosen account is
 * saved before the events open. Each test inspects the next started intent instead of running the
 * target screen. It then checks the account manager to see whether the credential was kept or
 * wiped. newCredential gets its tokens from the fake server for a fixed user, so calls made with
 * them are accepted.
 */
package com.alsalio.invitation

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.ui.AccountSelectionActivity
import com.alsalio.invitation.ui.EventsListActivity
import com.alsalio.invitation.ui.IntroActivity
import com.alsalio.invitation.ui.LoginActivity
import com.alsalio.invitation.ui.MainActivity
import com.alsalio.invitation.utils.AccountUtils
import com.alsalio.lib.core.models.OrganizationAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

/** Jobs 1-4: launch routing, onboarding, sign in, account choice. */
class SignInTest : AppTest() {

    /**
     * Accounts of the app's type. An empty list means the credential was removed.
     */
    private fun stored() = accountManager.getAccountsByType("com.alsalio.invitation").toList()
    private fun string(id: Int) = app.getString(id)

    /**
     * Without a chosen account, which the launch test expects MainActivity to treat as not signed
     * in.
     */
    private fun newCredential(accounts: ArrayList<OrganizationAccount>? = null): Credential {
        val (access, refresh) = server.issueTokens("ada@example.com")
        return Credential(1, access, refresh, "Ada", "Lovelace", "ada@example.com", null, now, accounts)
    }

    /**
     * Fails if nothing was started or the target differs, and returns the intent for further
     * checks.
     */
    private fun assertStarted(target: Class<out Activity>): Intent {
        val next = nextStarted()!!
        assertEquals(target.name, next.component!!.className)
        return next
    }

    @Test
    fun launchRoutesByStoredCredential() {
        startServer()
        val credential = signIn()
        launch<MainActivity>()
        // A credential with a chosen account goes straight to the events, carrying the account id
        // and name that signIn stored.
        val events = assertStarted(EventsListActivity::class.java)
        assertEquals(credential, events.getParcelableExtra<Credential>("credential"))
        assertEquals(10, events.getIntExtra("account_id", 0))
        assertEquals("Asso Lumière", events.getStringExtra("account_name"))

        // A credential without a chosen account sends the user to the intro and is deleted from
        // storage.
        AccountUtils.addCredential(accountManager, newCredential()) // no account chosen yet
        launch<MainActivity>()
        assertStarted(IntroActivity::class.java)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun introPagesDotsAndConnect() {
        startServer()
        val intro = launch<IntroActivity>().get()
        val pager = intro.findViewById<ViewPager>(R.id.viewPager)
        val dots = intro.findViewById<LinearLayout>(R.id.dots)
        // Indices of the dots whose drawable came from the active resource. Exactly one is
        // expected, and it must follow the pager.
        fun activeDot() = (0 until dots.childCount).filter {
            shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.active_dot
        }
        assertEquals(3, pager.adapter!!.count)
        assertEquals(3, dots.childCount)
        assertEquals(listOf(0), activeDot())
        pager.currentItem = 2
        waitUntil { true }
        assertEquals(listOf(2), activeDot())

        // Start opens the authorization page with ACTION_VIEW.
        intro.findViewById<Button>(R.id.buttonStart).performClick()
        val web = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertTrue(web.data.toString().startsWith("https://api.alsalio.com/oauth/authorize"))

        // Delivers to the intro a result for that browser intent, carrying the given extras.
        fun answer(vararg extras: Pair<String, String>) = shadowOf(intro).receiveResult(web, Activity.RESULT_OK,
            Intent().apply { extras.forEach { putExtra(it.first, it.second) } })
        // A translated error takes priority even when a code is also present: its text is toasted.
        answer("translated_error" to "Accès refusé", "code" to "x")
        assertEquals("Accès refusé", ShadowToast.getTextOfLatestToast())
        answer()
        assertEquals(string(R.string.an_error_occured), ShadowToast.getTextOfLatestToast())
        // Neither the error nor the empty result started anything.
        assertNull(nextStarted())
        // Only a bare code moves on to the login screen, and the intro finishes.
        answer("code" to "c0de")
        assertEquals("c0de", assertStarted(LoginActivity::class.java).getStringExtra("code"))
        assertTrue(intro.isFinishing)
    }

    @Test
    fun signInStoresCredentialWithAccessibleAccounts() {
        startServer()
        // The code is issued by the fake server for a known user, so the exchange succeeds.
        launch<LoginActivity>(Intent(app, LoginActivity::class.java).putExtra("code", server.authorizationCode("ada@example.com")))
        var next: Intent? = null
        // Keeps the intent when it first appears, because the condition itself reads it.
        waitUntil("account selection") { nextStarted()?.also { next = it } != null }
        assertEquals(AccountSelectionActivity::class.java.name, next!!.component!!.className)
        val credential = next!!.getParcelableExtra<Credential>("credential")!!
        assertEquals(listOf(10, 11), credential.accountsList!!.map { it.id }) // 12 is no_access
        assertEquals("Ada" to "ada@example.com", credential.firstname to credential.email)
        val account = stored().single()
        // The access token is stored as the account password and the refresh token as user data.
        assertEquals(credential.accessToken, accountManager.getPassword(account))
        assertEquals(credential.refreshToken, accountManager.getUserData(account, "refresh_token"))
    }

    @Test
    fun signInFailuresResetToStart() {
        // Adds a second user whose only account is 12, the one the sign-in test shows is filtered
        // out, so this user signs in with no usable account.
        startServer(seed().replace("\"users\":[", """"users":[{"id":2,"firstname":"Bob","lastname":"Roi","email":"bob@example.com","account_ids":[12]},"""))
        // Each failure must finish the login screen, toast the given message, restart from
        // MainActivity and leave no stored account.
        fun login(code: String?, result: String) {
            val login = launch<LoginActivity>(Intent(app, LoginActivity::class.java).putExtra("code", code)).get()
            waitUntil("reset for $code") { login.isFinishing }
            assertEquals(result, ShadowToast.getTextOfLatestToast())
            assertStarted(MainActivity::class.java)
            assertTrue(stored().isEmpty())
        }
        // A credential is stored beforehand, so the first failure also shows that an existing
        // credential is cleared.
        AccountUtils.addCredential(accountManager, newCredential())
        // An unknown code, a user with no accessible account and a blank code each end with a
        // different message.
        login("refused", string(R.string.serverError))
        login(server.authorizationCode("bob@example.com"), string(R.string.anErrorHasOccurred))
        login(" ", string(R.string.an_error_occured))
    }

    @Test
    fun backTwiceAbortsSignIn() {
        // A server that never answers keeps the sign-in pending while the user presses back.
        ServerSocket(443, 50, InetAddress.getByName("127.0.0.1")).use {
            val login = launch<LoginActivity>(Intent(app, LoginActivity::class.java).putExtra("code", "pending")).get()
            // The first back press only warns and starts nothing. The second one leaves.
            login.onBackPressed()
            assertEquals(string(R.string.press_one_more_abort), ShadowToast.getTextOfLatestToast())
            assertNull(nextStarted())
            login.onBackPressed()
            assertStarted(MainActivity::class.java)
            assertTrue(login.isFinishing)
        }
        // closing the socket ends the pending call here, not in the next test
        waitUntil("call end") { ShadowToast.getTextOfLatestToast() == string(R.string.connectionError) }
    }

    @Test
    fun accountChoiceIsStoredAndOpensEvents() {
        startServer()
        val credential = newCredential(arrayListOf(OrganizationAccount(10, "Asso Lumière"), OrganizationAccount(11, "Club Nord")))
        AccountUtils.addCredential(accountManager, credential)
        val intent = Intent(app, AccountSelectionActivity::class.java).putExtra("credential", credential)
        // The credential's accounts are expected as radio buttons, with the first one checked.
        val screen = launch<AccountSelectionActivity>(intent).get()
        val radios = screen.findViewById<RadioGroup>(R.id.radio_group_accounts_list)
        waitUntil("radio buttons") { radios.childCount == 2 }
        assertEquals("Ada Lovelace", screen.findViewById<TextView>(R.id.usernameTextView).text.toString())
        assertEquals("ada@example.com", screen.findViewById<TextView>(R.id.emailTextView).text.toString())
        assertEquals(listOf("Asso Lumière", "Club Nord"), texts(radios))
        assertTrue((radios.getChildAt(0) as RadioButton).isChecked)

        radios.getChildAt(1).performClick()
        // Found by its label among the touchable buttons. single() fails if none or several match.
        val continueButton = screen.window.decorView.touchables.filterIsInstance<Button>()
            .single { it.text == string(R.string.continue_label) }
        continueButton.performClick()
        val events = assertStarted(EventsListActivity::class.java)
        assertEquals(11 to "Club Nord", events.getIntExtra("account_id", 0) to events.getStringExtra("account_name"))
        // The choice is written to the account manager, not only passed in the intent.
        val chosen = AccountUtils.getCredential(accountManager)!!
        assertEquals(11 to "Club Nord", chosen.chosenAccountId to chosen.chosenAccountName)

        // Relaunched with the same intent to test leaving: two back presses disconnect, go back to
        // MainActivity and empty storage.
        val again = launch<AccountSelectionActivity>(intent).get()
        again.onBackPressed()
        assertEquals(string(R.string.press_more_to_disconnect), ShadowToast.getTextOfLatestToast())
        again.onBackPressed()
        assertStarted(MainActivity::class.java)
        assertTrue(stored().isEmpty())
    }
}
