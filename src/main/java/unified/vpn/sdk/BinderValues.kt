/*
 * Parcelable forms of the values that the service's binder interface hands to clients: session
 * state, traffic counts, connection status, errors and the reconnect notification. Each type
 * writes its fields in a fixed order. Its CREATOR, built by parcelableCreator, reads them back in
 * that same order. A field added on one side must therefore be added at the same place on the
 * other.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * Builds the CREATOR that the generated binder code reads each value below with.
 */
inline fun <reified T> parcelableCreator(crossinline read: (Parcel) -> T): Parcelable.Creator<T> =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = read(source)
        // Parcel.Creator requires newArray; it returns an array of nulls of the requested size.
        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }

enum class VpnState : Parcelable {
    IDLE, CONNECTING_PERMISSIONS, CONNECTING_CREDENTIALS, CONNECTING_VPN, CONNECTED, PAUSED;

    override fun describeContents() = 0

    /**
     * Only the ordinal is written, so the declaration order of the constants is the wire format.
     * Reordering them changes which state a written number reads back as.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(ordinal)

    companion object {
        @JvmField
        val CREATOR = parcelableCreator { entries[it.readInt()] }
    }
}

data class TrafficStats(val bytesTx: Long, val bytesRx: Long) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(bytesTx)
        dest.writeLong(bytesRx)
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator { TrafficStats(it.readLong(), it.readLong()) }
    }
}

data class ConnectionAttemptId(val id: String) {
    companion object {
        @JvmField
        val NULL = ConnectionAttemptId("")

        /**
         * Each call yields a new random UUID string, so every attempt gets an id of its own.
         */
        fun generateId() = ConnectionAttemptId(UUID.randomUUID().toString())
    }
}

/**
 * What the transport reports of its connection; the service tags it with the attempt id and its
 * own extras before a client gets it.
 */
class ConnectionStatus(
    val protocol: String,
    val server: String,
    val attemptId: String = "",
    val extras: Bundle = Bundle()
) : Parcelable {
    /**
     * Returns a copy with the attempt id set; the copy shares the extras Bundle with this instance
     * rather than copying it.
     */
    fun with(attemptId: ConnectionAttemptId) = ConnectionStatus(protocol, server, attemptId.id, extras)

    /**
     * The extras are copied before putAll, so this instance keeps its own. A key in more replaces
     * the same key already present.
     */
    fun addExtras(more: Bundle) =
        ConnectionStatus(protocol, server, attemptId, Bundle(extras).apply { putAll(more) })

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(protocol)
        dest.writeString(server)
        dest.writeString(attemptId)
        dest.writeBundle(extras)
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator {
            ConnectionStatus(
                it.readString()!!,
                it.readString()!!,
                it.readString()!!,
                it.readBundle(ConnectionStatus::class.java.classLoader)!!
            )
        }
    }
}

/**
 * Carries a VpnException to a client, serialized.
 */
class ExceptionContainer(val exception: VpnException) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(exception)

    companion object {
        @JvmField
        val CREATOR = parcelableCreator { ExceptionContainer(it.readSerializable() as VpnException) }
    }
}

/**
 * Title and message of the notification shown while the service reconnects.
 */
data class NotificationData(val title: String, val message: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR = parcelableCreator { NotificationData(it.readString()!!, it.readString()!!) }
    }
}
