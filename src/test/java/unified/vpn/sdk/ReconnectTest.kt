/*
 * Drives a bound service through reconnection cases: a network change, transport crashes, reuse of
 * the tunnel under the kill switch, always-on starts, a forced reconnection, a restored pending
 * reconnection, the debounce helper and cleanup on destroy. A network change is simulated by
 * calling every registered ConnectivityManager callback. Each test checks the ordered state
 * changes that the recorder collected.
 */
package unified.vpn.sdk

import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import host.ShadowTunBuilder
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

class ReconnectTest : ServiceTestBase() {
    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * Calls onAvailable with a new network on every registered callback, which the tests below
     * show the service handles as a network change.
     */
    private fun changeNetwork() = connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }

    @Test
    fun networkChangePausesAndReconnectsTheSameAttempt() {
        connect()
        // The attempt id is read before the change, so the test can show that the reconnection
        // continues the same attempt.
        val attemptId = binder.connectionStatus.attemptId
        changeNetwork()
        // Collects every change up to CONNECTED. The first must be a pause caused by the network
        // change.
        val changes = states.await(VpnState.CONNECTED)
        assertEquals(VpnState.PAUSED, changes.first().first)
        assertTrue(changes.first().second is NetworkChangeVpnException)
        assertEquals(attemptId, binder.connectionStatus.attemptId)
    }

    @Test
    fun transportErrorsReconnectUntilTheServerStopsAnswering() {
        connect()
        // While the server answers, a crash pauses the connection and the service reconnects to
        // CONNECTED.
        binder.crashVpn()
        val crash = states.await(VpnState.CONNECTED)
        assertTrue(crash.first().first == VpnState.PAUSED && crash.first().second is VpnTransportException)
        // With the server silent, the reconnection cannot succeed. The changes run from PAUSED to
        // IDLE, and the last one carries the transport error.
        server.answering = false
        val lost = states.await(VpnState.IDLE)
        assertEquals(VpnState.PAUSED, lost.first().first)
        assertTrue(lost.last().second is VpnTransportException)
    }

    /**
     * Keeps the foreground notification after stopForeground, so the test reads what was shown.
     */
    @Implements(VpnService::class)
    class KeepForegroundShadow : ShadowVpnService() {
        @Implementation
        override fun stopForeground(removeNotification: Boolean) = super.stopForeground(false)
    }

    @Test
    @Config(shadows = [KeepForegroundShadow::class])
    fun reconnectionShowsTheClientsNotificationOrHoldsTheTunnelWithTheKillSwitch() {
        // The client's notification data is sent before connecting, so it is in place when the
        // reconnection shows the foreground notification.
        binder.update(NotificationData("Hold on", "Reconnecting"))
        connect()
        val tunnel = ShadowTunBuilder.lastEstablished
        changeNetwork()
        states.await(VpnState.CONNECTED)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Hold on", notification.extras.getString(Notification.EXTRA_TITLE))
        // Without the kill switch, the reconnection establishes a new tunnel, so the last
        // established tunnel differs from the first.
        assertNotSame(tunnel, ShadowTunBuilder.lastEstablished)
        binder.stop("a_user", null)
        states.await(VpnState.IDLE)
        // With the kill switch on, the same network change establishes no new tunnel, so the
        // tunnel from the connect is still the last one.
        connect(session(killSwitch = true))
        val heldTunnel = ShadowTunBuilder.lastEstablished
        changeNetwork()
        states.await(VpnState.CONNECTED)
        assertSame(heldTunnel, ShadowTunBuilder.lastEstablished)
    }

    @Test
    fun alwaysOnStartsFromTheSavedStartArguments() {
        // No start arguments are saved yet, so an always-on start leaves the state IDLE. The sleep
        // gives the service time to act before the check.
        binder.performStartVpnAlwaysOn()
        Thread.sleep(500)
        assertEquals(VpnState.IDLE, binder.state)
        connect()
        binder.stop("a_user", null)
        states.await(VpnState.IDLE)
        // A start intent with the VpnService interface action, sent after a connect has saved
        // arguments, reaches CONNECTED. The status extras then mark the start with
        // extra:always-on.
        service.onStartCommand(Intent(VpnService.SERVICE_INTERFACE), 0, 2)
        states.await(VpnState.CONNECTED)
        assertTrue(binder.connectionStatus.extras.getBoolean("extra:always-on"))
    }

    @Test
    fun performReconnectionClearsTheCategoryCacheAndStartsAgain() {
        connect()
        // Only the file named categ_cache_1 must be deleted. The file named other shows that the
        // clearing is selective.
        val cached = File(app.cacheDir, "categ_cache_1").apply { writeText("1") }
        val other = File(app.cacheDir, "other").apply { writeText("1") }
        binder.performReconnection()
        // The forced reconnection starts again from the permission step, so CONNECTING_PERMISSIONS
        // is the first change seen.
        assertEquals(VpnState.CONNECTING_PERMISSIONS, states.await(VpnState.CONNECTED).first().first)
        assertFalse(cached.exists())
        assertTrue(other.exists())
    }

    @Test
    fun pendingReconnectionIsRestoredOnlyWithStartArguments() {
        val prefs = ReconnectionPrefsImpl(app)
        // With no start arguments saved, loadState clears the pending flag and the service stays
        // IDLE.
        prefs.reconnectionPending = true
        binder.loadState(true)
        waitUntil { !prefs.reconnectionPending }
        assertEquals(VpnState.IDLE, binder.state)
        connect()
        // After a connect has saved arguments, a newly bound service restores the pending
        // reconnection. The changes start with IDLE, then PAUSED, and end at CONNECTED.
        prefs.reconnectionPending = true
        bind()
        binder.loadState(true)
        val restored = states.await(VpnState.CONNECTED)
        assertEquals(listOf(VpnState.IDLE, VpnState.PAUSED), restored.take(2).map { it.first })
    }

    @Test
    fun debounceMergesValuesAndTheNextBatchWaitsForTheLastOne() {
        // The merge appends new values to the batch still pending, so two debounces within the
        // delay deliver [1, 2] together.
        val debouncer = DebounceExecutor<List<Int>>(Executors.newSingleThreadScheduledExecutor()) { old, new ->
            (old ?: emptyList()) + new
        }
        val batches = LinkedBlockingQueue<List<Int>>()
        val completions = LinkedBlockingQueue<() -> Unit>()
        val action: (List<Int>?, () -> Unit) -> Unit = { batch, onCompleted ->
            batches.put(batch!!)
            completions.put(onCompleted)
        }
        debouncer.debounce(listOf(1), 100, action)
        debouncer.debounce(listOf(2), 100, action)
        assertEquals(listOf(1, 2), batches.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS))
        // Even with no delay, the next batch is held back until the previous action calls its
        // completion, so nothing arrives within 300 ms.
        debouncer.debounce(listOf(3), 0, action)
        assertNull(batches.poll(300, TimeUnit.MILLISECONDS))
        // Calling the first batch's stored completion releases [3].
        completions.take()()
        assertEquals(listOf(3), batches.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS))
    }

    @Test
    fun onDestroyCancelsTheNetworkSubscription() {
        // Creating the service registers exactly one network callback, and onDestroy must remove
        // it.
        assertEquals(1, connectivity.networkCallbacks.size)
        service.onDestroy()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }
}
