/*
 * Turns an optional exception into an EventError of name, tracker code and details. A null
 * exception means success: code 0, name "ok" and empty details.
 */
package unified.vpn.sdk

class ReportingExceptionHandlerImpl : ReportingExceptionHandler {

    override fun handle(e: Exception?): EventError {
        var trackerErrorCode: Int
        var errorDetails = ""
        var errorName = "ok"

        if (e != null) {
            trackerErrorCode = VpnException.trackerErrorCode()
            errorDetails = VpnException.formatErrorDetails(e)
            errorName = VpnException.formatTrackerName(e)
            // Only a VpnTransportException whose code passes isTransportError keeps the earlier
            // trackerErrorCode(). Otherwise network changes and captive portals map to 4,
            // cancellation to 6, and everything else to 1.
            trackerErrorCode = when (e) {
                is VpnTransportException -> if (VpnTransportException.isTransportError(e.code)) {
                    trackerErrorCode
                } else {
                    1
                }
                is NetworkChangeVpnException -> 4
                is CaptivePortalException -> 4
                is ConnectionCancelledException -> 6
                else -> 1
            }

            // Names shorter than five characters are replaced, so "Err" becomes "UnknownError".
            if (errorName.isBlank() || errorName.length < 5) {
                errorName = "UnknownError"
            }
        } else {
            trackerErrorCode = 0
        }

        return EventError(errorName, trackerErrorCode, errorDetails)
    }

    /**
     * Null and non-VPN exceptions give false, as do denied or revoked VPN permission.
     */
    fun needNetworkTestOnDisconnect(e: Exception?): Boolean = (e is VpnException &&
            e !is VpnPermissionDeniedException &&
            e !is VpnPermissionRevokedException)
}
