/*
 * Covers session upkeep and account storage through the app's own entry points. A screen opened
 * without a credential logs out. An expired access token is refreshed and the call retried. A
 * refused refresh reaches the caller as 401. AccountUtils stores, renews, switches and removes the
 * credential, and Credential survives a parcel. Every test except the parcel one starts the fake
 * server first and works against it and the shared account manager.
 */
package com.alsalio.invitation

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Parcel
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.networking.HttpClient
import com.alsalio.invitation.ui.EventsListActivity
import com.alsalio.invitation.ui.IntroActivity
import com.alsalio.invitation.utils.AccountUtils
import com.alsalio.lib.core.models.OrganizationAccount
import com.alsalio.lib.login.ApiToken
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IProfile
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 16 (session upkeep) and job 17 (account storage), with the Credential parcel. */
class SessionTest : AppTest() {

    /**
     * Builds the intent the events screen is launched with: the credential, plus the chosen
     * account id and name repeated as separate extras.
     */
    private fun eventsIntent(credential: Credential) = Intent(app, EventsListActivity::class.java)
        .putExtra("credential", credential).putExtra("account_id", credential.chosenAccountId)
        .putExtra("account_name", credential.chosenAccountName)

    @Test
    fun screenWithoutCredentialLogsOut() {
        startServer()
        // finish() in onCreate: a device goes on to onDestroy, not onStart
        val screen = Robolectric.buildActivity(EventsListActivity::class.java).create().get()
        // From that one onCreate the test expects a dialog, an error toast and a start of the
        // intro screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(app.getString(R.string.an_error_occured_reconnect), ShadowToast.getTextOfLatestToast())
        assertEquals(IntroActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun expiredTokenIsRefreshedAndCallRetried() {
        startServer()
        val credential = signIn()
        // Once tokens expire the server refuses the stored access token, so the events only appear
        // if the client refreshes and retries.
        server.expireAccessTokens()
        val screen = launch<EventsListActivity>(eventsIntent(credential)).get()
        waitUntil("events") { "Gala" in texts(screen.window.decorView) }
        // Both tokens must differ from the originals in storage, and the screen must hold the new
        // access token. This shows the refreshed pair is written back and also reaches the running
        // screen.
        val stored = AccountUtils.getCredential(accountManager)!!
        assertNotEquals(credential.accessToken, stored.accessToken)
        assertNotEquals(credential.refreshToken, stored.refreshToken)
        assertEquals(stored.accessToken, screen.credential.accessToken)

        // Removes the active network and sends the connectivity broadcast, after which the screen
        // is expected to show the lost-connection toast.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitUntil("offline toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_longer_internet_access) }
    }

    @Test
    fun refusedRefreshEndsWith401() {
        startServer()
        // The refresh token is replaced by one the server will refuse, both in the copy given to
        // the client and in the account manager.
        val credential = signIn().copy(refreshToken = "spent")
        AccountUtils.setNewToken(accountManager, ApiToken(credential.accessToken, "spent"))
        server.expireAccessTokens()
        val request = Request.Builder().url("https://api.alsalio.com/1/profile")
            .header("Authorization", "Bearer ${credential.accessToken}").build()
        // The client is built directly, outside any screen, and use closes the response.
        val code = HttpClient.build(credential, accountManager).newCall(request).execute().use { it.code }
        assertEquals(401, code)
        // One refresh attempt and no retry: the original GET, then the token POST, and the caller
        // gets the 401.
        assertEquals(listOf("GET /1/profile", "POST /oauth/token"), server.requests)
    }

    @Test
    fun accountStorageRoundTrip() {
        startServer()
        val credential = Credential(1, "a1", "r1", "Ada", "Lovelace", "ada@example.com", "https://img.example/ada.png", 1234L)
        AccountUtils.addCredential(accountManager, credential)
        assertNull(AccountUtils.getCredential(accountManager)) // no account chosen yet
        AccountUtils.provideAccountToCredential(accountManager, credential, 10, "Asso Lumière")
        assertEquals(credential.copy(chosenAccountId = 10, chosenAccountName = "Asso Lumière"), AccountUtils.getCredential(accountManager))

        // setNewToken returns the updated credential. Its date must move past the 1234 it started
        // with, which shows the renewal time is stamped.
        val renewed = AccountUtils.setNewToken(accountManager, ApiToken("a2", "r2"))!!
        assertEquals("a2" to "r2", renewed.accessToken to renewed.refreshToken)
        assertTrue(renewed.date > 1234L)
        assertEquals(renewed, AccountUtils.getCredential(accountManager))

        // The drawer profile's identifier and email text become the chosen account id and name.
        @Suppress("UNCHECKED_CAST")
        val profile = ProfileDrawerItem().withIdentifier(11).withEmail("Club Nord") as IProfile<Any>
        val switched = AccountUtils.updateSelectedAccount(accountManager, profile)!!
        assertEquals(11 to "Club Nord", switched.chosenAccountId to switched.chosenAccountName)

        // Adding a credential with another email still leaves one account of this type, and
        // removeCredential then clears it.
        AccountUtils.addCredential(accountManager, credential.copy(email = "ada2@example.com"))
        assertEquals(1, accountManager.getAccountsByType("com.alsalio.invitation").size)
        AccountUtils.removeCredential(accountManager)
        assertEquals(0, accountManager.getAccountsByType("com.alsalio.invitation").size)
    }

    @Test
    fun credentialParcelKeepsEveryValue() {
        val full = Credential(1, "a", "r", "Ada", "Lovelace", "ada@example.com", null, 42L,
            arrayListOf(OrganizationAccount(10, "Asso", false), OrganizationAccount(12, null, true)), 10, "Asso")
        // A full list, a null list and an empty list must each come back equal, so null and empty
        // stay apart. The second OrganizationAccount also has a null name.
        for (credential in listOf(full, full.copy(accountsList = null), full.copy(accountsList = arrayListOf()))) {
            val parcel = Parcel.obtain()
            // Uses writeToParcel and CREATOR directly, without the class-name header that
            // writeParcelable adds.
            credential.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            assertEquals(credential, Credential.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }
}
