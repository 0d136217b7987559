/*
 * Checks for a captive portal, turns a session request into the credentials a transport starts
 * with, and stores the request so it can be read back later. CaptivePortalChecker makes the
 * network check that ServiceCredentials passes through. The check sends one request to the
 * configured URL and accepts only an empty 204 answer. Saving and loading use one preferences key,
 * so a load returns the request saved last.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.bolts.Task
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the configured URL for its empty 204 answer: anything else means a captive portal. Without
 * a URL there is no check.
 */
class CaptivePortalChecker(private val url: String?) {

    @Throws(CaptivePortalException::class)
    fun check() {
        // A null URL turns the check off, so check returns without any network traffic.
        if (url == null) {
            return
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Redirects are not followed. A portal that redirects is therefore seen by its own 3xx
            // code, which is not 204, so the check throws.
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                throw CaptivePortalException()
            }
        } catch (e: IOException) {
            // A timeout or failed connection counts as a portal too. An unreachable check URL
            // throws the same CaptivePortalException as a wrong answer.
            throw CaptivePortalException()
        } finally {
            // This runs after a good answer and after either throw, so the connection is always
            // released.
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 5000
    }
}

/**
 * Checks for a captive portal, gives the credentials for a session and keeps its start arguments,
 * so that an always-on start or a restored reconnection can start it again without the client.
 */
class ServiceCredentials(
    context: Context,
    private val gson: Gson,
    vpnRouter: VpnRouter,
    private val captivePortalChecker: CaptivePortalChecker
) {
    private val prefs = context.getSharedPreferences("unified.vpn.sdk.credentials", Context.MODE_PRIVATE)

    @Throws(CaptivePortalException::class)
    fun checkCaptivePortal() = captivePortalChecker.check()

    /**
     * The request alone gives the credentials: its app policy and server are copied into the
     * response, with no network call.
     */
    fun credentials(request: VpnSessionRequest) =
        VpnCredentialsRequest(request, CredentialsResponse(request.appPolicy, request.server))

    fun saveStartArguments(request: VpnSessionRequest) {
        // commit writes synchronously, so the arguments are stored before this returns. Each save
        // replaces the one before.
        prefs.edit().putString(KEY_START_ARGUMENTS, gson.toJson(request)).commit()
    }

    /**
     * Reads and parses on a background thread. The task's result is null when nothing was saved.
     */
    fun loadStartArgumentsTask(): Task<VpnSessionRequest?> = Task.callInBackground {
        prefs.getString(KEY_START_ARGUMENTS, null)?.let { gson.fromJson(it, VpnSessionRequest::class.java) }
    }

    companion object {
        private const val KEY_START_ARGUMENTS = "start_arguments"
    }
}
