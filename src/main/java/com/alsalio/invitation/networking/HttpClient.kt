package com.alsalio.invitation.networking

import android.accounts.AccountManager
import com.alsalio.invitation.models.Credential
import com.alsalio.invitation.utils.AccountUtils
import com.alsalio.lib.login.AlsalioLogin
import okhttp3.OkHttpClient
import com.alsalio.lib.core.networking.HttpClient as CoreHttpClient

/**
 * Builds the client that the screens use and keeps the last one built. A 401 is answered once by
 * refreshing the access token with the stored refresh token; the new tokens are stored and written
 * into the credential, and the request is retried with them.
 */
object HttpClient {

    private var client: OkHttpClient? = null

    fun build(credential: Credential, accountManager: AccountManager): OkHttpClient =
        OkHttpClient.Builder()
            .authenticator { _, response ->
                // A response that is itself a retry means the refreshed token was refused too.
                if (response.priorResponse != null) return@authenticator null
                val accessToken = refresh(credential, accountManager, response.request.header("Authorization"))
                    ?: return@authenticator null
                response.request.newBuilder().header("Authorization", "Bearer $accessToken").build()
            }
            .build()
            .also { client = it }

    fun closeConnections() {
        client?.connectionPool?.evictAll()
    }

    /**
     * Synchronized so that parallel 401s spend the refresh token once: a request sent with an
     * older token than the stored one is retried with the stored one.
     */
    @Synchronized
    private fun refresh(credential: Credential, accountManager: AccountManager, sentAuthorization: String?): String? {
        val stored = AccountUtils.getCredential(accountManager) ?: return null
        if (sentAuthorization != "Bearer ${stored.accessToken}") return stored.accessToken.also { credential.accessToken = it }
        val newToken = AlsalioLogin.refreshToken(CoreHttpClient.okHttpClientNoInterceptor, stored.refreshToken) ?: return null
        val refreshed = AccountUtils.setNewToken(accountManager, newToken) ?: return null
        credential.accessToken = refreshed.accessToken
        credential.refreshToken = refreshed.refreshToken
        return refreshed.accessToken
    }
}
