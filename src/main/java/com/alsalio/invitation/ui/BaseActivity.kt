/*
 * Shared base for activities that make authenticated requests. onCreate loads the stored
 * credential, and only when it passes isValidForRequests does it build the OkHttp client, a Gson
 * instance and two color triples for dialog buttons, then registers a receiver that calls
 * networkAvailable or networkUnavailable on connectivity changes. A missing or invalid credential,
 * or any exception on that path, shows an error dialog and forces a logout to IntroActivity. The
 * lateinit fields are set only on the success path.
 */
package com.alsalio.invitation.ui

import android.accounts.AccountManager
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.alsalio.invitation.R
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.networking.HttpClient
import com.alsalio.invitation.networking.NetworkStateReceiver
import com.alsalio.invitation.utils.AccountUtils
import com.alsalio.invitation.utils.Utils
import okhttp3.OkHttpClient

open class BaseActivity : AppCompatActivity(), NetworkStateReceiver.NetworkStateReceiverListener {

    internal lateinit var credential: Credential
    lateinit var accountManager: AccountManager
    internal lateinit var okHttpClient: OkHttpClient
    internal lateinit var gson: Gson
    private var networkStateReceiver: NetworkStateReceiver? = null
    /**
     * Holds the button text color state list, the resolved background color and the text color
     * resource id, in that order.
     */
    internal lateinit var positiveButtonSet: Triple<ColorStateList?, Int, Int>
    internal lateinit var negativeButtonSet: Triple<ColorStateList?, Int, Int>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            accountManager = AccountManager.get(this)
            AccountUtils.getCredential(accountManager)?.also { cred ->
                if (cred.isValidForRequests()) {
                    credential = cred
                    okHttpClient = HttpClient.build(credential, accountManager)
                    gson = Gson()

                    positiveButtonSet = Triple(
                        ContextCompat.getColorStateList(this, R.color.white),
                        ContextCompat.getColor(this, R.color.primaryColor),
                        R.color.white)

                    negativeButtonSet = Triple(
                        ContextCompat.getColorStateList(this, R.color.darkTextColor),
                        ContextCompat.getColor(this, R.color.fadedWhite),
                        R.color.darkTextColor)

                    networkStateReceiver = NetworkStateReceiver().apply {
                        addListener(this@BaseActivity)
                    }

                    // Listens for the system connectivity-change broadcast; onDestroy unregisters
                    // it.
                    registerReceiver(networkStateReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
                }
                else throw Exception("Unable to generate a credential")
            } ?: run {
                throw Exception("Unable to generate a credential")
            }
        } catch (exception: Exception) {
            val title = getString(R.string.an_error_occured)
            // The exception message is inserted into the fatal error text.
            val message = String.format(getString(R.string.fatal_error, exception.message))
            Utils.showErrorDialog(this, title, message)
            logOut(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is null when onCreate failed before registering it, so unregistering is
        // skipped then.
        networkStateReceiver?.let {
            it.removeListener(this)
            unregisterReceiver(networkStateReceiver)
        }
    }

    override fun networkAvailable() = Unit

    override fun networkUnavailable() {
        Toast.makeText(this, getString(R.string.no_longer_internet_access), Toast.LENGTH_LONG).show()
    }

    private fun resetApp() {
        AccountUtils.removeCredential(accountManager)
        startActivity(Intent(this, IntroActivity::class.java))
        finish()
    }

    /**
     * An unforced logout asks for confirmation first, and "no" only closes the dialog. A forced
     * one shows a toast and resets at once.
     */
    internal fun logOut(isForced: Boolean) {
        if (!isForced) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.logout_confirmation_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes)) { _, _ -> resetApp() }
                .setNegativeButton(getString(R.string.no), null)
                .show()
        } else {
            Toast.makeText(this, getString(R.string.an_error_occured_reconnect), Toast.LENGTH_LONG).show()
            resetApp()
        }
    }

}
