/*
 * Keeps a set of listeners and, at each connectivity broadcast, tells every one whether the active
 * network is connected. Listeners must be added and removed by the code that registers this
 * receiver.
 */
package com.alsalio.invitation.networking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Tells its listeners whether the device is connected each time connectivity changes.
 */
class NetworkStateReceiver : BroadcastReceiver() {

    /**
     * A set, so adding the same listener twice notifies it once.
     */
    private val listeners = mutableSetOf<NetworkStateReceiverListener>()

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as disconnected.
        val connected = connectivityManager.activeNetworkInfo?.isConnected == true
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        listeners.toList().forEach { if (connected) it.networkAvailable() else it.networkUnavailable() }
    }

    fun addListener(listener: NetworkStateReceiverListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NetworkStateReceiverListener) {
        listeners.remove(listener)
    }

    interface NetworkStateReceiverListener {
        fun networkAvailable()
        fun networkUnavailable()
    }
}
