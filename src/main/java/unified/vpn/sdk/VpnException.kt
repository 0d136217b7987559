/*
 * Defines the base exception for VPN failures, its subclasses, and helpers used when an error is
 * reported. cast and fromReason produce VpnExceptions. trackerErrorCode, formatErrorDetails and
 * formatTrackerName give the code, the message and the name that a report uses.
 */
package unified.vpn.sdk

open class VpnException @JvmOverloads constructor(
    message: String?,
    cause: Throwable? = null
) : Exception(message, cause) {

    companion object {
        // Tracker code of a failure that the protocol engine itself reports.
        private const val TRANSPORT_TRACKER_CODE = 2

        /**
         * A VpnException is returned as it is; anything else is wrapped.
         */
        @JvmStatic
        fun cast(t: Throwable): VpnException = t as? VpnException ?: VpnException(t.toString(), t)

        /**
         * Only the reason a_network maps to an exception. Any other reason gives null.
         */
        @JvmStatic
        fun fromReason(reason: String): VpnException? =
            if (reason == "a_network") NetworkChangeVpnException() else null

        @JvmStatic
        fun trackerErrorCode() = TRANSPORT_TRACKER_CODE

        /**
         * A null message becomes an empty string.
         */
        @JvmStatic
        fun formatErrorDetails(e: Exception): String = e.message.orEmpty()

        /**
         * Uses the simple class name. For example, VpnTransportException(5, "down") gives
         * "VpnTransportException".
         */
        @JvmStatic
        fun formatTrackerName(e: Exception): String = e.javaClass.simpleName
    }
}

class VpnTransportException(val code: Int, message: String) : VpnException(message) {
    companion object {
        /**
         * The protocol engine reports its own failures with positive codes.
         */
        @JvmStatic
        fun isTransportError(code: Int) = code > 0
    }
}

class NetworkChangeVpnException : VpnException("Network changed")

class CaptivePortalException : VpnException("Captive portal detected")

class ConnectionCancelledException : VpnException("Connection cancelled")

class VpnPermissionDeniedException : VpnException("VPN permission denied")

class VpnPermissionRevokedException : VpnException("VPN permission revoked")

class VpnPermissionNotGrantedExeption : VpnException("VPN permission not granted")

class WrongStateException(message: String) : VpnException(message)
