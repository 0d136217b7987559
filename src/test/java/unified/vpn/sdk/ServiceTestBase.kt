/*
 * Gives each test a newly created and bound service, a saved config, a loopback UDP server, and
 * helpers to build sessions, connect and wait for answers. setUp saves the config before bind,
 * because the service reads it while it is created or bound. The state recorder is registered on
 * every bind, so tests read state changes in order.
 */
package unified.vpn.sdk

import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import host.ShadowTunBuilder
import host.ShadowTunVpnService
import host.UdpServer
import host.UdpTransport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/**
 * A client of a Robolectric-built AFVpnService: the saved config names the UDP transport stand-in,
 * consent is given, and a loopback server stand-in answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class])
abstract class ServiceTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val server = UdpServer()
    protected val states = StateRecorder()
    protected lateinit var service: AFVpnService
    protected lateinit var binder: IVpnControlService

    @Before
    fun setUp() {
        saveConfig(null)
        // A null prepare result means consent already exists, so starts need no consent screen.
        ShadowVpnService.setPrepareResult(null)
        bind()
    }

    @After
    fun tearDown() = server.close()

    /**
     * The transport factory is named by its class so that the service can build it by reflection.
     * A null captivePortalUrl turns the portal check off.
     */
    protected fun saveConfig(captivePortalUrl: String?) = VpnConfigController(app, Gson()).save(
        VpnServiceConfig(UdpTransport.Factory::class.java.name, captivePortalUrl, ReconnectSettings(true, 0))
    )

    protected fun bind() {
        service = Robolectric.buildService(AFVpnService::class.java).create().get()
        // asInterface on a binder from the same process returns the local object, so the calls run
        // directly in the service.
        binder = IVpnControlService.Stub.asInterface(service.onBind(Intent()))
        binder.listenVpnState(states)
    }

    protected fun session(
        apps: List<String> = emptyList(),
        policy: Int = 0,
        killSwitch: Boolean = false,
        server: String = this.server.address
    ) = Bundle().apply {
        // Every session uses reason a_app. The defaults give policy 0, no apps, no kill switch and
        // this test's server address.
        val request = VpnSessionRequest("a_app", AppPolicy(policy, apps), killSwitch, server)
        putString(VpnCredentialsSerializer.KEY_SESSION, Gson().toJson(request))
    }

    protected fun connect(bundle: Bundle = session()) {
        val callback = Callback()
        binder.start(bundle, callback)
        // A null error means the start succeeded, and the state must then reach CONNECTED.
        assertNull(callback.await())
        states.await(VpnState.CONNECTED)
    }

    /**
     * Checks every 20 ms and fails once TIMEOUT_MS has passed.
     */
    protected fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + TIMEOUT_MS
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Lets a test block until the service answers once. It then returns the error, or null on
     * success.
     */
    class Callback : IRemoteCompletableCallback.Stub() {
        private val done = CountDownLatch(1)

        /**
         * The answering thread writes the error and the test thread reads it after the latch
         * opens.
         */
        @Volatile
        private var error: VpnException? = null

        override fun onComplete() = done.countDown()

        override fun onError(e: ExceptionContainer) {
            error = e.exception
            done.countDown()
        }

        fun await(): VpnException? {
            assertTrue("no answer", done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS))
            return error
        }
    }

    class StateRecorder : IRemoteVpnStateListener.Stub() {
        private val changes = LinkedBlockingQueue<Pair<VpnState, VpnException?>>()

        /**
         * Every change is queued with its exception unwrapped, so await hands them out in the
         * order they arrived.
         */
        override fun vpnStateChanged(state: VpnState, e: ExceptionContainer?) {
            changes.add(state to e?.exception)
        }

        /**
         * The changes up to and with the first that reaches the state.
         */
        fun await(state: VpnState): List<Pair<VpnState, VpnException?>> {
            val taken = mutableListOf<Pair<VpnState, VpnException?>>()
            // Takes changes until the last one taken is the wanted state. Taken changes are gone
            // for the next await. For example, awaiting CONNECTED over PAUSED, CONNECTED returns
            // both. A wait longer than TIMEOUT_MS fails and names everything taken so far.
            while (taken.lastOrNull()?.first != state) {
                taken += checkNotNull(changes.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS)) { "no $state in $taken" }
            }
            return taken
        }
    }

    companion object {
        /**
         * Ten seconds, shared by the helpers and by the tests' own polls.
         */
        const val TIMEOUT_MS = 10_000L
    }
}
