// Stand-in for a VPN protocol engine, which is not rebuilt here. It opens the tunnel through the
// service, exchanges UDP datagrams with the server that the session names, counts the bytes that
// pass as traffic, hands on the server's text as server messages, and reports a server that stops
// answering as a VpnTransportException. Its other members answer from its own state.
package host

import android.content.Context
import android.os.Bundle
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import unified.vpn.sdk.ConnectionStatus
import unified.vpn.sdk.NetworkProbe
import unified.vpn.sdk.NetworkTypeSource
import unified.vpn.sdk.SocketProtector
import unified.vpn.sdk.TransportErrorCollector
import unified.vpn.sdk.TransportFactory
import unified.vpn.sdk.VpnCredentialsRequest
import unified.vpn.sdk.VpnRouter
import unified.vpn.sdk.VpnTransport
import unified.vpn.sdk.VpnTransportException
import unified.vpn.sdk.VpnTunFactory

/**
 * startVpn adds a fixed tunnel address, establishes the tunnel, zeroes the counters and calls
 * connect, which splits the server at its last colon into host and port and must get one answer
 * within 500 ms before returning. A daemon thread then repeats the exchange every 100 ms on that
 * socket, and each answer adds one scan for the current server name and one for the session.
 * stopVpn clears the shared socket field before closing it, so a timeout is reported only while
 * the thread's socket is still current, and a closed socket ends the thread silently.
 */
class UdpTransport(
    private val tunFactory: VpnTunFactory,
    private val errors: TransportErrorCollector
) : VpnTransport() {

    /**
     * The factory that the saved service config names.
     */
    class Factory : TransportFactory {
        override fun create(
            context: Context,
            socketProtector: SocketProtector,
            vpnRouter: VpnRouter,
            probeVpnRouter: VpnRouter,
            networkTypeSource: NetworkTypeSource,
            vpnTunFactory: VpnTunFactory,
            transportErrorCollector: TransportErrorCollector
        ): VpnTransport = UdpTransport(vpnTunFactory, transportErrorCollector)
    }

    @Volatile
    private var socket: DatagramSocket? = null

    @Volatile
    private var server = ""
    private val bytesTx = AtomicLong()
    private val bytesRx = AtomicLong()
    private val scannedByServer = ConcurrentHashMap<String, Int>()
    private val sessionScanned = AtomicInteger()
    private val operations = ConcurrentHashMap<Int, Bundle>()

    @Volatile
    private var performanceTest: String? = null

    override fun startVpn(credentials: VpnCredentialsRequest) {
        val params = tunFactory.createVpnTunParams(credentials.credentials)
        params.addAddress(TUN_ADDRESS, 32)
        tunFactory.establish(params) ?: throw VpnTransportException(CODE_NO_TUNNEL, "No tunnel")
        bytesTx.set(0)
        bytesRx.set(0)
        sessionScanned.set(0)
        connect(credentials.credentials.server)
    }

    private fun connect(server: String) {
        val socket = DatagramSocket()
        socket.soTimeout = ANSWER_TIMEOUT_MS
        socket.connect(InetSocketAddress(server.substringBeforeLast(':'), server.substringAfterLast(':').toInt()))
        this.server = server
        this.socket = socket
        try {
            exchange(socket)
        } catch (e: IOException) {
            stopVpn()
            throw VpnTransportException(CODE_NO_ANSWER, "Server $server does not answer")
        }
        thread(isDaemon = true, name = "UdpTransport") {
            try {
                while (true) {
                    Thread.sleep(PING_INTERVAL_MS)
                    exchange(socket)
                }
            } catch (e: SocketTimeoutException) {
                if (this.socket === socket) {
                    errors.process(VpnTransportException(CODE_NO_ANSWER, "Server $server stopped answering"), null)
                }
            } catch (e: Exception) {
                // stopped
            }
        }
    }

    /**
     * Sends a ping and reads one datagram back: the server's PONG, or text that it sends.
     */
    private fun exchange(socket: DatagramSocket) {
        val ping = "ping".toByteArray()
        socket.send(DatagramPacket(ping, ping.size))
        bytesTx.addAndGet(ping.size.toLong())
        val packet = DatagramPacket(ByteArray(UdpServer.MAX_DATAGRAM), UdpServer.MAX_DATAGRAM)
        socket.receive(packet)
        bytesRx.addAndGet(packet.length.toLong())
        scannedByServer.merge(server, 1, Int::plus)
        sessionScanned.incrementAndGet()
        val text = String(packet.data, 0, packet.length)
        if (text != UdpServer.PONG) {
            messageListener(text)
        }
        trafficListener(bytesTx.get(), bytesRx.get())
    }

    override fun stopVpn() {
        val socket = this.socket
        this.socket = null
        socket?.close()
    }

    override fun updateConfig(credentials: VpnCredentialsRequest) {
        stopVpn()
        connect(credentials.credentials.server)
    }

    override fun getConnectionStatus() = ConnectionStatus("udp", server)

    override fun getTransportSpecificProbes() =
        listOf(NetworkProbe { "udp $server: " + if (socket != null) "connected" else "down" })

    // The tunnel that the service holds during a reconnection is used again.
    override fun isSupportsPersistTun() = true

    override fun getScannedConnectionsCount(fileName: String) = scannedByServer[fileName] ?: 0

    override fun getSessionScannedConnectionsCount() = sessionScanned.get()

    override fun resetScannedConnectionsCount() {
        scannedByServer.clear()
        sessionScanned.set(0)
    }

    override fun performVoidOperation(opType: Int, params: Bundle) {
        operations[opType] = params
    }

    override fun performBundleOperation(opType: Int, params: Bundle) = Bundle().apply {
        operations[opType]?.let { putAll(it) }
        putString(KEY_PERFORMANCE_TEST, performanceTest)
    }

    override fun startPerformanceTest(ip: String, config: String) {
        performanceTest = "$ip $config"
    }

    override fun abortPerformanceTest() {
        performanceTest = null
    }

    override fun crashVpn() {
        stopVpn()
        errors.process(VpnTransportException(CODE_CRASH, "Transport crashed"), null)
    }

    companion object {
        const val KEY_PERFORMANCE_TEST = "performance_test"
        private const val TUN_ADDRESS = "10.0.0.2"
        private const val CODE_NO_TUNNEL = 1
        private const val CODE_NO_ANSWER = 2
        private const val CODE_CRASH = 3
        private const val ANSWER_TIMEOUT_MS = 500
        private const val PING_INTERVAL_MS = 100L
    }
}
