/*
 * Backs the app's account type for the system AccountManager; AccountAuthenticatorService hands
 * the system this authenticator's binder. Adding an account returns an intent to IntroActivity
 * carrying the account type, token type and system response. A token request for the full-access
 * type returns the account's stored password, and any other type gets an error. No bundle is
 * returned for editing properties, confirming or updating credentials.
 */
package com.alsalio.invitation.utils

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alsalio.invitation.ui.IntroActivity
import com.alsalio.invitation.ui.LoginActivity

/**
 * The authenticator of the "com.alsalio.invitation" account type, without which the device keeps
 * no account of that type for the app. Adding an account opens the sign-in; the full-access token
 * is the account's stored access token.
 */
class AccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?, requiredFeatures: Array<out String>?, options: Bundle?) =
        Bundle().apply {
            // The extras use LoginActivity's keys. The response extra lets the screen that
            // finishes sign-in report back to the system.
            putParcelable(AccountManager.KEY_INTENT, Intent(context, IntroActivity::class.java).apply {
                putExtra(LoginActivity.ARG_ACCOUNT_TYPE, accountType)
                putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType)
                putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
            })
        }

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account, authTokenType: String?, options: Bundle?) =
        Bundle().apply {
            // Any other type, null included, gets an error message instead of a token.
            if (authTokenType != LoginActivity.AUTH_TOKEN_TYPE_FULL_ACCESS) {
                putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType")
            } else {
                putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                // The token is the account's stored password, read locally without a network call.
                putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).getPassword(account))
            }
        }

    /**
     * Null for every other token type.
     */
    override fun getAuthTokenLabel(authTokenType: String?) =
        if (authTokenType == LoginActivity.AUTH_TOKEN_TYPE_FULL_ACCESS) LoginActivity.AUTH_TOKEN_TYPE_FULL_ACCESS_LABEL else null

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null

    /**
     * Answers false for any requested features.
     */
    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?) =
        Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
}

class AccountAuthenticatorService : Service() {
    /**
     * Each bind builds a new authenticator on the service's context and returns its binder.
     */
    override fun onBind(intent: Intent?) = AccountAuthenticator(this).iBinder
}
