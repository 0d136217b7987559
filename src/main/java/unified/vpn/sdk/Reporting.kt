/*
 * Builds the connection events that reach clients, plus the network probes that may go with an end
 * event. ServiceReporter turns each start and end into a Bundle holding the error, status and
 * network type, and for an end the duration. It then hands the Bundle to eventListener. An end
 * event may first wait on a coroutine that runs NetworkFullProbe. NetworkProbeFactory supplies a
 * full probe that starts with the network type, and the transport may add probes to it.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object TrackingConstants {
    /**
     * Marks a String that names why a session starts or stops, such as "a_network".
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class GprReason
}

data class EventError(val name: String, val code: Int, val details: String)

interface ReportingExceptionHandler {
    fun handle(e: Exception?): EventError
}

/**
 * Whether a connection's end may run the network probes.
 */
class ConnectionReportingConfig(val networkTestOnDisconnect: Boolean) {
    companion object {
        fun defaultConfig() = ConnectionReportingConfig(true)
    }
}

/**
 * One check of the network; its result is a line of the connection report.
 */
fun interface NetworkProbe {
    fun probe(): String
}

/**
 * Runs the service's own probes and those that the transport adds.
 */
class NetworkFullProbe(private val probes: MutableList<NetworkProbe>) {

    fun addNetworkProbes(networkProbes: List<NetworkProbe>) {
        probes.addAll(networkProbes)
    }

    /**
     * Probes run one after another on the calling thread. An Exception from one becomes its line,
     * so the others still run and the list keeps one line per probe.
     */
    fun probe(): List<String> = probes.map {
        try {
            it.probe()
        } catch (e: Exception) {
            "${it.javaClass.simpleName} failed: $e"
        }
    }
}

class NetworkProbeFactory {
    fun createNetworkFullProbe(context: Context, vpnRouter: VpnRouter, networkTypeSource: NetworkTypeSource) =
        NetworkFullProbe(mutableListOf(NetworkProbe { "network: " + networkTypeSource.networkType }))
}

interface ConnectionEventsReporter {
    interface ConnectionStatusSource {
        val connectionStatus: ConnectionStatus
    }

    fun reportConnectionStart(@TrackingConstants.GprReason reason: String)

    fun reportConnectionEnd(@TrackingConstants.GprReason reason: String, e: VpnException?, networkTest: Boolean)
}

/**
 * Reports each connection's start and end to the clients as one event bundle: the error, the
 * connection status, the network type, how long it lasted and, when asked, the network probes.
 */
class ServiceReporter(
    private val stateHolder: StateHolder,
    serviceCredentials: ServiceCredentials,
    private val reportingHandler: ReportingExceptionHandlerImpl,
    private val networkProbe: NetworkFullProbe,
    private val networkTypeSource: NetworkTypeSource,
    private val connectionStatusSource: ConnectionEventsReporter.ConnectionStatusSource,
    private val coroutineScope: CoroutineScope
) : ConnectionEventsReporter {

    @Volatile
    var eventListener: (Parcelable) -> Unit = {}

    override fun reportConnectionStart(reason: String) {
        send(event("connection_start", reason, null))
    }

    override fun reportConnectionEnd(reason: String, e: VpnException?, networkTest: Boolean) {
        val event = event("connection_end", reason, e)
        // The duration is taken before the probes run, so their time is not counted.
        event.putLong("duration_ms", System.currentTimeMillis() - stateHolder.startVpnTimestamp)
        if (networkTest && reportingHandler.needNetworkTestOnDisconnect(e)) {
            // The probes run in the coroutine scope so the caller is not held up. The end event
            // then reaches clients only after the probes finish, possibly after later events.
            coroutineScope.launch {
                event.putStringArrayList("network_probes", ArrayList(networkProbe.probe()))
                send(event)
            }
        } else {
            send(event)
        }
    }

    // Events come from the service executor and the coroutine scope; the clients get one at a time.
    @Synchronized
    private fun send(event: Bundle) = eventListener(event)

    private fun event(name: String, reason: String, e: VpnException?): Bundle {
        // For a start event e is null. The handler turns whatever it gets into a name, a code and
        // details.
        val error = reportingHandler.handle(e)
        return Bundle().apply {
            putString("event", name)
            putString("reason", reason)
            putString("error", error.name)
            putInt("error_code", error.code)
            putString("error_details", error.details)
            putParcelable("connection_status", connectionStatusSource.connectionStatus)
            putString("network_type", networkTypeSource.networkType)
        }
    }
}
