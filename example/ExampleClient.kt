// Example client: what an app does with the VPN service, run under Robolectric (the Android host
// here) with the stand-ins of stubs/host. Run it as the README says; -Dapps=a,b names the apps
// that use the VPN (the example's own app by default).
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import host.ShadowTunBuilder
import host.ShadowTunVpnService
import host.UdpServer
import host.UdpTransport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import unified.vpn.sdk.*

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class])
class ExampleClient {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The apps come from the comma-separated apps system property. Without it, only this
        // application's own package is listed.
        val apps = System.getProperty("apps")?.split(',') ?: listOf(app.packageName)
        // use closes the server when the block ends, including when a check below throws.
        UdpServer().use { server ->
            println("1. save the service config that names the transport")
            // ReconnectSettings(true, 1000) makes the service show PAUSED while a reconnection
            // waits, and wait 1000 ms before starting again.
            VpnConfigController(app, Gson()).save(
                VpnServiceConfig(UdpTransport.Factory::class.java.name, null, ReconnectSettings(true, 1000))
            )
            println("2. give VPN consent")
            // With a null prepare result, VpnService.prepare reports consent as already given, so
            // no consent activity is needed.
            ShadowVpnService.setPrepareResult(null)
            println("3. bind the service and listen (server stand-in at ${server.address})")
            // create() runs the service's onCreate before its binder is taken.
            val service = Robolectric.buildService(AFVpnService::class.java).create().get()
            val vpn = IVpnControlService.Stub.asInterface(service.onBind(Intent()))
            val connected = CountDownLatch(1)
            // Counts down on every IDLE notice, so the final wait passes only once two notices
            // have arrived.
            val idle = CountDownLatch(2)
            vpn.listenVpnState(object : IRemoteVpnStateListener.Stub() {
                override fun vpnStateChanged(state: VpnState, e: ExceptionContainer?) {
                    println("   state: $state ${e?.exception ?: ""}")
                    if (state == VpnState.CONNECTED) connected.countDown()
                    if (state == VpnState.IDLE) idle.countDown()
                }
            })
            vpn.listenMessages(object : IRemoteServerMessageListener.Stub() {
                override fun onServerMessage(message: String) = println("   server message: $message")
            })
            vpn.listenTraffic(object : IRemoteTrafficListener.Stub() {
                override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) = println("   traffic: $bytesTx sent, $bytesRx received")
            })
            println("4. start a session for the apps $apps")
            // The server address ties the session to the UDP server opened above.
            val session = VpnSessionRequest("a_app", AppPolicy(1, apps), false, server.address)
            // The session request reaches the service as JSON under KEY_SESSION.
            val extra = Bundle().apply { putString(VpnCredentialsSerializer.KEY_SESSION, Gson().toJson(session)) }
            vpn.start(extra, object : IRemoteCompletableCallback.Stub() {
                override fun onComplete() = println("   started")

                override fun onError(e: ExceptionContainer) = println("   start failed: ${e.exception}")
            })
            // If CONNECTED is not heard within ten seconds, check throws IllegalStateException and
            // the test fails.
            check(connected.await(10, TimeUnit.SECONDS)) { "not connected" }
            server.send("Welcome to the example server")
            // Gives the server message and traffic updates time to reach the listeners before the
            // status is read.
            Thread.sleep(500)
            val status = vpn.connectionStatus
            println("5. connection: ${status.protocol} to ${status.server}, attempt ${status.attemptId}")
            println("   traffic: ${vpn.trafficStats}")
            println("6. stop")
            // No completion callback is passed; the IDLE notice shows that the stop has finished.
            vpn.stop("a_user", null)
            check(idle.await(10, TimeUnit.SECONDS)) { "not stopped" }
        }
    }
}
