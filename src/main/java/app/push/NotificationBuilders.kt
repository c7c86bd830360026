/*
 * Makes the Notification.Builder both renderers use on API 26 and later. A notification posted on
 * a channel that does not exist is not shown, so a missing channel is created first.
 */
package app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Построитель уведомлений на канале (API 26+). */
object NotificationBuilders {
    /**
     * Builder на канале [channelId]; если канала ещё нет — создаём его
     * с обычной важностью.
     */
    fun createBuilder(context: Context, channelId: String): Notification.Builder {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(
                NotificationChannel(channelId, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        return Notification.Builder(context, channelId)
    }
}
