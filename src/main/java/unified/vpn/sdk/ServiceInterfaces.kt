/*
 * Declares the narrow contracts between the service, its transports and the system: socket bypass,
 * creating or reusing the tunnel, re-establishing the VPN, foreground control and system VPN
 * queries. ControllableVpnRouter puts a fixed flag in front of another router. SocketProtector
 * pairs a router with a network source for a transport. CompletableCallback carries a one-shot
 * success or VpnException.
 */
package unified.vpn.sdk

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.ParcelFileDescriptor

/**
 * The parts of AFVpnService that the delegate and the transport use.
 */
interface VpnRouter {
    fun bypassSocket(socket: Int): Boolean
}

interface VpnTunFactory {
    fun createVpnTunParams(credentials: CredentialsResponse): VpnTunParams

    @Throws(VpnException::class)
    fun establish(vpnTunParams: VpnTunParams): ParcelFileDescriptor?

    @Throws(WrongStateException::class)
    fun getExistingFd(): Int
}

interface ReconnectVpnService {
    @Throws(VpnException::class)
    fun establishVpnService(): Boolean
}

interface UnifiedForeground {
    fun startForeground(notificationData: Notification)

    fun stopForeground(removeNotification: Boolean)
}

interface SystemVpn {
    fun prepareIntent(context: Context): Intent?

    fun isAlwaysOnCompat(): Boolean

    fun isLockdownEnabledCompat(): Boolean
}

/**
 * Passes bypass requests on to the router only while enabled.
 */
class ControllableVpnRouter(private val enabled: Boolean, private val router: VpnRouter) : VpnRouter {
    /**
     * With enabled false, the wrapped router is never asked, because && short-circuits, and every
     * bypass reports false.
     */
    override fun bypassSocket(socket: Int) = enabled && router.bypassSocket(socket)
}

/**
 * What a transport keeps its own sockets out of the tunnel with.
 */
class SocketProtector(val vpnRouter: VpnRouter, val networkSource: NetworkSource)

interface CompletableCallback {
    fun complete()

    fun error(e: VpnException)

    companion object {
        // A shared callback that ignores both outcomes, for callers that need no answer.
        @JvmField
        val EMPTY = object : CompletableCallback {
            override fun complete() {}

            override fun error(e: VpnException) {}
        }
    }
}
