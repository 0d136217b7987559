/*
 * Runs the VPN side of an Android VpnService: the constructor builds the transport, reconnect
 * service, reporter and ServiceControl, and exposes a binder that takes client commands. Client
 * calls come in through the binder and the public methods, and most of them go on to
 * ServiceControl. ServiceControl calls back through the ControlListener methods here
 * (startConnection, stopConnection, closeFileDescriptor). Network changes and transport errors go
 * into TransportErrorCollector, which forwards them to ServiceControl. StateHolder holds the
 * shared session state, and this class owns the tunnel file descriptor that establish creates,
 * reuses or replaces and that closeFileDescriptor and onRevoke close.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor

import androidx.annotation.AnyThread

import com.anchorfree.bolts.CancellationTokenSource
import com.anchorfree.bolts.Continuation
import com.anchorfree.bolts.Task
import com.anchorfree.toolkit.utils.ObjectHelper
import com.google.gson.Gson

import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import unified.vpn.sdk.service.R

/**
 * Acts as ServiceControl's listener, as the source of connection status for reporting and as the
 * action that ReconnectService runs, so the collaborators built in the constructor call back into
 * this one instance.
 */
class UnifiedVpn : ServiceControl.ControlListener,
    ConnectionEventsReporter.ConnectionStatusSource,
    ReconnectService.ReconnectAction {

    private val context: Context
    val executor: Executor
    private val vpnTunFactory: VpnTunFactory
    private val unifiedForeground: UnifiedForeground
    private val systemVpn: SystemVpn
    private val serviceCredentials: ServiceCredentials
    /**
     * Gathers the serviceInitial flags from loadState calls made within one debounce window, so
     * they can be handled as a single batch.
     */
    private val loadStateDebouncer: DebounceExecutor<List<Boolean>>
    private val logger: Logger
    private val serviceNotification: ServiceNotification
    private val stateHolder: StateHolder
    private val reconnectService: ReconnectService

    /**
     * Set once the first debounced batch has restored state. It is volatile because the debounced
     * block runs on the scheduled executor rather than the caller's thread.
     */
    @Volatile
    private var stateLoaded = false

    /**
     * The tunnel descriptor owned by this class. It is replaced in establish and set back to null
     * by closeFileDescriptor, so a non-null value means a tunnel is open.
     */
    private var fileDescriptor: ParcelFileDescriptor? = null

    private val transportErrorCollector: TransportErrorCollector
    val binder: IVpnControlService.Stub
    private val connectivityChangeSubscription: ConnectionSubscription
    private val vpnTransport: VpnTransport
    private val serviceControl: ServiceControl
    /**
     * True only when the last start intent carried the system VpnService action. It is reported in
     * connectionStatus extras and cleared on revoke.
     */
    private var isAlwaysOn = false
    private val unifiedVpnListener: UnifiedVpnListener

    /**
     * Stays empty until setServerNameReported is called. It is reported as the server-name extra.
     */
    private var serverNameReported: String

    constructor(
        context: Context,
        executor: Executor,
        scheduledExecutor: ScheduledExecutorService,
        vpnRouter: VpnRouter,
        reconnectVpnService: ReconnectVpnService,
        vpnTunFactory: VpnTunFactory,
        unifiedForeground: UnifiedForeground,
        servicePermissions: ServicePermissions,
        reconnectionPrefs: ReconnectionPrefs,
        vpnServiceConfigConcrete: VpnServiceConfigConcrete,
        systemVpn: SystemVpn,
        serviceCredentials: ServiceCredentials,
        connectionReportingConfig: ConnectionReportingConfig
    ) {
        this.context = context
        this.executor = executor
        this.vpnTunFactory = vpnTunFactory
        this.unifiedForeground = unifiedForeground
        this.systemVpn = systemVpn
        this.serviceCredentials = serviceCredentials
        // The merge adds each new list to what has already gathered, treating a null old value as
        // empty. For example, pending [true] plus a new [false] gives [true, false].
        loadStateDebouncer = DebounceExecutor(
            scheduledExecutor,
            { old: List<Boolean>?, newList: List<Boolean> ->
                (if (old == null) emptyList() else old.toMutableList()) + newList
            }
        )
        logger = Logger.create("AFVpnService")
        serviceNotification = ServiceNotification(context)
        transportErrorCollector = TransportErrorCollector(scheduledExecutor)
        serverNameReported = ""

        // creates reconnect control wrapper over vpnRouter
        val probeVpnRouter = ControllableVpnRouter(true, vpnRouter)

        // creates reconnect control wrapper over vpnRouter
        val cpVpnRouter = ControllableVpnRouter(true, vpnRouter)

        // create and store state internally
        stateHolder = StateHolder(
            logger = logger,
            state = VpnState.IDLE
        )

        // client helpers
        val clientNotifier = ClientNotifier(logger, stateHolder)

        // client callback, gets client service callback and notify client process
        unifiedVpnListener =
            UnifiedVpnListener(
                clientNotifier
            )

        // Gson here is used only to build the credentials serializer that the binder uses.
        val gson = DepsLocator.instance().provide(Gson::class.java)

        // it's a client command receiver
        binder = IVpnControlServiceImpl(
            this,
            vpnRouter,
            unifiedVpnListener,
            DelegatedScheduledExecutorService(scheduledExecutor, logger),
            logger,
            LargeBundleHandler(),
            VpnCredentialsSerializer(gson)
        )

        val connectionObserver = DepsLocator.instance().provide(ConnectionObserver::class.java)
        val networkTypeSource = DepsLocator.instance().provide(NetworkTypeSource::class.java)

        // create reconnect service
        reconnectService = ReconnectService.create(
            context = context,
            vpnService = reconnectVpnService,
            reconnectAction = this,
            serviceCredentials = this.serviceCredentials,
            executor = scheduledExecutor,
            settings = vpnServiceConfigConcrete.reconnectSettings,
            prefs = reconnectionPrefs,
            connectionObserver = connectionObserver
        )

        // Network changes start arriving as soon as this returns and are handled by
        // onNetworkChangedUnifiedVpn. The subscription is cancelled only in onDestroy.
        connectivityChangeSubscription = connectionObserver.start(
            "AFVpnService"
        ) { connectionInfo: ConnectionInfo ->
            onNetworkChangedUnifiedVpn(
                connectionInfo
            )
        }

        val networkSource = DepsLocator.instance().provide(NetworkSource::class.java)

        // separate router wrapper for the transport and its socket protector
        val transportVpnRouter = ControllableVpnRouter(true, vpnRouter)
        val socketProtector = SocketProtector(
            transportVpnRouter,
            networkSource
        )
        // The transport gets its own router wrapper, shared with its socket protector, and also
        // probeVpnRouter. Its transport-specific probes are then added to the full network probe
        // that the reporter uses.
        vpnTransport = vpnServiceConfigConcrete.transportFactory.create(
            context,
            socketProtector,
            transportVpnRouter,
            probeVpnRouter,
            networkTypeSource,
            vpnTunFactory,
            transportErrorCollector
        )

        logger.verbose("new vpn transport = %s", vpnTransport)
        // define and register network probes
        val networkProbeFactory = vpnServiceConfigConcrete.networkProbeFactory
        val networkFullProbe = networkProbeFactory.createNetworkFullProbe(
            context,
            probeVpnRouter,
            networkTypeSource
        )
        networkFullProbe.addNetworkProbes(vpnTransport.getTransportSpecificProbes())
        val scope = CoroutineScope(Dispatchers.IO)
        val serviceReporter = ServiceReporter(
            stateHolder = stateHolder,
            serviceCredentials = this.serviceCredentials,
            reportingHandler = ReportingExceptionHandlerImpl(),
            networkProbe = networkFullProbe,
            networkTypeSource = networkTypeSource,
            connectionStatusSource = this,
            coroutineScope = scope
        )

        // init service state holder
        serviceControl = ServiceControl(
            serviceCredentials = this.serviceCredentials,
            logger = this.logger,
            stateHolder = stateHolder,
            transportErrorCollector = transportErrorCollector,
            clientNotifier = clientNotifier,
            serviceReporter = serviceReporter,
            controlListener = this,
            servicePermissions = servicePermissions,
            reconnectService = reconnectService,
            vpnTransport = vpnTransport,
            userCallbackExecutor = executor,
            executorService = scheduledExecutor,
            probeVpnRouter = probeVpnRouter,
            cpVpnRouter = cpVpnRouter,
            reportingConfig = connectionReportingConfig
        )
        // Registers ServiceControl as the consumer of collected errors. This is why network
        // changes and transport faults passed to the collector end up in ServiceControl. It must
        // run after serviceControl is assigned.
        transportErrorCollector.addProcessor(serviceControl)
    }

    /**
     * Each call queues its flag and restarts a 1000 ms wait (0 ms when test is true). After the
     * wait, the block runs once with every flag gathered so far.
     */
    fun loadState(
        serviceInitial: Boolean,
        test: Boolean = false
    ) {
        loadStateDebouncer.debounce(listOf(serviceInitial), if (test) 0L else 1000L) { loadStates, onCompleted ->
            if (!stateLoaded) {
                this.stateLoaded = true
                // The load counts as initial only if every gathered flag is true. For example,
                // [true, false] gives false, and a null list gives true.
                val isInitial = loadStates?.all { it } ?: true
                logger.debug("Loading saved state, serviceInitial=%s", isInitial)
                // The runnable it returns, if any, is the reconnection to resume.
                val reconnectRunnable = reconnectService.restoreState(isInitial)

                // A pending reconnection that uses the paused state either resumes, moving to
                // PAUSED and running the runnable on the executor, or, when there is no runnable,
                // moves to IDLE and interrupts the reconnection. With no pending reconnection, the
                // state just becomes IDLE.
                if (reconnectService.isReconnectionScheduled && reconnectService.usePausedState()) {
                    if (reconnectRunnable != null) {
                        serviceControl.changeVpnState(VpnState.PAUSED, false, null)
                        executor.execute(reconnectRunnable)
                    } else {
                        serviceControl.changeVpnState(VpnState.IDLE, !isInitial, null)
                        reconnectService.interruptionReconnection(true)
                    }
                } else {
                    serviceControl.changeVpnState(VpnState.IDLE, !isInitial, null)
                }
            }
            // Called on both branches, so the debouncer finishes even when state was already
            // loaded.
            onCompleted()
        }
    }

    fun onStartCommand(intent: Intent?, flags: Int, startId: Int) {
        logger.verbose("onStartCommand %s", intent?.action ?: "")
        // we may receive start intent from system, on vpn always on,
        // to reconnect and establish vpn connection
        isAlwaysOn = intent != null && VpnService.SERVICE_INTERFACE == intent.action
        if (isAlwaysOn) {
            logger.info("Start on VPN always on feature")
            // DO we need it here? What if AppPolicy have been changed?
            performStartVpnAlwaysOn()
        }
    }

    fun onNetworkChangedUnifiedVpn(connectionInfo: ConnectionInfo) {
        // Moves onto the executor, then reports an a_network error only while CONNECTED. The
        // collector passes it to ServiceControl, so a network change during a session is handled
        // like a transport error.
        executor.execute {
            logger.verbose("onNetworkChange network: %s, state: %s", connectionInfo, stateHolder.state)
            if (stateHolder.state == VpnState.CONNECTED) {
                transportErrorCollector.process(VpnException.fromReason("a_network")!!, null)
            }
        }
    }

    override fun start(
        vpnSessionRequest: VpnSessionRequest,
        fromReconnect: Boolean,
        callback: CompletableCallback
    ) {
        serviceControl.start(vpnSessionRequest, fromReconnect, callback)
    }

    fun restart(
        vpnSessionRequest: VpnSessionRequest,
        callback: CompletableCallback
    ) {
        serviceControl.restart(vpnSessionRequest, callback)
    }

    override fun stopConnection() {
        // Removes the foreground notification. The tunnel descriptor is left to
        // closeFileDescriptor.
        unifiedForeground.stopForeground(true)
    }

    /**
     * Closes the tunnel if one exists. An IOException is logged, and the field is cleared in every
     * case, so the next establish builds a new tunnel.
     */
    override fun closeFileDescriptor() {
        if (fileDescriptor != null) {
            logger.info("Vpn Tunnel FD is about to be closed.")
            try {
                fileDescriptor!!.close()
            } catch (e: IOException) {
                logger.error(e)
            }
        }
        fileDescriptor = null
    }

    /**
     * Takes the transport's status, tags it with the current connection attempt id and adds
     * extras: this service's always-on flag, the system always-on and lockdown settings, and the
     * last reported server name.
     */
    override val connectionStatus: ConnectionStatus
        @AnyThread
        get() {
            val extras = Bundle().apply {
                putBoolean("extra:always-on", isAlwaysOn)
                putBoolean("android:extra:isAlwaysOn", systemVpn.isAlwaysOnCompat())
                putBoolean("android:extra:isLockdownEnabled", systemVpn.isLockdownEnabledCompat())
                putString("extra:server-name", serverNameReported)
            }
            return vpnTransport.getConnectionStatus()
                .with(stateHolder.connectionAttemptId)
                .addExtras(extras)
        }

    override fun setServerNameReported(name: String) {
        serverNameReported = name
    }

    /**
     * Opens the shadow activity that asks for VPN permission. On failure, the callback gets
     * onError and the error is rethrown, so the resulting task faults and the onSuccess step that
     * calls onComplete does not run.
     */
    fun requestVpnPermission(
        callback: IRemoteCompletableCallback
    ) {
        val startVpnTokenSource = CancellationTokenSource()
        val preparePermissions = StartVPNServiceShadowActivity.start(
            context, startVpnTokenSource.token
        )
        preparePermissions.continueWith {
            if (it.isFaulted) {
                callback.onError(ExceptionContainer(VpnException.cast(it.error)))
                throw it.error
            }
            it
        }.onSuccess(Continuation {
            callback.onComplete()
            null
        })
    }

    /**
     * Only stops the network-change subscription. The tunnel and session are not touched here.
     */
    fun onDestroy() {
        logger.verbose("onDestroy")
        connectivityChangeSubscription.cancel()
    }

    /**
     * The descriptor is closed first, then always-on is cleared, and ServiceControl is told the
     * session ended with a permission-revoked error.
     */
    fun onRevoke() {
        logger.info("connection was revoked by the system, file descriptor should be closed")
        closeFileDescriptor()
        isAlwaysOn = false
        serviceControl.onVpnDisconnected(VpnPermissionRevokedException(), null)
    }

    /**
     * Policy 1 adds each app as allowed and policy 2 adds each as disallowed. Any other value
     * leaves the builder unchanged. A failing app is logged and skipped, so the remaining apps are
     * still added.
     */
    fun applyAllowedOrDisallowedApps(appPolicy: AppPolicy, builder: VpnService.Builder) {
        when (appPolicy.policy) {
            // allow list
            1 -> for (appName in appPolicy.appList) {
                try {
                    builder.addAllowedApplication(appName)
                } catch (e: PackageManager.NameNotFoundException) {
                    logger.warning("Error on add allowed app %s", e)
                }
            }
            // deny list
            2 -> for (appName in appPolicy.appList) {
                try {
                    builder.addDisallowedApplication(appName)
                } catch (e: Exception) {
                    logger.warning("Error on add disallowed app %s", e)
                }
            }
        }
    }

    val state: VpnState
        @AnyThread get() = serviceControl.state

    val startVpnTimestamp: Long
        @AnyThread
        get() = stateHolder.startVpnTimestamp

    val trafficStats: TrafficStats
        @AnyThread get() = stateHolder.trafficStats

    @AnyThread
    fun getScannedConnectionsCount(fileName: String): Int {
        return vpnTransport.getScannedConnectionsCount(fileName)
    }

    val sessionScannedConnectionsCount: Int
        @AnyThread get() = vpnTransport.getSessionScannedConnectionsCount()

    /**
     * Returns the absolute path of a dump written under the cache directory, or an empty string
     * when the logger returns no file.
     */
    val logDump: String
        @AnyThread
        get() {
            val res = logger.getLogDump(context.cacheDir)
            return if (res != null) {
                res.absolutePath
            } else {
                ""
            }
        }
    val lastStartCredentials: CredentialsResponse?
        @AnyThread
        get() = serviceControl.getLastStartCredentials()

    fun resetScannedConnectionsCount() {
        vpnTransport.resetScannedConnectionsCount()
    }

    /**
     * Loads the saved start arguments and passes them to ReconnectService for always-on start.
     * Missing arguments are only logged, and any Throwable is logged and swallowed, so the
     * continuation always completes with null.
     */
    fun performStartVpnAlwaysOn() {
        serviceCredentials.loadStartArgumentsTask()
            .onSuccess(Continuation { task: Task<VpnSessionRequest?> ->
                try {
                    val vpnStartArguments: VpnSessionRequest? = task.result
                    if (vpnStartArguments != null) {
                        logger.info("Got start arguments %s", vpnStartArguments)
                        reconnectService.handleVPNAlwaysON(vpnStartArguments)
                    } else {
                        logger.warning("No start arguments for vpn always on")
                    }
                } catch (t: Throwable) {
                    logger.error(t)
                }
                null
            })
    }

    fun update(connectingNotification: NotificationData) {
        reconnectService.setConnectingNotification(connectingNotification)
    }

    fun callVoidOperation(opType: Int, params: Bundle) {
        vpnTransport.performVoidOperation(opType, params)
    }

    fun callBundleOperation(opType: Int, params: Bundle): Bundle {
        return vpnTransport.performBundleOperation(opType, params)
    }

    fun startPerformanceTest(ip: String, config: String) {
        vpnTransport.startPerformanceTest(ip, config)
    }

    fun abortPerformanceTest() {
        vpnTransport.abortPerformanceTest()
    }

    fun crashVpn() {
        vpnTransport.crashVpn()
    }

    /**
     * Runs when a connection begins. During a scheduled reconnection with kill switch on, the
     * tunnel is kept open. During a reconnection without kill switch, the service may go
     * foreground with the connecting notification (per a resource flag), and the descriptor is
     * closed so establish opens a new one. Outside reconnection, nothing happens.
     */
    override fun startConnection(startArguments: VpnCredentialsRequest) {
        val isReconnecting = reconnectService.isReconnectionScheduled
        val isKillSwitchActivated =
            isReconnecting && startArguments.sessionRequest.getKillSwitchEnabled()
        if (isKillSwitchActivated) {
            logger.info("tunnel will survive on reconnect")
        }
        val startForeground =
            context.resources.getBoolean(R.bool.start_foreground_on_reconnect)
        if (isReconnecting && !isKillSwitchActivated) {
            if (startForeground) {
                unifiedForeground.startForeground(
                    serviceNotification.create(
                        reconnectService.connectingNotification
                    )
                )
            }
            closeFileDescriptor()
        }
    }

    fun updateConfig(vpnSessionRequest: VpnSessionRequest, callback: IRemoteCompletableCallback) {
        serviceControl.updateConfig(vpnSessionRequest, callback)
    }

    fun stopVpn(
        @TrackingConstants.GprReason
        reason: String,
        callback: CompletableCallback,
        e: Exception?
    ) {
        serviceControl.stop(reason, callback, e)
    }

    fun getBinder(intent: Intent?): IBinder {
        logger.verbose("onBind %s", intent)
        return binder
    }

    fun onUnbind(intent: Intent?) {
        logger.debug("onUnbind %s", intent)
    }

    /**
     * Builds or reuses the tunnel and returns its descriptor, or returns null while StateHolder is
     * stopping.
     */
    @Throws(VpnException::class)
    fun establish(vpnTunParams: VpnTunParams): ParcelFileDescriptor? {
        val supportsPersistTun = vpnTransport.isSupportsPersistTun()
        if (stateHolder.isStopping) {
            logger.info("StateHolder is stopping. Return null for tun")
            return null
        }
        // An existing tunnel FD is reused only when the transport supports a persistent tun.
        // Otherwise a new one is built from these params on every call and the one it replaces is
        // closed; the passed params are ignored on reuse.
        if (fileDescriptor == null || !supportsPersistTun) {
            // The old descriptor is closed only after the new tunnel is established, so the swap
            // never leaves a gap between the two.
            val replacedFileDescriptor = fileDescriptor
            fileDescriptor = vpnTunParams.getBuilder().establish()
            try {
                replacedFileDescriptor?.close()
            } catch (e: IOException) {
                logger.error(e)
            }
            // VpnService.Builder.establish returns null when the app is not prepared for VPN,
            // which is reported as permission not granted.
            if (fileDescriptor == null) {
                throw VpnPermissionNotGrantedExeption()
            }
            logger.info("Vpn Tunnel FD is opened")
        } else {
            logger.info("Vpn tun is already open. Vpn tunnel params was ignored and FD for existing tunnel was returned.")
        }
        // Leaves foreground on both the new-tunnel and reuse paths once a descriptor is ready.
        unifiedForeground.stopForeground(true)
        return fileDescriptor
    }

    @Throws(WrongStateException::class)
    fun getExistingFd(): Int {
        if (fileDescriptor == null) {
            throw WrongStateException("Vpn tunnel doen't exist")
        }
        return fileDescriptor!!.getFd()
    }

    @Throws(VpnException::class)
    fun establishVpnService(): Boolean {
        logger.verbose("establishVpnService")
        val vpnTunParams = vpnTunFactory.createVpnTunParams(
            ObjectHelper.requireNonNull(serviceControl.getLastStartCredentials())
        )

        // preparing vpn
        val establishIntent = systemVpn.prepareIntent(context)

        // do we have permission to start vpn
        return if (establishIntent == null) {
            // permission ok, start vpn
            vpnTunParams.addAddress(FAKE_ADDRESS_IP, 30)
            establish(vpnTunParams)
            logger.verbose("VPNService Established")
            true
        } else {
            // permission is not granted
            throw VpnPermissionRevokedException()
        }
    }

    /**
     * Deletes cache files whose names start with categ_cache. A failed delete is logged per file,
     * and any Throwable is logged so callers continue.
     */
    private fun clearCache() {
        try {
            val categoryCacheFiles = context.cacheDir.listFiles()
            if (categoryCacheFiles != null) {
                for (file in categoryCacheFiles) {
                    if (file.name.startsWith("categ_cache") && !file.delete()) {
                        logger.error("Failed to delete %s", file.name)
                    }
                }
            }
        } catch (t: Throwable) {
            logger.error(t)
        }
    }

    /**
     * Follows the same loading path as performStartVpnAlwaysOn, but clears the category cache
     * before starting through ReconnectService with reason a_reconnect. Missing arguments and
     * errors are logged without being rethrown.
     */
    fun performReconnection() {
        serviceCredentials.loadStartArgumentsTask().onSuccess { task: Task<VpnSessionRequest?> ->
            try {
                val vpnStartArguments: VpnSessionRequest? = task.result
                if (vpnStartArguments != null) {
                    logger.info("Got start arguments %s", vpnStartArguments)
                    clearCache()
                    reconnectService.performVpnStart(vpnStartArguments, "a_reconnect")
                } else {
                    logger.info("No start arguments for vpn always on")
                }
            } catch (t: Throwable) {
                logger.error(t)
            }
            null
        }
    }

    companion object {
        /**
         * Added with prefix length 30 to the tunnel params in establishVpnService before establish
         * is called.
         */
        private const val FAKE_ADDRESS_IP = "10.1.1.1"
    }
}
