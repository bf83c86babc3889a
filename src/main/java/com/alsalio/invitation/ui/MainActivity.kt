/*
 * Routes the app launch. A stored credential with a chosen account sets the Sentry user from its
 * id and email and opens EventsListActivity with the credential and account details. Otherwise any
 * stored credential is cleared and IntroActivity opens. It finishes at once, so it never stays on
 * the back stack.
 */
package com.alsalio.invitation.ui

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alsalio.invitation.R
import com.alsalio.invitation.utils.AccountUtils
import io.sentry.Sentry
import io.sentry.protocol.User

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val accountManager = AccountManager.get(this)
        val credential = AccountUtils.getCredential(accountManager)

        val intent: Intent
        // A chosenAccountId of 0 counts as no account picked, so such a credential is discarded
        // like a missing one.
        if (credential != null && credential.chosenAccountId != 0) {
            val user = User()
            user.id = credential.id.toString()
            user.email = credential.email
            Sentry.setUser(user)
            intent = Intent(this, EventsListActivity::class.java)
            intent.putExtra("credential", credential)
            intent.putExtra("account_id", credential.chosenAccountId)
            intent.putExtra("account_name", credential.chosenAccountName)
        } else {
            intent = Intent(this, IntroActivity::class.java)
            AccountUtils.removeCredential(accountManager)
        }
        startActivity(intent)
        finish()
    }
}
