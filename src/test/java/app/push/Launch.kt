/*
 * The app's start on Robolectric, the Android host here; run by `mvn -B test -Dtest=Launch` and left
 * out of the default test run. It does the host's part only: stores the shift key and the backend
 * address from -Dping.key and -Dping.url as the Dart side does at a shift's start, puts the process
 * in the background, hands the push from -Dpush.NAME=VALUE to the manifest-registered receiver as
 * the push service does, waits for the heartbeat, and prints the notifications now showing.
 */
package app.push

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        System.getProperty("ping.key")?.let { prefs.edit().putString("flutter.driver_bg_ping_key", it).commit() }
        System.getProperty("ping.url")?.let { prefs.edit().putString("flutter.driver_bg_ping_url", it).commit() }
        val fields = System.getProperties().stringPropertyNames().filter { it.startsWith("push.") }
            .associate { it.removePrefix("push.") to System.getProperty(it) }
        deliverPush(context, fields)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        println("notifications showing: ${nm.activeNotifications.size}")
        for (sbn in nm.activeNotifications) {
            val n = sbn.notification
            println("  id=${sbn.id} tag=${sbn.tag} channel=${n.channelId} title=${n.extras.getString(Notification.EXTRA_TITLE)}" +
                " text=${n.extras.getString(Notification.EXTRA_TEXT)} timeoutMs=${n.timeoutAfter}")
            n.contentIntent?.let { shadowOf(it).savedIntent }?.let { tap ->
                val extras = tap.extras?.let { e -> e.keySet().associateWith { e.get(it) } }
                println("    tap opens ${tap.component?.className} action=${tap.action} extras=$extras")
            }
        }
        println("shift key stored: ${prefs.contains("flutter.driver_bg_ping_key")}")
    }

    companion object {
        /**
         * Фон (если [background]), data-пуш на приёмник из манифеста, как шлёт сервис пушей, и
         * ожидание (не дольше 15 с) потоков, начатых приёмником (пульс по ключу).
         */
        fun deliverPush(context: Context, fields: Map<String, String>, background: Boolean = true) {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (background) shadowOf(am).setProcesses(listOf(RunningAppProcessInfo().apply {
                pid = Process.myPid()
                importance = RunningAppProcessInfo.IMPORTANCE_CACHED
            }))
            val before = Thread.getAllStackTraces().keys
            val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.packageName)
            fields.forEach { (name, value) -> intent.putExtra(name, value) }
            context.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
            val deadline = System.currentTimeMillis() + 15_000
            for (thread in Thread.getAllStackTraces().keys - before) {
                thread.join(maxOf(1, deadline - System.currentTimeMillis()))
            }
        }
    }
}
