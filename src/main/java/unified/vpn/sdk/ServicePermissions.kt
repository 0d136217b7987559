/*
 * Holds back a VPN start until consent is given, and stores whether a reconnection is pending.
 * ServicePermissions throws whenever VpnService.prepare returns an intent, which means the user
 * must still be asked. ReconnectionPrefsImpl keeps the flag in its own preferences file, so the
 * flag outlives the process.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.VpnService

/**
 * Refuses a start while the system still has to ask the user for VPN consent.
 */
class ServicePermissions(private val service: VpnService) {

    @Throws(VpnPermissionDeniedException::class)
    fun check() {
        if (VpnService.prepare(service) != null) {
            throw VpnPermissionDeniedException()
        }
    }
}

/**
 * Whether a reconnection was pending; kept across the service's death.
 */
interface ReconnectionPrefs {
    var reconnectionPending: Boolean
}

class ReconnectionPrefsImpl(context: Context) : ReconnectionPrefs {
    private val prefs = context.getSharedPreferences("unified.vpn.sdk.reconnection", Context.MODE_PRIVATE)

    override var reconnectionPending: Boolean
        get() = prefs.getBoolean(KEY_PENDING, false)
        set(value) {
            // commit writes before the setter returns, so a read right after sees the new value. A
            // flag that was never set reads false.
            prefs.edit().putBoolean(KEY_PENDING, value).commit()
        }

    companion object {
        private const val KEY_PENDING = "reconnection_pending"
    }
}
