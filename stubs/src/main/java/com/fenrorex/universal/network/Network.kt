// Stand-in for the maker's com.fenrorex.universal.network.Network: tells registered callbacks when connectivity
// comes or goes. Callers pass no context: the application comes from ActivityThread.currentApplication(), and a
// default-network callback is registered with its ConnectivityManager on the first register().
package com.fenrorex.universal.network

import android.app.ActivityThread
import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.ConcurrentHashMap

object Network {
    interface ICallback {
        fun onNetworkTransform(connected: Boolean, type: Int)
    }

    private val callbacks = ConcurrentHashMap<String, ICallback>()
    private var watching = false

    @Volatile
    private var connected = false

    fun register(tag: String, callback: ICallback) {
        callbacks[tag] = callback
        watch()
    }

    fun unregister(tag: String) {
        callbacks.remove(tag)
    }

    @Synchronized
    private fun watch() {
        if (watching) return
        try {
            val app: Context = ActivityThread.currentApplication() ?: return
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connected = cm.activeNetwork != null
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                @Suppress("DEPRECATION")
                override fun onAvailable(network: android.net.Network) = changed(true, cm.getNetworkInfo(network)?.type ?: -1)

                override fun onLost(network: android.net.Network) = changed(false, -1)
            })
            watching = true
        } catch (e: Throwable) {
            // no Android application here: callbacks stay registered but nothing reports
        }
    }

    /** type: the ConnectivityManager.TYPE_* of the new network, -1 when lost */
    private fun changed(now: Boolean, type: Int) {
        if (connected == now) return
        connected = now
        callbacks.values.forEach { it.onNetworkTransform(now, type) }
    }
}
