/*
 * The small icon shared by the app's notifications.
 */
package resources

import app.push.R

/** Иконки уведомлений. */
object NotificationIcons {
    /** Маленькая иконка в строке состояния. */
    val smallIcon: Int = R.drawable.ic_notification
}
