// Stand-in for the maker's sign-in library (com.alsalio.lib.login); a sign-in service is not rebuilt.
// The sign-in page is the stand-in server's authorize URL, opened for result: whoever plays the
// user hands back its one-time "code". Codes and refresh tokens are exchanged at its token endpoint.
package com.alsalio.lib.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class AlsalioLogin(private val context: Context, private val clientID: String, private val appUID: String) {

    enum class ErrorStatus { SERVER, CONNECTION }

    fun startWebViewLogin(requestCode: Int) {
        val uri = Uri.parse("$BASE_URL/oauth/authorize?client_id=$clientID&app=$appUID")
        (context as Activity).startActivityForResult(Intent(Intent.ACTION_VIEW, uri), requestCode)
    }

    /**
     * Runs off the main thread; both callbacks run on it.
     */
    fun getToken(client: OkHttpClient, code: String, onSuccess: (ApiToken) -> Unit, onError: (ErrorStatus) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        client.newCall(tokenRequest("authorization_code", "code", code)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { onError(ErrorStatus.CONNECTION) }
            }

            override fun onResponse(call: Call, response: Response) {
                val token = response.use { parseToken(it) }
                main.post { if (token != null) onSuccess(token) else onError(ErrorStatus.SERVER) }
            }
        })
    }

    companion object {
        private const val BASE_URL = "https://api.alsalio.com"

        /**
         * Blocking; null when the server refuses the refresh token.
         */
        @Throws(IOException::class)
        fun refreshToken(client: OkHttpClient, refreshToken: String): ApiToken? =
            client.newCall(tokenRequest("refresh_token", "refresh_token", refreshToken)).execute().use { parseToken(it) }

        private fun tokenRequest(grantType: String, key: String, value: String) = Request.Builder()
            .url("$BASE_URL/oauth/token")
            .post(FormBody.Builder().add("grant_type", grantType).add(key, value).build())
            .build()

        private fun parseToken(response: Response): ApiToken? =
            if (response.isSuccessful) Gson().fromJson(response.body?.string(), ApiToken::class.java) else null
    }
}
