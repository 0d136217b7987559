/*
 * Drives the VPN service through its binder against a loopback UDP server and checks the outcome
 * of each call: start and stop walk the states and open or close the tunnel, restart and
 * updateConfig change servers, listeners get traffic and server text until removed, and failures
 * end in IDLE with their error. Each call's outcome is awaited on a Callback, which gives null on
 * success or the exception, and state changes on states.await, which yields state and error pairs,
 * so assertions run only after the asynchronous work is reported. Host shadows expose the tunnel's
 * apps for checking.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import host.ShadowTunBuilder
import host.UdpServer
import host.UdpTransport
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class SessionTest : ServiceTestBase() {

    @Test
    fun startPassesEachStateAndOpensTheTunnelForThePolicyApps() {
        // Taken before the start, so a startVpnTimestamp at or after it must have been set by this
        // start and not be left over.
        val before = System.currentTimeMillis()
        val callback = Callback()
        // The builder shadow throws for an uninstalled package, so this start only succeeds if the
        // service skips not.installed, and the check below then expects just the test's own
        // package.
        binder.start(session(listOf("not.installed", app.packageName), policy = 1), callback)
        assertNull(callback.await())
        // The states reported up to CONNECTED must match this list exactly, so a skipped, repeated
        // or reordered step fails.
        assertEquals(
            listOf(VpnState.IDLE, VpnState.CONNECTING_PERMISSIONS, VpnState.CONNECTING_CREDENTIALS,
                VpnState.CONNECTING_VPN, VpnState.CONNECTED),
            states.await(VpnState.CONNECTED).map { it.first }
        )
        // lastEstablished is the builder whose establish ran last, here the tunnel this start
        // opened.
        assertEquals(listOf(app.packageName), ShadowTunBuilder.lastEstablished!!.allowedApps)
        assertTrue(binder.startVpnTimestamp >= before)
        val status = binder.connectionStatus
        assertEquals(server.address, status.server)
        // The server must appear both as the status server and in the extras under
        // extra:server-name.
        assertEquals(server.address, status.extras.getString("extra:server-name"))
        // Only a non-empty id is required; any value passes.
        assertNotEquals("", status.attemptId)
    }

    @Test
    fun stopClosesTheTunnelAndEndsIdle() {
        // A second policy value with only an uninstalled package must still connect.
        connect(session(listOf("not.installed"), policy = 2))
        // A non-negative descriptor shows the service holds an open tunnel before the stop.
        assertTrue(service.getExistingFd() >= 0)
        val callback = Callback()
        binder.stop("a_user", callback)
        assertNull(callback.await())
        // single() fails if the stop reports anything besides one IDLE, and the null second part
        // means it ended without an error.
        assertEquals(VpnState.IDLE to null, states.await(VpnState.IDLE).single())
        // Once stopped, asking for the tunnel descriptor must throw rather than return a stale
        // one.
        assertThrows(WrongStateException::class.java) { service.getExistingFd() }
        assertTrue(shadowOf(service).isForegroundStopped)
        // Zero marks that no session is running.
        assertEquals(0L, binder.startVpnTimestamp)
        // A second session checks that a stop with a null callback still ends in IDLE.
        connect()
        binder.stop("a_user", null)
        states.await(VpnState.IDLE)
    }

    @Test
    fun restartAndUpdateConfigMoveTheSessionToAnotherServer() {
        // A second loopback server gives the session somewhere to move; use closes it even when an
        // assertion fails.
        UdpServer().use { other ->
            connect()
            val update = Callback()
            // updateConfig keeps the session up but points it at the other server, as the status
            // then shows.
            binder.updateConfig(session(server = other.address), update)
            assertNull(update.await())
            assertEquals(other.address, binder.connectionStatus.server)
            val restart = Callback()
            // Restarting with the default session brings it back to the first server.
            binder.restart(session(), restart)
            assertNull(restart.await())
            assertEquals(server.address, binder.connectionStatus.server)
            binder.stop("a_user", null)
            states.await(VpnState.IDLE)
            // With the session stopped there is nothing to update, so updateConfig must fail
            // through its callback with WrongStateException.
            val wrongState = Callback()
            binder.updateConfig(session(), wrongState)
            assertTrue(wrongState.await() is WrongStateException)
        }
    }

    @Test
    fun trafficAndServerMessagesReachTheListenersUntilRemoved() {
        // Only the received byte totals are kept.
        val traffic = LinkedBlockingQueue<Long>()
        val messages = LinkedBlockingQueue<String>()
        val trafficListener = object : IRemoteTrafficListener.Stub() {
            override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
                traffic.add(bytesRx)
            }
        }
        val messageListener = object : IRemoteServerMessageListener.Stub() {
            override fun onServerMessage(message: String) {
                messages.add(message)
            }
        }
        // Registered before connect, so the first traffic updates are seen too.
        binder.listenTraffic(trafficListener)
        binder.listenMessages(messageListener)
        connect()
        waitUntil { traffic.any { it > 0 } }
        // Received totals only grow, so the stats must equal the largest total a listener was
        // given.
        assertEquals(traffic.max(), binder.trafficStats.bytesRx)
        // The server sends to the last client that pinged it, which is the transport's socket.
        server.send("hello")
        // poll gives null after TIMEOUT_MS, which then fails the comparison.
        assertEquals("hello", messages.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS))
        binder.removeTrafficListener(trafficListener)
        binder.removeMessageListener(messageListener)
        // Cleared after removal so that only updates arriving later would count.
        traffic.clear()
        server.send("again")
        // There is no event to wait for when nothing should arrive, so the test sleeps through
        // several ping rounds before expecting both queues to be empty.
        Thread.sleep(500)
        assertTrue(traffic.isEmpty() && messages.isEmpty())
    }

    @Test
    fun gettersAnswerFromTheSession() {
        connect()
        // The start credentials come back as a bundle whose credentials entry is JSON; its server
        // must be the one the session named.
        val credentials = binder.lastStartCredentials!!.getString(VpnCredentialsSerializer.KEY_CREDENTIALS)
        assertEquals(server.address, Gson().fromJson(credentials, CredentialsResponse::class.java).server)
        // logDump is a file path, and the log must record the move to CONNECTED.
        assertTrue(File(binder.logDump!!).readText().contains("StateHolder update state to CONNECTED"))
        // More than two scans means counting has run past the first exchange before the per-server
        // count is read.
        waitUntil { binder.sessionScannedConnectionsCount > 2 }
        val scanned = binder.getScannedConnectionsCount(server.address)
        binder.resetScannedConnectionsCount()
        // Compared with less-than rather than zero, since pings keep counting after the reset.
        assertTrue(binder.getScannedConnectionsCount(server.address) < scanned)
    }

    @Test
    fun operationsReachTheTransport() {
        connect()
        // The bundle stored under code 7 is what the later bundle operation with the same code
        // returns, together with the performance test entry.
        binder.callVoidOperation(7, Bundle().apply { putString("key", "value") })
        binder.startPerformanceTest(server.address, "short")
        val answer = binder.callBundleOperation(7, Bundle())
        assertEquals("value", answer.getString("key"))
        // The performance test entry joins the address and the config with a space, e.g. the
        // server address followed by " short".
        assertEquals("${server.address} short", answer.getString(UdpTransport.KEY_PERFORMANCE_TEST))
        binder.abortPerformanceTest()
        // After the abort the entry is absent, so getString gives null.
        assertNull(binder.callBundleOperation(7, Bundle()).getString(UdpTransport.KEY_PERFORMANCE_TEST))
    }

    @Test
    fun bypassSocketProtectsTheDescriptor() {
        val pipe = ParcelFileDescriptor.createPipe()
        // The read end of a fresh pipe is an open descriptor, so the service shadow's protect
        // accepts it.
        assertTrue(binder.bypassSocket(pipe[0]))
    }

    @Test
    fun revokeClosesTheTunnelAndEndsIdleWithTheError() {
        connect()
        // Revocation is reached twice, once as LAST_CALL_TRANSACTION on the binder that onBind
        // returns and once by calling onRevoke directly, and both times it must end in IDLE with
        // VpnPermissionRevokedException.
        service.onBind(null).transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0)
        assertTrue(states.await(VpnState.IDLE).single().second is VpnPermissionRevokedException)
        assertThrows(WrongStateException::class.java) { service.getExistingFd() }
        // Reconnecting shows the service can start again after a revoke.
        connect()
        service.onRevoke()
        assertTrue(states.await(VpnState.IDLE).single().second is VpnPermissionRevokedException)
    }

    @Test
    fun startAndStopInTheWrongStateFail() {
        val stop = Callback()
        // With nothing running, stop fails through its callback.
        binder.stop("a_user", stop)
        assertTrue(stop.await() is WrongStateException)
        connect()
        val start = Callback()
        // A second start while connected must fail and leave the live session CONNECTED.
        binder.start(session(), start)
        assertTrue(start.await() is WrongStateException)
        assertEquals(VpnState.CONNECTED, binder.state)
    }

    @Test
    fun startWithoutConsentIsDeniedAndEndsIdle() {
        // A non-null prepare intent means the user has not consented yet, so the start must be
        // denied.
        ShadowVpnService.setPrepareResult(android.content.Intent())
        val callback = Callback()
        binder.start(session(), callback)
        assertTrue(callback.await() is VpnPermissionDeniedException)
        states.await(VpnState.IDLE)
        // The denial must also be the error attached to the final IDLE, not only the callback's
        // result.
        assertTrue(states.await(VpnState.IDLE).last().second is VpnPermissionDeniedException)
    }

    @Test
    fun captivePortalStopsTheStartUnlessItAnswers204() {
        // The handler reads code on each request, so changing it later changes the portal's answer
        // without restarting it.
        var code = 200
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        val portal = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        portal.createContext("/") { exchange ->
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        portal.start()
        try {
            saveConfig("http://${server.address.substringBeforeLast(':')}:${portal.address.port}/")
            bind()
            val callback = Callback()
            binder.start(session(), callback)
            // An answer of 200 counts as a captive portal and stops the start.
            assertTrue(callback.await() is CaptivePortalException)
            // With 204 the check passes and connect must succeed.
            code = 204
            connect()
        } finally {
            // In finally so the portal's port is freed even after a failed assertion; stop(0) does
            // not wait for open exchanges.
            portal.stop(0)
        }
    }

    @Test
    fun largeSessionTravelsThroughAPipe() {
        // Twenty thousand package names, enough that the handler takes the session out of the
        // bundle, as the next check requires.
        val apps = List(20_000) { "app.number$it" }
        val handler = LargeBundleHandler()
        val sent = handler.sendLargeBundle(session(apps))
        // A missing session key shows the payload went through the pipe and not inside the bundle.
        assertFalse(sent.containsKey(VpnCredentialsSerializer.KEY_SESSION))
        // Robolectric's pipe is a file, so each side reads only once the writer is done.
        val writerDone = { Thread.getAllStackTraces().keys.none { it.name == "LargeBundleWriter" } }
        // Waits for the thread named LargeBundleWriter to end, so the pipe holds the whole session
        // before the service reads it.
        waitUntil(writerDone)
        connect(sent)
        val answer = binder.lastStartCredentials!!
        // The same wait applies to the answer, whose large credentials are written back through a
        // pipe.
        waitUntil(writerDone)
        val credentials = handler.receiveLargeBundle(answer)!!.getString(VpnCredentialsSerializer.KEY_CREDENTIALS)
        // The full app list, uninstalled names included, must survive both trips in order.
        assertEquals(apps, Gson().fromJson(credentials, CredentialsResponse::class.java).appPolicy.appList)
    }
}
