/*
 * Completes sign-in from an authorization code in the launching intent: the code is exchanged for
 * a token, then the user's profile and organizations are loaded, a credential is stored in the
 * system account store and handed to the account selection screen. The token exchange runs in
 * lifecycleScope, and profile loading runs on an IO thread that switches to Main for status text
 * and error toasts. Every failure path shows a toast and calls resetApp. A lock kept in the
 * companion object is taken in onPause and released in onResume, so the final save waits while the
 * screen is paused.
 */
package com.alsalio.invitation.ui

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.networking.ApiRepository
import com.alsalio.invitation.utils.AccountUtils
import com.alsalio.lib.core.AlsalioCore
import com.alsalio.lib.core.models.ApiResponse
import com.alsalio.lib.core.models.User
import com.alsalio.lib.core.networking.HttpClient
import com.alsalio.lib.login.ApiToken
import com.alsalio.lib.login.AlsalioLogin
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.concurrent.locks.ReentrantLock

class LoginActivity : AppCompatActivity() {

    /**
     * Set by a first back press and cleared 2000 ms later; a second press while it is true
     * abandons sign-in.
     */
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The loading layout's message_status text is replaced as each step finishes.
        setContentView(R.layout.alsalio_loading_view)

        // A missing or blank "code" extra skips all of this and reaches the run block at the end,
        // which reports an error and resets.
        intent.getStringExtra("code")?.takeIf { code -> code.isNotBlank() }?.let { code ->
            val alsalioLogin = AlsalioLogin(
                context = this,
                clientID = "YOUR_CLIENT_ID",
                appUID = "com.alsalio.invitation"
            )

            lifecycleScope.launch {
                // getToken takes two callbacks: one receives the token on success and the other
                // receives an ErrorStatus on failure; the exchange uses the client without
                // interceptors.
                alsalioLogin.getToken(HttpClient.okHttpClientNoInterceptor, code, { apiToken ->
                    findViewById<TextView>(R.id.message_status).setText(R.string.getting_account_data)
                    // The network calls and the account write run off the main thread, and UI
                    // changes inside go back to Main through withContext.
                    lifecycleScope.launch(Dispatchers.IO) {
                        // authenticateUser returns a User on success or an ApiResponse carrying
                        // the error, so the when branches on the runtime type.
                        when (val alsalioUser = authenticateUser(apiToken)) {
                            is User -> {
                                // This call blocks the IO thread while the main thread holds the
                                // lock from onPause, so the credential is saved and the next
                                // screen opened only after the activity resumes.
                                mutex.lock()

                                val credential = Credential(
                                    id = alsalioUser.id,
                                    accessToken = apiToken.accessToken,
                                    refreshToken = apiToken.refreshToken,
                                    firstname = alsalioUser.firstname,
                                    lastname = alsalioUser.lastname,
                                    email = alsalioUser.email,
                                    avatar = alsalioUser.avatar,
                                    Date().time,
                                    alsalioUser.organizations
                                )

                                // Later error reports are tagged with this user's id and email.
                                val userSentry = io.sentry.protocol.User().apply {
                                    id = alsalioUser.id.toString()
                                    email = alsalioUser.email
                                }
                                Sentry.setUser(userSentry)

                                val am = AccountManager.get(this@LoginActivity)
                                AccountUtils.addCredential(am, credential)

                                openAccountsSelection(credential)
                                finish()
                            }
                            is ApiResponse<*> -> {
                                withContext(Dispatchers.Main) {
                                    // translatedError is a string resource id shown as the toast
                                    // text.
                                    showError(alsalioUser.translatedError)
                                    resetApp()
                                }
                            }
                            else -> {
                                withContext(Dispatchers.Main) {
                                    showError(R.string.anErrorHasOccurred)
                                    resetApp()
                                }
                            }
                        }
                    }
                }, { errorStatus ->
                    val error = when (errorStatus) {
                        // Server and connection failures get their own messages, and every other
                        // status falls back to the generic one.
                        AlsalioLogin.ErrorStatus.SERVER -> R.string.serverError
                        AlsalioLogin.ErrorStatus.CONNECTION -> R.string.connectionError
                        else -> R.string.anErrorHasOccurred
                    }
                    // Token failures show a toast and reset, like the other failures.
                    showError(error)
                    resetApp()
                })
            }
        } ?: run {
            showError(R.string.an_error_occured)
            resetApp()
        }
    }

    /**
     * The bearer token is set first so that both repository calls carry it, then the profile and
     * organizations are fetched in order and the first error response is returned as is. On
     * success the token and the accessible organizations are attached to the profile. If the
     * profile is null or no organization remains, for example when two organizations are both
     * flagged noAccess, a generic error ApiResponse is returned instead.
     */
    private suspend fun authenticateUser(apiToken: ApiToken): Any? {
        AlsalioCore.setBearerToken(apiToken.accessToken)
        val userResponse = ApiRepository.getUserProfile()
        if (userResponse.result == ApiResponse.Status.ERROR) return userResponse

        withContext(Dispatchers.Main) {
            findViewById<TextView>(R.id.message_status).setText(R.string.loading_user_groups)
        }
        val userOrganizationsResponse = ApiRepository.getUserOrganizationAccounts()
        if (userOrganizationsResponse.result == ApiResponse.Status.ERROR) return userOrganizationsResponse

        withContext(Dispatchers.Main) {
            findViewById<TextView>(R.id.message_status).setText(R.string.ending)
        }

        val alsalioUser = userResponse.data?.apply {
            this.apiToken = apiToken
            // When data is null the filter yields null, and the safe cast falls back to an empty
            // list, so organizations is never null.
            organizations = userOrganizationsResponse.data?.filter { !it.noAccess } as? ArrayList
                ?: arrayListOf()
        }

        return if (alsalioUser == null || alsalioUser.organizations.isEmpty()) ApiResponse(
            result = ApiResponse.Status.ERROR,
            translatedError = R.string.anErrorHasOccurred
        )
        else alsalioUser
    }

    private fun showError(title: Int) {
        Toast.makeText(this, title, Toast.LENGTH_LONG).show()
    }

    /**
     * The credential travels as an extra; CLEAR_TOP removes activities above an existing
     * AccountSelectionActivity, and NO_HISTORY keeps it off the back stack once left.
     */
    private fun openAccountsSelection(credential: Credential) {
        startActivity(Intent(this, AccountSelectionActivity::class.java).apply {
            putExtra("credential", credential)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_HISTORY
        })
        finish()
    }

    /**
     * Removes the stored credential, opens MainActivity without keeping it in history, and closes
     * this screen.
     */
    private fun resetApp() {
        val am = AccountManager.get(this)
        AccountUtils.removeCredential(am)
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        })
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            resetApp()
            return
        }

        doubleBackToExitPressedOnce = true
        Toast.makeText(this, getString(R.string.press_one_more_abort), Toast.LENGTH_SHORT).show()
        // Handler() binds to the current thread's looper, which is the main one here.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    /**
     * Releases the lock taken in onPause so that a sign-in blocked on it can go on.
     */
    override fun onResume() {
        super.onResume()
        try {
            mutex.unlock()
        } catch (e: IllegalMonitorStateException) {
            // The lock is not held by this thread, so it is replaced by a fresh one
            mutex = ReentrantLock(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // tryLock never blocks the main thread; if another thread holds the lock it returns false
        // and nothing is held.
        mutex.tryLock()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed while paused: the lock taken in onPause is let go, so a sign-in waiting on it ends.
        if (mutex.isHeldByCurrentThread) mutex.unlock()
    }

    companion object {
        const val ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE"
        const val ARG_AUTH_TYPE = "AUTH_TYPE"
        const val AUTH_TOKEN_TYPE_FULL_ACCESS = "Full access"
        const val AUTH_TOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an Alsalio account"

        /**
         * The lock is fair, so waiting threads acquire it roughly in arrival order, and because it
         * sits in the companion object every LoginActivity instance shares it.
         */
        private var mutex = ReentrantLock(true)
    }
}
