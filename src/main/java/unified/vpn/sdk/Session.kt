/*
 * Defines the request a client starts a session with and the credentials derived from it.
 * VpnCredentialsSerializer moves them across the binder as Gson JSON strings under fixed Bundle
 * keys, so both sides must use the same key names.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson

/**
 * Which apps use the VPN: policy 1 only those in appList, policy 2 all but those, else all apps.
 */
data class AppPolicy(val policy: Int, val appList: List<String>)

/**
 * What a client starts a session with: the start reason, the app policy, the kill switch and the
 * VPN server, as "host:port".
 */
data class VpnSessionRequest(
    val reason: String,
    val appPolicy: AppPolicy,
    private val killSwitch: Boolean,
    val server: String
) {
    /**
     * The field is private, so this getter is the only way to read it. Gson still writes and reads
     * it under the field name killSwitch.
     */
    fun getKillSwitchEnabled() = killSwitch
}

data class CredentialsResponse(val appPolicy: AppPolicy, val server: String)

data class VpnCredentialsRequest(val sessionRequest: VpnSessionRequest, val credentials: CredentialsResponse)

/**
 * Carries sessions and credentials across the binder as JSON in a Bundle.
 */
class VpnCredentialsSerializer(private val gson: Gson) {

    /**
     * Gives null when the bundle has no session string.
     */
    fun sessionFromBundle(bundle: Bundle): VpnSessionRequest? =
        bundle.getString(KEY_SESSION)?.let { gson.fromJson(it, VpnSessionRequest::class.java) }

    /**
     * A null response still yields a bundle, which holds a null string under the credentials key.
     */
    fun responseToBundle(response: CredentialsResponse?): Bundle =
        Bundle().apply { putString(KEY_CREDENTIALS, response?.let(gson::toJson)) }

    companion object {
        const val KEY_SESSION = "session"
        const val KEY_CREDENTIALS = "credentials"
    }
}
