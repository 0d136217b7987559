/*
 * Stores the service config as JSON in shared preferences and rebuilds it as ready objects. save
 * writes the plain VpnServiceConfig. read parses it, creates the transport factory by reflection
 * from its class name, and wraps the portal URL in a CaptivePortalChecker. A save must therefore
 * happen before the service reads.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.toolkit.clz.ClassInflateException
import com.google.gson.Gson
import java.io.IOException

/**
 * What the app saves for the service: the transport factory's class name, the captive portal URL
 * (none, no check) and the reconnect settings.
 */
class VpnServiceConfig(
    val transportFactory: String,
    val captivePortalUrl: String?,
    val reconnectSettings: ReconnectSettings
)

/**
 * The saved config with each part built. Every read makes a new instance, including a new factory
 * and checker.
 */
class VpnServiceConfigConcrete(
    val transportFactory: TransportFactory,
    val networkProbeFactory: NetworkProbeFactory,
    val captivePortalChecker: CaptivePortalChecker,
    val reconnectSettings: ReconnectSettings
)

/**
 * The app saves the service config here and the service reads it when it starts.
 */
class VpnConfigController(context: Context, private val gson: Gson) {
    private val prefs = context.getSharedPreferences("unified.vpn.sdk.config", Context.MODE_PRIVATE)

    fun save(config: VpnServiceConfig) {
        prefs.edit().putString(KEY_CONFIG, gson.toJson(config)).commit()
    }

    @Throws(IOException::class, ClassInflateException::class)
    fun read(): VpnServiceConfigConcrete {
        // A missing config is an IOException, so a service that reads before any save fails at
        // this point.
        val json = prefs.getString(KEY_CONFIG, null) ?: throw IOException("No VPN service config saved")
        val config = gson.fromJson(json, VpnServiceConfig::class.java)
        // Any failure here becomes a ClassInflateException: an unknown class, no constructor
        // without arguments, or a class that is not a TransportFactory.
        val transportFactory = try {
            Class.forName(config.transportFactory).getDeclaredConstructor().newInstance() as TransportFactory
        } catch (e: Exception) {
            throw ClassInflateException(e)
        }
        return VpnServiceConfigConcrete(
            transportFactory,
            NetworkProbeFactory(),
            CaptivePortalChecker(config.captivePortalUrl),
            config.reconnectSettings
        )
    }

    companion object {
        private const val KEY_CONFIG = "config"
    }
}
