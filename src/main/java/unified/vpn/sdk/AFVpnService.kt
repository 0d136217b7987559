/*
 * Runs the Android VPN service by creating a UnifiedVpn delegate on first start or bind, then
 * passing lifecycle callbacks, tunnel setup and fd queries to it. The service also passes itself
 * into the delegate under several interface roles (tun factory, reconnect service, foreground
 * host, system VPN). All shared state is the nullable unifiedVpn field. onStartCommand and onBind
 * create it first; onRevoke, onUnbind and the tunnel methods go straight through delegate(), and
 * onDestroy skips the delegate if none was ever made.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.util.Consumer
import com.anchorfree.toolkit.clz.ClassInflateException
import com.anchorfree.toolkit.utils.ObjectHelper
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.Executors

class AFVpnService : VpnService(), VpnTunFactory, ReconnectVpnService, UnifiedForeground, SystemVpn {
    private val vpnRouter: VpnRouter = object : VpnRouter {
        // Unwraps the descriptor's raw fd and reuses the Int overload, so both paths end in
        // VpnService.protect.
        fun bypassSocket(parcelFileDescriptor: ParcelFileDescriptor): Boolean {
            return bypassSocket(parcelFileDescriptor.fd)
        }

        // Excludes the socket from the VPN tunnel.
        override fun bypassSocket(socket: Int): Boolean {
            return protect(socket)
        }
    }
    private var unifiedVpn: UnifiedVpn? = null

    fun delegate(): UnifiedVpn {
        return ObjectHelper.requireNonNull(unifiedVpn)
    }

    /**
     * Both onStartCommand and onBind call this because either can be the first entry point; the
     * null check makes later calls no-ops.
     */
    private fun ensureDelegate() {
        if (unifiedVpn == null) {
            // DepsLocator is initialised before provide() fetches Gson, so it must stay ahead of
            // the lookup below.
            DepsLocator.instance().init(applicationContext)
            try {
                // Two separate single-thread schedulers are made: this one is the context handler,
                // the unnamed one below is the delegate's second executor.
                val contextHandler = Executors.newSingleThreadScheduledExecutor()
                val gson = DepsLocator.instance().provide(Gson::class.java)
                // The config is read once here, and its captivePortalChecker is passed on to
                // ServiceCredentials, so both get the same config.
                val config = VpnConfigController(applicationContext, gson)
                    .read()
                unifiedVpn = UnifiedVpn(
                    applicationContext,
                    contextHandler,
                    Executors.newSingleThreadScheduledExecutor(),
                    vpnRouter,
                    this@AFVpnService,
                    this@AFVpnService,
                    this@AFVpnService,
                    ServicePermissions(this@AFVpnService),
                    ReconnectionPrefsImpl(this@AFVpnService),
                    config,
                    this@AFVpnService,
                    ServiceCredentials(
                        applicationContext,
                        gson,
                        vpnRouter,
                        config.captivePortalChecker
                    ),
                    ConnectionReportingConfig.defaultConfig()
                )
            } catch (e: ClassInflateException) {
                // Checked inflate and read failures become unchecked and escape onStartCommand or
                // onBind, leaving unifiedVpn null for the next attempt.
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureDelegate()
        delegate().onStartCommand(intent, flags, startId)
        // The restart mode returned to Android comes from super, not from the delegate.
        return super.onStartCommand(intent, flags, startId)
    }


    override fun onDestroy() {
        // Goes through performSafe so a service destroyed before any start or bind does not call
        // delegate() on a null field.
        performSafe(UnifiedVpn::onDestroy)
        super.onDestroy()
    }

    override fun onRevoke() {
        delegate().onRevoke()
    }

    override fun onBind(intent: Intent?): IBinder {
        ensureDelegate()
        return delegate().getBinder(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        delegate().onUnbind(intent)
        return super.onUnbind(intent)
    }

    override fun createVpnTunParams(credentials: CredentialsResponse): VpnTunParams {
        // A fresh VpnService.Builder gets the credentials' app allow/deny policy before being
        // wrapped into params.
        val builder = Builder()
        delegate().applyAllowedOrDisallowedApps(credentials.appPolicy, builder)
        return VpnTunParams(builder)
    }

    @Throws(VpnException::class)
    override fun establish(vpnTunParams: VpnTunParams): ParcelFileDescriptor? {
        return delegate().establish(vpnTunParams)
    }

    @Throws(WrongStateException::class)
    override fun getExistingFd(): Int {
        return delegate().getExistingFd()
    }

    @SuppressLint("IconColors")
    override fun startForeground(notificationData: Notification) {
        // Uses the same fixed id on every call, so later calls replace the shown notification
        // instead of adding another.
        startForeground(3333, notificationData)
    }

    override fun prepareIntent(context: Context): Intent? {
        // VpnService.prepare returns null once the user has already granted VPN consent, otherwise
        // the consent intent.
        return prepare(context)
    }

    @Throws(VpnException::class)
    override fun establishVpnService(): Boolean {
        return delegate().establishVpnService()
    }

    // Runs the action only if the delegate has already been created.
    private fun performSafe(consumer: Consumer<UnifiedVpn>) {
        val vpn = unifiedVpn
        if (vpn != null) {
            consumer.accept(vpn)
        }
    }

    override fun isAlwaysOnCompat(): Boolean {
        // isAlwaysOn and isLockdownEnabled exist from API 29 (Q); on older devices both report
        // false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isAlwaysOn
        } else false
    }

    override fun isLockdownEnabledCompat(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isLockdownEnabled
        } else false
    }

    companion object {
        const val EXTRA_RESTORING = "extra:restoring"
        private val logger = Logger.create("AFVpnService")
    }
}
