/*
 * Defines what the service needs from a VPN protocol engine. It starts, stops and updates with
 * credentials. It reports status, transport probes and scanned-connection counts. It runs generic
 * operations and performance tests, and it calls back through two listener slots. TransportFactory
 * builds an engine from the pieces the service wires together, so each engine gets its sockets
 * kept out of the tunnel, a network type source and the routers it bypasses through.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle

/**
 * A VPN protocol engine as the service drives it. It opens the tunnel through the VpnTunFactory
 * that its factory was given and reports its failures to the TransportErrorCollector.
 */
abstract class VpnTransport {
    /**
     * Where the transport reports its traffic and the server's messages; ServiceControl sets them.
     */
    @Volatile
    var trafficListener: (bytesTx: Long, bytesRx: Long) -> Unit = { _, _ -> }

    @Volatile
    var messageListener: (message: String) -> Unit = {}

    @Throws(VpnException::class)
    abstract fun startVpn(credentials: VpnCredentialsRequest)

    abstract fun stopVpn()

    @Throws(VpnException::class)
    abstract fun updateConfig(credentials: VpnCredentialsRequest)

    abstract fun getConnectionStatus(): ConnectionStatus

    abstract fun getTransportSpecificProbes(): List<NetworkProbe>

    abstract fun isSupportsPersistTun(): Boolean

    abstract fun getScannedConnectionsCount(fileName: String): Int

    abstract fun getSessionScannedConnectionsCount(): Int

    abstract fun resetScannedConnectionsCount()

    abstract fun performVoidOperation(opType: Int, params: Bundle)

    abstract fun performBundleOperation(opType: Int, params: Bundle): Bundle

    abstract fun startPerformanceTest(ip: String, config: String)

    abstract fun abortPerformanceTest()

    abstract fun crashVpn()
}

/**
 * Made from the class name in the saved service config, so it needs a constructor without
 * arguments.
 */
interface TransportFactory {
    fun create(
        context: Context,
        socketProtector: SocketProtector,
        vpnRouter: VpnRouter,
        probeVpnRouter: VpnRouter,
        networkTypeSource: NetworkTypeSource,
        vpnTunFactory: VpnTunFactory,
        transportErrorCollector: TransportErrorCollector
    ): VpnTransport
}
