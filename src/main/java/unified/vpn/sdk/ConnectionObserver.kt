/*
 * Reports what kind of network the device uses by default and calls a listener whenever a network
 * becomes the default. One ConnectionObserver serves as both NetworkTypeSource and NetworkSource.
 * It asks ConnectivityManager afresh on every read rather than caching.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

data class ConnectionInfo(val networkType: String)

fun interface ConnectionSubscription {
    fun cancel()
}

interface NetworkTypeSource {
    val networkType: String
}

interface NetworkSource {
    val network: Network?
}

/**
 * Watches the default network through ConnectivityManager's callbacks.
 */
class ConnectionObserver(context: Context) : NetworkTypeSource, NetworkSource {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!

    override val network: Network?
        get() = connectivityManager.activeNetwork

    override val networkType: String
        get() {
            // An active network without capabilities reads as "none". Wi-Fi is checked before
            // cellular, so a network with both transports reads as "wifi".
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "none"
            return when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                else -> "other"
            }
        }

    /**
     * The listener hears of each network that becomes the default one, until the subscription is
     * cancelled.
     */
    fun start(tag: String, listener: (ConnectionInfo) -> Unit): ConnectionSubscription {
        val logger = Logger.create(tag)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                logger.debug("Network available: %s", network)
                // The type comes from the current active network through networkType, not from the
                // network argument.
                listener(ConnectionInfo(networkType))
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Cancelling unregisters the callback, so later default-network changes no longer reach
        // the listener.
        return ConnectionSubscription { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
