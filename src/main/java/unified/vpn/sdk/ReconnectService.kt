/*
 * Schedules and runs the restart of a session on the given executor. It records in
 * ReconnectionPrefs that a restart is pending, so a new service instance can pick it up through
 * restoreState. Every start goes to ReconnectAction, and both success and failure clear the flag
 * and the saved mark, so one scheduled start is tried only once. The volatile flag and
 * notification may be read on threads other than the one that sets them.
 */
package unified.vpn.sdk

import android.content.Context
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Whether clients see PAUSED while a reconnection waits, and how long it waits.
 */
data class ReconnectSettings(val usePausedState: Boolean, val reconnectDelayMs: Long)

/**
 * Starts a session again: after an error that allows it, on an always-on start, on a client's
 * request, and when a reconnection was pending as the service died.
 */
class ReconnectService private constructor(
    private val vpnService: ReconnectVpnService,
    private val reconnectAction: ReconnectAction,
    private val serviceCredentials: ServiceCredentials,
    private val executor: ScheduledExecutorService,
    private val settings: ReconnectSettings,
    private val prefs: ReconnectionPrefs
) {
    interface ReconnectAction {
        fun start(vpnSessionRequest: VpnSessionRequest, fromReconnect: Boolean, callback: CompletableCallback)
    }

    private val logger = Logger.create("ReconnectService")
    private var scheduledStart: ScheduledFuture<*>? = null

    @Volatile
    private var notification: NotificationData? = null

    @Volatile
    var isReconnectionScheduled = false
        private set

    val connectingNotification: NotificationData?
        get() = notification

    fun setConnectingNotification(connectingNotification: NotificationData) {
        notification = connectingNotification
    }

    fun usePausedState() = settings.usePausedState

    /**
     * A network change or a transport failure reconnects; any other error ends the session.
     */
    fun isReconnectable(e: VpnException) = e is NetworkChangeVpnException || e is VpnTransportException

    /**
     * With the kill switch on, the tunnel is held open while the reconnection waits.
     */
    fun scheduleReconnection(request: VpnSessionRequest) {
        isReconnectionScheduled = true
        // The pending mark is stored before the wait, so it survives if the service dies before
        // the start runs.
        prefs.reconnectionPending = true
        if (request.getKillSwitchEnabled()) {
            try {
                vpnService.establishVpnService()
            } catch (e: VpnException) {
                // A failure to hold the tunnel open is only logged; the reconnection is still
                // scheduled.
                logger.error(e)
            }
        }
        // With a reconnectDelayMs of 1000, the start runs one second after the error as a
        // reconnection, which keeps the attempt id.
        scheduledStart = executor.schedule(
            { start(request, true) }, settings.reconnectDelayMs, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Returns the start of a reconnection that was pending, or null when none was or its start
     * arguments are gone.
     */
    fun restoreState(serviceInitial: Boolean): Runnable? {
        isReconnectionScheduled = prefs.reconnectionPending
        logger.debug("restoreState initial=%s, pending=%s", serviceInitial, isReconnectionScheduled)
        if (!isReconnectionScheduled) {
            return null
        }
        val task = serviceCredentials.loadStartArgumentsTask()
        // Blocks the calling thread until the saved start arguments are loaded.
        task.waitForCompletion()
        val request = task.result ?: return null
        return Runnable { start(request, true) }
    }

    fun interruptionReconnection(clearPending: Boolean) {
        // cancel(false) leaves a start that has already begun to run on. With clearPending false,
        // the saved mark stays for a later restoreState.
        scheduledStart?.cancel(false)
        isReconnectionScheduled = false
        if (clearPending) {
            prefs.reconnectionPending = false
        }
    }

    fun handleVPNAlwaysON(request: VpnSessionRequest) {
        // An always-on start is not a reconnection, so ServiceControl accepts it only while the
        // session is idle or paused.
        start(request.copy(reason = "a_always_on"), false)
    }

    fun performVpnStart(request: VpnSessionRequest, @TrackingConstants.GprReason reason: String) {
        // Runs at once as a reconnection, replacing a running session if there is one.
        start(request.copy(reason = reason), true)
    }

    private fun start(request: VpnSessionRequest, fromReconnect: Boolean) {
        reconnectAction.start(request, fromReconnect, object : CompletableCallback {
            override fun complete() = interruptionReconnection(true)

            override fun error(e: VpnException) {
                logger.warning("Start from %s failed: %s", request.reason, e)
                interruptionReconnection(true)
            }
        })
    }

    companion object {
        fun create(
            context: Context,
            vpnService: ReconnectVpnService,
            reconnectAction: ReconnectAction,
            serviceCredentials: ServiceCredentials,
            executor: ScheduledExecutorService,
            settings: ReconnectSettings,
            prefs: ReconnectionPrefs,
            connectionObserver: ConnectionObserver
        ) = ReconnectService(vpnService, reconnectAction, serviceCredentials, executor, settings, prefs)
    }
}
