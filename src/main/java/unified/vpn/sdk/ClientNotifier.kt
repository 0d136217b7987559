/*
 * Tracks remote client callbacks in four RemoteCallbackList registries and sends VPN events out to
 * them. State and traffic listeners get the current StateHolder snapshot as soon as they register.
 * Message and data-callback listeners get nothing until the next event. Each broadcast runs
 * beginBroadcast, then getBroadcastItem per index, then finishBroadcast. A RemoteException from
 * one client is logged and the loop moves on to the rest. Three of the broadcasts are
 * @Synchronized because a RemoteCallbackList allows only one active broadcast at a time.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import android.os.RemoteCallbackList
import android.os.RemoteException

class ClientNotifier(
    private val logger: Logger,
    private val stateHolder: StateHolder
) {

    /**
     * RemoteCallbackList drops entries whose remote process has died, so dead clients fall out
     * without unregister calls.
     */
    private val trafficListeners = RemoteCallbackList<IRemoteTrafficListener>()
    private val stateListeners = RemoteCallbackList<IRemoteVpnStateListener>()
    private val messageListeners = RemoteCallbackList<IRemoteServerMessageListener>()
    private val callbackListeners = RemoteCallbackList<IRemoteVpnDataCallback>()

    fun listenVpnState(stateListener: IRemoteVpnStateListener) {
        stateListeners.register(stateListener)
        try {
            // Replays the current state with no exception, so a late listener is not left waiting
            // for the next change.
            stateListener.vpnStateChanged(stateHolder.state, null)
        } catch (e: RemoteException) {
            logger.error(e)
        }
    }

    fun listenTraffic(trafficListener: IRemoteTrafficListener) {
        trafficListeners.register(trafficListener)
        try {
            // Sends the last recorded totals from StateHolder as the listener's first update.
            val traffic = stateHolder.trafficStats
            trafficListener.onTrafficUpdate(traffic.bytesTx, traffic.bytesRx)
        } catch (e: RemoteException) {
            logger.error(e)
        }
    }

    fun listenMessages(messageListener: IRemoteServerMessageListener) {
        messageListeners.register(messageListener)
    }

    fun listenVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        callbackListeners.register(vpnCallback)
    }

    fun removeVpnStateListener(stateListener: IRemoteVpnStateListener) {
        stateListeners.unregister(stateListener)
    }

    fun removeTrafficListener(trafficListener: IRemoteTrafficListener) {
        trafficListeners.unregister(trafficListener)
    }

    fun removeMessageListener(messageListener: IRemoteServerMessageListener) {
        messageListeners.unregister(messageListener)
    }

    fun removeVpnCallback(vpnCallback: IRemoteVpnDataCallback) {
        callbackListeners.unregister(vpnCallback)
    }

    @Synchronized
    fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        // Stores the totals before broadcasting, so listeners that register afterwards get these
        // values as their first update.
        stateHolder.updateTraffic(bytesTx, bytesRx)
        val count = trafficListeners.beginBroadcast()
        for (i in 0 until count) {
            val callback = trafficListeners.getBroadcastItem(i)
            try {
                callback.onTrafficUpdate(bytesTx, bytesRx)
            } catch (e: RemoteException) {
                logger.error(e)
            }
        }
        // Must pair with beginBroadcast, or the next broadcast on this list cannot start.
        trafficListeners.finishBroadcast()
    }

    @Synchronized
    fun onServerMessage(message: String) {
        val count = messageListeners.beginBroadcast()
        for (i in 0 until count) {
            val callback = messageListeners.getBroadcastItem(i)
            try {
                callback.onServerMessage(message)
            } catch (e: RemoteException) {
                logger.error(e)
            }
        }
        messageListeners.finishBroadcast()
    }

    @Synchronized
    fun notifyStateChanged(state: VpnState, handledException: VpnException?) {
        val count = stateListeners.beginBroadcast()
        for (i in 0 until count) {
            val callback = stateListeners.getBroadcastItem(i)
            try {
                callback.vpnStateChanged(
                    state,
                    handledException?.let { ExceptionContainer(it) }
                )
            } catch (e: RemoteException) {
                logger.error(e)
            }
        }
        stateListeners.finishBroadcast()
    }

    /**
     * Nothing is stored here, so a callback registered later never receives earlier calls.
     */
    fun onVpnCall(argument: Parcelable) {
        // One bundle, holding the argument under "arg", is built once and given to every
        // registered callback.
        val bundle = Bundle()
        bundle.putParcelable("arg", argument)
        val count = callbackListeners.beginBroadcast()
        for (i in 0 until count) {
            val callback = callbackListeners.getBroadcastItem(i)
            try {
                callback.onVpnCall(bundle)
            } catch (e: RemoteException) {
                logger.error(e)
            }
        }
        callbackListeners.finishBroadcast()
    }

}
