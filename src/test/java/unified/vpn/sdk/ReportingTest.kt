/*
 * Checks what the service reports to clients. It covers the connection start and end events with
 * their reason, error, status and probes, and the consent flow through the shadow activity for
 * both answers from the user. It also covers how ReportingExceptionHandlerImpl names and codes
 * each kind of error and decides when a disconnect needs a network test.
 */
package unified.vpn.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class ReportingTest : ServiceTestBase() {

    @Test
    @Suppress("DEPRECATION")
    fun connectionStartAndEndReachTheVpnCallbacks() {
        val events = LinkedBlockingQueue<Bundle>()
        // Each event arrives as a Bundle nested under the key arg. The queue keeps events in
        // order, so the polls line up with connect, stop and crash.
        binder.listenVpnCallback(object : IRemoteVpnDataCallback.Stub() {
            override fun onVpnCall(bundle: Bundle) {
                events.add(bundle.getParcelable("arg")!!)
            }
        })
        connect()
        val start = events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)!!
        // A start reports the session's reason a_app and the error ok, and its status carries the
        // server the session asked for.
        assertEquals(listOf("connection_start", "a_app", "ok"), listOf("event", "reason", "error").map(start::getString))
        assertEquals(server.address, start.getParcelable<ConnectionStatus>("connection_status")!!.server)
        binder.stop("a_user", null)
        val stop = events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)!!
        assertEquals(listOf("connection_end", "a_user", "ok"), listOf("event", "reason", "error").map(stop::getString))
        // A stop by the user carries no network probes, unlike the crash below.
        assertFalse(stop.containsKey("network_probes"))
        connect()
        // The second connection's start event is dropped, so the next poll sees the crash.
        events.take()
        binder.crashVpn()
        // A crash is named by its class and coded with the transport tracker code. It has a
        // duration and brings probes that include a UDP probe of the session's server.
        val crash = events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)!!
        assertEquals("VpnTransportException", crash.getString("error"))
        assertEquals(VpnException.trackerErrorCode(), crash.getInt("error_code"))
        assertTrue(crash.getLong("duration_ms") >= 0)
        assertTrue(crash.getStringArrayList("network_probes")!!.any { it.startsWith("udp ${server.address}") })
    }

    @Test
    fun requestVpnPermissionAsksTheUserWhenConsentIsMissing() {
        val atOnce = Callback()
        // With consent already given, the callback completes at once, without any activity.
        binder.requestVpnPermission(atOnce)
        assertNull(atOnce.await())
        // From here on, prepare returns an intent. Each request then launches the shadow activity,
        // which the test builds by hand and answers with the given result.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            val callback = Callback()
            binder.requestVpnPermission(callback)
            val started = shadowOf(app).nextStartedActivity
            val activity = Robolectric.buildActivity(StartVPNServiceShadowActivity::class.java, started).create().get()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, result, null)
            val error = callback.await()
            // RESULT_OK completes with no error, and RESULT_CANCELED yields
            // VpnPermissionDeniedException. Either way the activity finishes.
            assertTrue(if (result == Activity.RESULT_OK) error == null else error is VpnPermissionDeniedException)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun reportingHandlerNamesAndCodesEachKindOfError() {
        class Err : Exception()
        val handler = ReportingExceptionHandlerImpl()
        // No exception is reported as ok, with code 0 and empty details.
        assertEquals(EventError("ok", 0, ""), handler.handle(null))
        assertEquals(
            EventError("VpnTransportException", VpnException.trackerErrorCode(), "down"),
            handler.handle(VpnTransportException(5, "down"))
        )
        // A transport exception with code 0 fails isTransportError, so it gets 1 like the
        // unrelated IllegalStateException. A network change and a captive portal both get 4, and a
        // cancelled connection gets 6.
        val codes = listOf(
            VpnTransportException(0, "not the engine's"), NetworkChangeVpnException(), CaptivePortalException(),
            ConnectionCancelledException(), IllegalStateException("other")
        ).map { handler.handle(it).code }
        assertEquals(listOf(1, 4, 4, 6, 1), codes)
        // A class the handler does not know is named UnknownError.
        assertEquals("UnknownError", handler.handle(Err()).name)
        // Among these, only the network change asks for a network test. The permission errors and
        // a null error do not.
        assertTrue(handler.needNetworkTestOnDisconnect(NetworkChangeVpnException()))
        assertFalse(handler.needNetworkTestOnDisconnect(VpnPermissionDeniedException()))
        assertFalse(handler.needNetworkTestOnDisconnect(VpnPermissionRevokedException()))
        assertFalse(handler.needNetworkTestOnDisconnect(null))
    }
}
