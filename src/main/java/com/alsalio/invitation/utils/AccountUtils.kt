/*
 * Reads and writes the single stored sign-in credential through AccountManager. addCredential
 * replaces the last stored account with a new one named after the email.
 * provideAccountToCredential and updateSelectedAccount then store the chosen account id and name,
 * which getCredential needs before it can build a Credential. Every reader uses the last account
 * returned for the type, and setNewToken and updateSelectedAccount read the result back through
 * getCredential after writing.
 */
package com.alsalio.invitation.utils

import android.accounts.Account
import android.accounts.AccountManager
import android.util.Log
import com.alsalio.invitation.models.Credential
import com.alsalio.lib.login.ApiToken
import com.mikepenz.materialdrawer.model.interfaces.IProfile
import java.util.Date

/**
 * Keeps one signed-in credential as an Android account of type "com.alsalio.invitation". The
 * access token is the account password, and every other field is stored as a user-data string.
 */
object AccountUtils {

    private const val KEY_ID_USER = "id"
    private const val KEY_ID_FIRSTNAME = "firstname"
    private const val KEY_ID_LASTNAME = "lastname"
    private const val KEY_ID_EMAIL = "email"
    private const val KEY_ID_AVATAR = "avatar"
    private const val KEY_ID_DATE = "date"
    private const val KEY_ID_REFRESH_TOKEN = "refresh_token"
    private const val KEY_ID_ACCOUNT_ID = "account_id"
    private const val KEY_ID_ACCOUNT_NAME = "account_name"

    /**
     * Only the last account of the type is removed; when none is stored, nothing happens.
     */
    fun removeCredential(accountManager: AccountManager) {
        val accounts = accountManager.getAccountsByType("com.alsalio.invitation")
        if (accounts.isNotEmpty()) {
            accountManager.removeAccountExplicitly(accounts[accounts.lastIndex])
        }
    }

    fun addCredential(accountManager: AccountManager, credential: Credential) {
        // The account is keyed by email, so provideAccountToCredential can rebuild the same
        // Account from the same credential.
        val account = Account(credential.email, "com.alsalio.invitation")
        // Removing first keeps a single account; if more than one is already present, only the
        // last is dropped.
        removeCredential(accountManager)
        // The account must exist before setUserData can attach values to it, so this call comes
        // first.
        accountManager.addAccountExplicitly(
            account,
            credential.accessToken,
            null
        )
        accountManager.setUserData(
            account,
            KEY_ID_USER,
            credential.id.toString()
        )
        accountManager.setUserData(
            account,
            KEY_ID_REFRESH_TOKEN,
            credential.refreshToken
        )
        accountManager.setUserData(
            account,
            KEY_ID_FIRSTNAME,
            credential.firstname
        )
        accountManager.setUserData(
            account,
            KEY_ID_LASTNAME,
            credential.lastname
        )
        accountManager.setUserData(
            account,
            KEY_ID_EMAIL,
            credential.email
        )
        accountManager.setUserData(
            account,
            KEY_ID_AVATAR,
            credential.avatar
        )
        // The date is written as text and parsed back with toLong in getCredential, so the value
        // must print as a whole number.
        accountManager.setUserData(
            account,
            KEY_ID_DATE,
            credential.date.toString()
        )
    }

    /**
     * Writes to the Account rebuilt from credential.email without looking it up, so it only takes
     * effect after addCredential has stored that email; the default name is an empty string.
     */
    fun provideAccountToCredential(accountManager: AccountManager, credential: Credential, userAccountId: Int, userAccountName: String? = "") {
        val account = Account(credential.email, "com.alsalio.invitation")
        accountManager.setUserData(
            account,
            KEY_ID_ACCOUNT_ID,
            userAccountId.toString()
        )
        accountManager.setUserData(
            account,
            KEY_ID_ACCOUNT_NAME,
            userAccountName
        )
    }

    /**
     * Any read or parse failure is logged and turns into null, and so does having no account at
     * all. Failures include a missing account id or a date that is not a number.
     */
    fun getCredential(accountManager: AccountManager): Credential? {
        try {
            val accounts = accountManager.getAccountsByType("com.alsalio.invitation")
            if (accounts.isNotEmpty()) {
                val account = accounts[accounts.lastIndex]
                val id = accountManager.getUserData(account, KEY_ID_USER).toInt()
                val accessToken = accountManager.getPassword(account)
                val refreshToken =
                    accountManager.getUserData(account, KEY_ID_REFRESH_TOKEN)
                val firstname = accountManager.getUserData(account, KEY_ID_FIRSTNAME)
                val lastname = accountManager.getUserData(account, KEY_ID_LASTNAME)
                val email = accountManager.getUserData(account, KEY_ID_EMAIL)
                val avatar = accountManager.getUserData(account, KEY_ID_AVATAR)
                val date = accountManager.getUserData(account, KEY_ID_DATE).toLong()
                // Account id and name are written only by provideAccountToCredential or
                // updateSelectedAccount, so before either runs this parse throws and the method
                // returns null.
                val chosenAccountId = accountManager.getUserData(account, KEY_ID_ACCOUNT_ID).toInt()
                val chosenAccountName = accountManager.getUserData(account, KEY_ID_ACCOUNT_NAME)
                // Both tokens must be non-empty; otherwise the thrown exception is caught below
                // and the result is null.
                if (accessToken.isNotEmpty() && refreshToken.isNotEmpty()) {
                    return Credential(
                        id,
                        accessToken,
                        refreshToken,
                        firstname,
                        lastname,
                        email,
                        avatar,
                        date,
                        null,
                        chosenAccountId,
                        chosenAccountName
                    )
                } else {
                    throw Exception("Cannot retrieve tokens")
                }
            }
        } catch (e: Exception) {
            Log.i("Error occured", e.toString())
        }
        return null
    }

    /**
     * Returns null without writing when no account exists; otherwise the stored date becomes the
     * current time in epoch milliseconds.
     */
    fun setNewToken(accountManager: AccountManager, newToken: ApiToken): Credential? {
        val accounts = accountManager.getAccountsByType("com.alsalio.invitation")
        if (accounts.isEmpty()) {
            return null
        }

        val account = accounts[accounts.lastIndex]
        accountManager.setPassword(
            account,
            newToken.accessToken
        )
        accountManager.setUserData(
            account,
            KEY_ID_REFRESH_TOKEN,
            newToken.refreshToken
        )
        accountManager.setUserData(
            account,
            KEY_ID_DATE,
            Date().time.toString()
        )

        // The read-back can still be null, for example before an account id has been chosen.
        return getCredential(accountManager)
    }

    /**
     * Stores the profile's email as the account name and its identifier as the account id; with no
     * account nothing is written, and the read-back returns null.
     */
    fun updateSelectedAccount(accountManager: AccountManager, newAccount: IProfile<Any>): Credential? {
        val accounts = accountManager.getAccountsByType("com.alsalio.invitation")
        if (accounts.isNotEmpty()) {
            val account = accounts[accounts.lastIndex]
            accountManager.setUserData(
                account,
                KEY_ID_ACCOUNT_NAME,
                newAccount.email.toString()
            )
            accountManager.setUserData(
                account,
                KEY_ID_ACCOUNT_ID,
                newAccount.identifier.toString()
            )
        }

        return getCredential(accountManager)
    }
}
