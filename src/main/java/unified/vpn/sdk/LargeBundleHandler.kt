/*
 * Passes a Bundle between processes either unchanged or, past the size limit, as the read end of a
 * pipe. sendLargeBundle and receiveLargeBundle work as a pair. The receiver returns a bundle that
 * lacks the pipe key unchanged.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcel
import android.os.ParcelFileDescriptor
import kotlin.concurrent.thread

/**
 * A bundle too large for one binder transaction travels through a pipe: the sender writes the
 * marshalled bundle on a thread of its own and the receiver reads it back whole.
 */
class LargeBundleHandler {

    fun sendLargeBundle(bundle: Bundle): Bundle {
        val parcel = Parcel.obtain()
        val bytes = try {
            parcel.writeBundle(bundle)
            parcel.marshall()
        } finally {
            parcel.recycle()
        }
        // The limit is 256 × 1024 = 262,144 marshalled bytes. A bundle that marshals to 300,000
        // bytes goes through the pipe instead.
        if (bytes.size <= MAX_TRANSACTION_BYTES) {
            return bundle
        }
        val pipe = ParcelFileDescriptor.createPipe()
        // The write runs on a thread of its own because a pipe write blocks until the reader
        // drains it. Closing the stream gives the reader its end of file.
        thread(name = "LargeBundleWriter") {
            ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { it.write(bytes) }
        }
        return Bundle().apply { putParcelable(KEY_PIPE, pipe[0]) }
    }

    fun receiveLargeBundle(bundle: Bundle): Bundle? {
        @Suppress("DEPRECATION")
        val pipe = bundle.getParcelable<ParcelFileDescriptor>(KEY_PIPE) ?: return bundle
        // readBytes returns only once the writer has closed its end, so the whole bundle arrives
        // at once.
        val bytes = ParcelFileDescriptor.AutoCloseInputStream(pipe).use { it.readBytes() }
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            parcel.readBundle(javaClass.classLoader)
        } finally {
            parcel.recycle()
        }
    }

    companion object {
        private const val KEY_PIPE = "large_bundle_pipe"
        private const val MAX_TRANSACTION_BYTES = 256 * 1024
    }
}
