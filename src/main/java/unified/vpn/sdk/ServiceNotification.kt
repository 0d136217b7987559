/*
 * Builds the low-importance notification shown during reconnection. It creates its channel first
 * and falls back to string resources for the title and the text when the client sent none.
 */
package unified.vpn.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import unified.vpn.sdk.service.R

/**
 * Builds the notification that the service shows in the foreground while it reconnects; without
 * data from the client it shows the default text.
 */
class ServiceNotification(private val context: Context) {

    fun create(data: NotificationData?): Notification {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.vpn_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        )
        // Android accepts re-creating a channel with the same id, so the channel is registered
        // again on every create before the notification uses it.
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(data?.title ?: context.getString(R.string.vpn_connecting_title))
            .setContentText(data?.message ?: context.getString(R.string.vpn_connecting_message))
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "vpn_service"
    }
}
