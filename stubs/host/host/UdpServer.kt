// Stand-in for the VPN server, which is not rebuilt here: on loopback it answers each datagram
// with PONG, sends text to its client when asked, and can be told to stop answering.
package host

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import kotlin.concurrent.thread

class UdpServer : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())

    @Volatile
    private var client: SocketAddress? = null

    @Volatile
    var answering = true

    val address: String = "${socket.localAddress.hostAddress}:${socket.localPort}"

    init {
        thread(isDaemon = true, name = "UdpServer") {
            val packet = DatagramPacket(ByteArray(MAX_DATAGRAM), MAX_DATAGRAM)
            try {
                while (true) {
                    socket.receive(packet)
                    client = packet.socketAddress
                    if (answering) {
                        send(PONG)
                    }
                }
            } catch (e: IOException) {
                // closed
            }
        }
    }

    fun send(text: String) {
        val to = client ?: return
        val data = text.toByteArray()
        socket.send(DatagramPacket(data, data.size, to))
    }

    override fun close() = socket.close()

    companion object {
        const val PONG = "pong"
        const val MAX_DATAGRAM = 1500
    }
}
