/*
 * Keeps one VpnService.Builder. Addresses added here and settings made through getBuilder all land
 * on the same object.
 */
package unified.vpn.sdk

import android.net.VpnService

/**
 * The tunnel's settings, gathered on a VpnService.Builder until the tunnel is established.
 */
class VpnTunParams(private val builder: VpnService.Builder) {

    fun getBuilder(): VpnService.Builder = builder

    fun addAddress(ip: String, prefix: Int) {
        builder.addAddress(ip, prefix)
    }
}
