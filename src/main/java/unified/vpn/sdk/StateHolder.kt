/*
 * Tracks one VPN session's state, traffic counters, connect timestamp, stopping flag and
 * connection attempt id. The state is read and written under this object's lock. Any write that
 * lands in a connecting, connected or paused state clears the stopping flag. startConnection
 * clears that flag, issues a new attempt id and zeroes traffic. stopConnection only raises the
 * flag, which stays set until a later start or one of those state changes.
 */
package unified.vpn.sdk

class StateHolder @JvmOverloads constructor(
        private val logger: Logger,
        state: VpnState = VpnState.IDLE
) {

    @Volatile
    var state: VpnState = state
        get() = synchronized(this) {
            field
        }
        set(vpnState) = synchronized(this) {
            logger.info("StateHolder update state to $vpnState")
            field = vpnState
            // isStarting and the others read state through its getter, which takes the lock again;
            // JVM monitors are reentrant, so the setter does not block itself here.
            if(isStarting() || isStarted() || isPaused()) {
                isStopping = false
            }
        }

    @Volatile
    var trafficStats: TrafficStats = TrafficStats(0, 0)
        private set

    private fun resetTraffic() {
        trafficStats = TrafficStats(0, 0)
    }

    fun updateTraffic(bytesTx: Long, bytesRx: Long) {
        trafficStats = TrafficStats(bytesTx, bytesRx)
    }

    @Volatile
    var startVpnTimestamp: Long = 0L
        private set

    fun onVpnConnected() {
        logger.info("StateHolder onVpnConnected")
        // Wall-clock milliseconds; resetTimer puts this back to 0, its starting value.
        startVpnTimestamp = System.currentTimeMillis()
    }

    fun resetTimer() {
        logger.info("StateHolder resetTimer")
        startVpnTimestamp = 0
    }

    @Volatile
    var isStopping: Boolean = false
        private set

    var connectionAttemptId = ConnectionAttemptId.NULL
        private set

    fun startConnection() {
        logger.info("StateHolder startConnection")
        isStopping = false
        connectionAttemptId = ConnectionAttemptId.generateId()
        resetTraffic()
    }

    fun updateConnectionId(attemptId: ConnectionAttemptId) {
        connectionAttemptId = attemptId
    }

    fun isStarting(): Boolean = state in listOf(
        VpnState.CONNECTING_VPN,
        VpnState.CONNECTING_PERMISSIONS,
        VpnState.CONNECTING_CREDENTIALS)

    private fun isPaused(): Boolean = state == VpnState.PAUSED

    fun isStarted(): Boolean = state == VpnState.CONNECTED

    fun isIdleOrPaused(): Boolean = state in listOf(VpnState.PAUSED, VpnState.IDLE)

    fun stopConnection() {
        logger.info("StateHolder stopConnection")
        isStopping = true
    }
}
