// Stand-in for the maker's core client library (com.alsalio.lib.core): its plain HTTP client.
package com.alsalio.lib.core.networking

import okhttp3.OkHttpClient

object HttpClient {
    val okHttpClientNoInterceptor: OkHttpClient by lazy { OkHttpClient() }
}
