// Stand-in for the maker's core client library (com.alsalio.lib.core), which no registry serves:
// keeps the bearer token that the app's ApiRepository sends.
package com.alsalio.lib.core

object AlsalioCore {

    @Volatile
    var bearerToken: String? = null
        private set

    fun setBearerToken(token: String) {
        bearerToken = token
    }
}
