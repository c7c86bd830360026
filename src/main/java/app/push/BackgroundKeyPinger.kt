/*
 * Sends the stored shift key to a stored backend address as a JSON POST. When the reply asks for
 * the app to be opened, it posts a notification with a fixed id that leads to the app's launch
 * activity. startPingThread moves the work to a new thread, runPingSafely turns any exception into
 * a log line, and sendKeyPing does the request itself. The only shared state is the
 * FlutterSharedPreferences file. Both values are read from it, and a 403 reply deletes the key, so
 * later pings return early until a key is written again.
 */
package app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import resources.NotificationIcons

/**
 * Клиент «пульса по ключу смены»: телефон шлёт свой ключ смены, сервер отвечает,
 * нужно ли открыть приложение. Если нужно — показываем уведомление
 * «Приложение не отвечает».
 *
 * Ключ смены и адрес бэкенда лежат в общем хранилище FlutterSharedPreferences
 * под ключами `flutter.driver_bg_ping_key` / `flutter.driver_bg_ping_url`.
 * Если ключа или адреса нет (не на смене) — тихо выходим.
 */
object BackgroundKeyPinger {
    private const val PREFS_NAME = "FlutterSharedPreferences"
    /**
     * Key names include their "flutter." prefix and are looked up exactly as written.
     */
    private const val KEY_PING_KEY = "flutter.driver_bg_ping_key"
    private const val KEY_PING_URL = "flutter.driver_bg_ping_url"
    private const val CHANNEL_ID = "yogo_notifications"

    /// Фиксированный id уведомления «Приложение не отвечает».
    private const val NOTIF_ID_UNRESPONSIVE = 32020

    /**
     * Шлёт пульс в отдельном потоке. Любая ошибка — в лог, наружу не бросаем.
     */
    fun startPingThread(context: Context) {
        // The application context is used so the new thread holds no reference to a short-lived
        // caller context.
        val appContext = context.applicationContext
        // Nothing joins this thread, so the call returns before the request is sent and gives the
        // caller no result.
        Thread { runPingSafely(appContext) }.start()
    }

    /**
     * Шлёт пульс в текущем потоке; исключения перехватываются и пишутся в лог.
     */
    @JvmStatic
    fun runPingSafely(context: Context) {
        try {
            sendKeyPing(context)
        } catch (e: Exception) {
            Log.w("BackgroundKeyPing", "пульс по ключу не отправлен: $e")
        }
    }

    @Throws(IOException::class)
    fun sendKeyPing(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val keyId = prefs.getString(KEY_PING_KEY, null)
        val baseUrl = prefs.getString(KEY_PING_URL, null)
        // A missing or empty key or address ends the call before any network work.
        if (keyId.isNullOrEmpty() || baseUrl.isNullOrEmpty()) {
            // Не на смене — стучать некому.
            Log.i("BackgroundKeyPing", "ключа смены нет — пульс не шлём")
            return
        }
        // openConnection does not connect yet, so method, timeouts and doOutput must all be set
        // before outputStream is touched.
        val conn = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // use closes the stream so the body is complete before responseCode is read. The body
            // is, for example, {"key":"abc"}.
            conn.outputStream.use { os ->
                val body = JSONObject(mapOf("key" to keyId)).toString()
                os.write(body.toByteArray(Charsets.UTF_8))
            }
            val status = conn.responseCode
            if (status == 403) {
                // Сервер отверг ключ — забываем его.
                prefs.edit().remove(KEY_PING_KEY).apply()
                return
            }
            // Any other status, including redirects and 5xx, is only logged and the stored key is
            // kept.
            if (status != 200) {
                Log.w("BackgroundKeyPing", "пульс по ключу: HTTP $status")
                return
            }
            val response = conn.inputStream
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            // A malformed body or a missing field gives false, so a bad reply never raises the
            // notification.
            val appRequired = try {
                JSONObject(response).optBoolean("app_required", false)
            } catch (e: Exception) {
                false
            }
            Log.i("BackgroundKeyPing", "пульс по ключу принят, app_required=$appRequired")
            if (appRequired) {
                // Сервер просит открыть приложение — зовём водителя уведомлением.
                showUnresponsiveNotification(context)
            }
        } finally {
            // This runs on every exit, including the 403 and non-200 returns and thrown
            // exceptions.
            conn.disconnect()
        }
    }

    // Повторный показ переписывает то же уведомление (fixed id) — не спамит.
    fun showUnresponsiveNotification(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Before API 26 there are no channels, so the builder is made without one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationBuilders.createBuilder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // When no launch intent exists, the notification is shown without a tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        builder
            .setSmallIcon(NotificationIcons.smallIcon)
            .setContentTitle("Приложение не отвечает")
            .setContentText("Заказы не приходят. Откройте приложение, чтобы остаться на линии")
            .setStyle(Notification.BigTextStyle().bigText(
                "Заказы не приходят. Откройте приложение, чтобы остаться на линии"))
            .setAutoCancel(true)
        if (launch != null) {
            val pendingIntent = PendingIntent.getActivity(
                context, NOTIF_ID_UNRESPONSIVE, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.setContentIntent(pendingIntent)
        }
        // The same id replaces any earlier copy instead of adding a new one.
        nm.notify(NOTIF_ID_UNRESPONSIVE, builder.build())
    }

}
