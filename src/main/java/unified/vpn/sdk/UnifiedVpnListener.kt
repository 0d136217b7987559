/*
 * Forwards each register and remove call for state, traffic, server-message and data-callback
 * listeners straight to the ClientNotifier given at construction. It adds no filtering, ordering
 * or state of its own.
 */
package unified.vpn.sdk

class UnifiedVpnListener(private val clientNotifier: ClientNotifier) {

    fun listenVpnState(stateListener: IRemoteVpnStateListener) {
        clientNotifier.listenVpnState(stateListener)
    }

    fun listenTraffic(trafficListener: IRemoteTrafficListener) {
        clientNotifier.listenTraffic(trafficListener)
    }

    fun listenMessages(messageListener: IRemoteServerMessageListener) {
        clientNotifier.listenMessages(messageListener)
    }

    fun listenVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        clientNotifier.listenVpnCallback(vpnCallback)
    }

    /**
     * Each remove method passes the same listener object that its matching listen method took.
     */
    fun removeVpnStateListener(stateListener: IRemoteVpnStateListener) {
        clientNotifier.removeVpnStateListener(stateListener)
    }

    fun removeTrafficListener(trafficListener: IRemoteTrafficListener) {
        clientNotifier.removeTrafficListener(trafficListener)
    }

    fun removeMessageListener(messageListener: IRemoteServerMessageListener) {
        clientNotifier.removeMessageListener(messageListener)
    }

    fun removeVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        clientNotifier.removeVpnCallback(vpnCallback)
    }
}
