/*
 * Sends authenticated GET calls on the IO dispatcher and wraps the outcome in ApiResponse. On
 * success the JSON body's "data" member is parsed by Gson. A non-2xx status gives the server-error
 * string id, and an IOException gives the connection-error string id.
 */
package com.alsalio.invitation.networking

import com.alsalio.invitation.R
import com.alsalio.lib.core.AlsalioCore
import com.alsalio.lib.core.models.ApiResponse
import com.alsalio.lib.core.models.OrganizationAccount
import com.alsalio.lib.core.models.User
import com.alsalio.lib.core.networking.HttpClient
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.IOException

/**
 * The user's calls, sent with the bearer token given to AlsalioCore.
 */
object ApiRepository {

    private const val API_URL = "https://api.alsalio.com/1"
    private val gson = Gson()

    suspend fun getUserProfile(): ApiResponse<User> = get("$API_URL/profile", User::class.java)

    suspend fun getUserOrganizationAccounts(): ApiResponse<List<OrganizationAccount>> {
        // Gson needs a concrete class, so the list is read as an array and converted. Null data
        // stays null, and the result and error carry over unchanged.
        val response = get("$API_URL/account", Array<OrganizationAccount>::class.java)
        return ApiResponse(response.result, response.data?.toList(), response.translatedError)
    }

    /**
     * The blocking execute runs on Dispatchers.IO, so callers can use this from a main-thread
     * coroutine.
     */
    private suspend fun <T> get(url: String, type: Class<T>): ApiResponse<T> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${AlsalioCore.bearerToken}")
            .get()
            .build()
        try {
            // use closes the response on every path, including early error returns.
            HttpClient.okHttpClientNoInterceptor.newCall(request).execute().use { response ->
                if (!response.isSuccessful) ApiResponse(ApiResponse.Status.ERROR, translatedError = R.string.serverError)
                else {
                    // A body that is not a JSON object throws something other than IOException,
                    // which leaves this method. A missing "data" member makes Gson return null
                    // data.
                    val data = JsonParser.parseString(response.body!!.string()).asJsonObject.get("data")
                    ApiResponse(ApiResponse.Status.SUCCESS, gson.fromJson(data, type))
                }
            }
        } catch (exception: IOException) {
            ApiResponse(ApiResponse.Status.ERROR, translatedError = R.string.connectionError)
        }
    }
}
