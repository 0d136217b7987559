// Stand-in for the tunnel device, which Robolectric lacks: a shadow of VpnService.Builder keeps
// the addresses and apps it is given (an app that is not installed is NameNotFoundException, as on
// a device) and establishes a pipe as the tunnel; the service shadow answers protect(int) for an
// open descriptor.
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private var writeEnd: ParcelFileDescriptor? = null
    val addresses = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        // Any text is kept here, while the platform builder throws IllegalArgumentException for a
        // malformed address or prefix.
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        allowedApps += packageName
        return builder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        disallowedApps += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Never null here, while the platform's establish returns null when the app is not
        // prepared.
        val pipe = ParcelFileDescriptor.createPipe()
        writeEnd = pipe[1]
        lastEstablished = this
        return pipe[0]
    }

    companion object {
        @Volatile
        var lastEstablished: ShadowTunBuilder? = null
    }
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: Int) = File("/proc/self/fd/$socket").exists()
}
