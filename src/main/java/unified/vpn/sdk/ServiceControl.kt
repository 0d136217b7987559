/*
 * Drives one VPN session through its states, queuing start, restart, stop, config updates and
 * disconnections on the service executor. A connect walks through CONNECTING_PERMISSIONS,
 * CONNECTING_CREDENTIALS, CONNECTING_VPN and CONNECTED. It saves the start arguments on the way,
 * so ReconnectService can start again from them. Any failure stops the transport and returns the
 * session to IDLE with the error. Errors from the transport arrive through process and either
 * schedule a reconnection or end the session. Replies to callers go through userCallbackExecutor.
 */
package unified.vpn.sdk

import android.os.RemoteException
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Runs a session on the service executor: start, restart, stop, config updates and the errors that
 * reach it through the TransportErrorCollector. Every state change reaches the clients.
 */
class ServiceControl(
    private val serviceCredentials: ServiceCredentials,
    private val logger: Logger,
    private val stateHolder: StateHolder,
    transportErrorCollector: TransportErrorCollector,
    private val clientNotifier: ClientNotifier,
    private val serviceReporter: ServiceReporter,
    private val controlListener: ControlListener,
    private val servicePermissions: ServicePermissions,
    private val reconnectService: ReconnectService,
    private val vpnTransport: VpnTransport,
    private val userCallbackExecutor: Executor,
    private val executorService: ScheduledExecutorService,
    probeVpnRouter: ControllableVpnRouter,
    cpVpnRouter: ControllableVpnRouter,
    private val reportingConfig: ConnectionReportingConfig
) : TransportErrorCollector.ErrorProcessor {

    interface ControlListener {
        fun startConnection(startArguments: VpnCredentialsRequest)

        fun stopConnection()

        fun closeFileDescriptor()

        fun setServerNameReported(name: String)
    }

    /**
     * Set only after credentials are obtained. onVpnDisconnected needs it to reconnect, so an
     * error before the first successful credentials step ends the session instead.
     */
    private var lastStartRequest: VpnSessionRequest? = null

    @Volatile
    private var lastStartCredentials: CredentialsResponse? = null

    val state: VpnState
        get() = stateHolder.state

    init {
        // Set in init so transport traffic, server messages and report events reach clients from
        // the first connection on.
        vpnTransport.trafficListener = clientNotifier::onTrafficUpdate
        vpnTransport.messageListener = clientNotifier::onServerMessage
        serviceReporter.eventListener = clientNotifier::onVpnCall
    }

    fun getLastStartCredentials() = lastStartCredentials

    /**
     * A client's start needs an idle or paused session; a reconnection may replace a running one
     * and keeps its attempt id.
     */
    fun start(request: VpnSessionRequest, fromReconnect: Boolean, callback: CompletableCallback) {
        executorService.execute {
            // A reconnection skips the state check; connect stops any running transport before
            // starting again.
            if (fromReconnect || stateHolder.isIdleOrPaused()) {
                connect(request, fromReconnect, callback)
            } else {
                reply(callback, WrongStateException("Wrong state to start: ${stateHolder.state}"))
            }
        }
    }

    fun restart(request: VpnSessionRequest, callback: CompletableCallback) {
        // Unlike start, restart accepts any state and does not restore the previous attempt id.
        executorService.execute { connect(request, false, callback) }
    }

    fun stop(@TrackingConstants.GprReason reason: String, callback: CompletableCallback, e: Exception?) {
        executorService.execute {
            if (stateHolder.state == VpnState.IDLE) {
                reply(callback, WrongStateException("Wrong state to stop: ${VpnState.IDLE}"))
                return@execute
            }
            // Any Exception is turned into a VpnException so clients get it with the IDLE notice.
            val error = e?.let { VpnException.cast(it) }
            // A pending reconnection is cancelled and its saved mark cleared first, so it cannot
            // restart the stopped session.
            reconnectService.interruptionReconnection(true)
            stopTransport(reason, error)
            changeVpnState(VpnState.IDLE, false, error)
            reply(callback, null)
        }
    }

    fun updateConfig(request: VpnSessionRequest, callback: IRemoteCompletableCallback) {
        executorService.execute {
            val error = try {
                // Only a connected session can change its config. The transport is updated before
                // the arguments are saved, so a failed update leaves the old arguments in place
                // for a reconnection.
                if (stateHolder.state != VpnState.CONNECTED) {
                    throw WrongStateException("Wrong state to update config: ${stateHolder.state}")
                }
                val credentials = serviceCredentials.credentials(request)
                vpnTransport.updateConfig(credentials)
                serviceCredentials.saveStartArguments(request)
                lastStartRequest = request
                lastStartCredentials = credentials.credentials
                null
            } catch (t: Throwable) {
                VpnException.cast(t)
            }
            userCallbackExecutor.execute {
                try {
                    // A RemoteException from the client is logged so it does not escape into the
                    // executor.
                    if (error == null) callback.onComplete() else callback.onError(ExceptionContainer(error))
                } catch (e: RemoteException) {
                    logger.error(e)
                }
            }
        }
    }

    /**
     * The clients hear of every change of state, and of an unchanged one when forced.
     */
    fun changeVpnState(state: VpnState, force: Boolean, e: VpnException?) {
        // For example, IDLE to IDLE without force tells clients nothing, while with force they
        // hear IDLE again.
        val changed = stateHolder.state != state
        stateHolder.state = state
        if (changed || force) {
            clientNotifier.notifyStateChanged(state, e)
        }
    }

    override fun process(e: VpnException, callback: CompletableCallback?) = onVpnDisconnected(e, callback)

    /**
     * An error that allows it schedules a reconnection (PAUSED, or IDLE without the paused
     * state); any other ends the session in IDLE with the error.
     */
    fun onVpnDisconnected(e: VpnException, callback: CompletableCallback?) {
        executorService.execute {
            // Read once so every branch below uses the same request.
            val request = lastStartRequest
            when {
                // An error while idle is only logged, since the session has already ended.
                stateHolder.state == VpnState.IDLE -> logger.debug("Ignored while idle: %s", e)
                request != null && reconnectService.isReconnectable(e) -> {
                    // While a reconnection waits, further reconnectable errors are dropped, so one
                    // error leads to one scheduled start.
                    if (!reconnectService.isReconnectionScheduled) {
                        // Unlike stopTransport, this path does not call
                        // stateHolder.stopConnection, closeFileDescriptor or
                        // controlListener.stopConnection.
                        reportEnd("a_error", e)
                        vpnTransport.stopVpn()
                        val state = if (reconnectService.usePausedState()) VpnState.PAUSED else VpnState.IDLE
                        changeVpnState(state, false, e)
                        reconnectService.scheduleReconnection(request)
                    }
                }
                else -> {
                    reconnectService.interruptionReconnection(true)
                    stopTransport("a_error", e)
                    changeVpnState(VpnState.IDLE, false, e)
                }
            }
            // The callback completes in every branch, including when the error was ignored.
            callback?.complete()
        }
    }

    private fun connect(request: VpnSessionRequest, fromReconnect: Boolean, callback: CompletableCallback) {
        // A running session is stopped and reported as a restart before the new one begins.
        if (!stateHolder.isIdleOrPaused()) {
            stopTransport("a_restart", null)
        }
        // The id is read before startConnection so that a reconnection can put it back afterwards.
        val attemptId = stateHolder.connectionAttemptId
        stateHolder.startConnection()
        if (fromReconnect) {
            stateHolder.updateConnectionId(attemptId)
        }
        try {
            changeVpnState(VpnState.CONNECTING_PERMISSIONS, false, null)
            servicePermissions.check()
            changeVpnState(VpnState.CONNECTING_CREDENTIALS, false, null)
            serviceCredentials.checkCaptivePortal()
            val credentials = serviceCredentials.credentials(request)
            // Saved before the transport starts, so restoreState finds this request if the service
            // dies during the start.
            serviceCredentials.saveStartArguments(request)
            lastStartRequest = request
            lastStartCredentials = credentials.credentials
            changeVpnState(VpnState.CONNECTING_VPN, false, null)
            // The control listener hears of the start before the transport starts, and of the
            // server name only after it has started.
            controlListener.startConnection(credentials)
            vpnTransport.startVpn(credentials)
            controlListener.setServerNameReported(credentials.credentials.server)
            stateHolder.onVpnConnected()
            changeVpnState(VpnState.CONNECTED, false, null)
            serviceReporter.reportConnectionStart(request.reason)
            reply(callback, null)
        } catch (t: Throwable) {
            // Any Throwable, not only a VpnException, ends the attempt in IDLE, and the end is
            // reported with the request's reason.
            val e = VpnException.cast(t)
            logger.error(e)
            stopTransport(request.reason, e)
            changeVpnState(VpnState.IDLE, false, e)
            reply(callback, e)
        }
    }

    /**
     * Reports the end of a connection that was up, stops the transport, closes the tunnel and
     * leaves the foreground.
     */
    private fun stopTransport(reason: String, e: VpnException?) {
        reportEnd(reason, e)
        stateHolder.stopConnection()
        vpnTransport.stopVpn()
        controlListener.closeFileDescriptor()
        controlListener.stopConnection()
    }

    private fun reportEnd(reason: String, e: VpnException?) {
        // Only a connection with a non-zero start timestamp is reported, and resetTimer runs right
        // after each report.
        if (stateHolder.startVpnTimestamp != 0L) {
            serviceReporter.reportConnectionEnd(reason, e, reportingConfig.networkTestOnDisconnect)
            stateHolder.resetTimer()
        }
    }

    private fun reply(callback: CompletableCallback, e: VpnException?) {
        // Client callbacks run on userCallbackExecutor, so a slow client does not hold up the
        // service executor.
        userCallbackExecutor.execute {
            if (e == null) callback.complete() else callback.error(e)
        }
    }
}
