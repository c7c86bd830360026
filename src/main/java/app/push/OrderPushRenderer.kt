/*
 * Decides whether an incoming order push is drawn natively and, if it is, shows a top-priority
 * notification with an alarm sound that expires with the order. renderOrderPush is the entry
 * point. A cancel type removes notifications; any other push must pass the permission, type,
 * order-id and foreground checks before drawOrderNotification runs. Drawing reads a recent server
 * clock offset from FlutterSharedPreferences and turns ttl_seconds and expires_at into a lifetime.
 * It then ensures the order channel exists and posts under an id taken from the hash of order_id.
 * cancelOrderNotification uses the same hash, so both paths must share that id rule.
 */
package app.push

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import java.time.OffsetDateTime

import kotlin.math.abs

import org.json.JSONObject

import resources.NotificationIcons

/**
 * Нативная отрисовка уведомления о заказе.
 *
 * Срок жизни уведомления считается по `ttl_seconds` и абсолютному `expires_at`
 * сервера (с учётом сохранённого смещения серверных часов); если нет ни того,
 * ни другого — берётся срок по умолчанию.
 */
object OrderPushRenderer {
    // Прежние каналы заказов — удаляются после создания текущего канала.
    @JvmField
    val LEGACY_CHANNEL_IDS = listOf(
        "yogo_new_order_v2",
    )
    // Какие type рисуем.
    @JvmField
    val RENDERABLE_TYPES = setOf("new_order_available", "new_auction_order")
    /**
     * A channel's sound and importance cannot change after creation, and ensureChannel checks
     * existence only by this id.
     */
    private const val CHANNEL_ID = "yogo_new_order_v3"
    // Срок жизни уведомления, если сервер не прислал ни ttl_seconds, ни expires_at.
    private const val FALLBACK_LIFETIME_MS = 120_000L
    // Если расчёт по expires_at расходится с серверным ttl больше чем на это —
    // доверяем ttl.
    private const val TTL_DIVERGENCE_GUARD_MS = 120_000L
    // Аудио-атрибуты звука уведомления — alarm-стрим.
    fun createAlarmAttributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    /**
     * Снести уведомления заказа на устройстве: сигнал отмены.
     *
     * Гасим оба варианта: по id из хеша order_id и по тегу order_id.
     */
    fun cancelOrderNotification(context: Context, orderId: String) {
        // Both cancels are needed: cancel(id) matches only untagged notifications, while
        // cancel(tag, 0) matches only those posted with this tag and id 0.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        // Уведомление, показанное по id из хеша order_id.
        nm.cancel(notificationIdFor(orderId))
        // Уведомление с тегом order_id и id 0.
        nm.cancel(orderId, /* id= */ 0)
    }
    /**
     * Канал создаётся один раз (звук, обход DND, вибрация, свет), после этого
     * прежние каналы заказов удаляются.
     */
    fun ensureChannel(nm: NotificationManager, channelId: String, sound: Uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // An existing channel returns here, so the legacy channels are deleted only in the call
        // that creates the current one.
        if (nm.getNotificationChannel(channelId) != null) return
        val ch = NotificationChannel(
            channelId,
            "Новые заказы",
            NotificationManager.IMPORTANCE_MAX,
        ).apply {
            description = "Звуковой сигнал о поступившем заказе"
            setSound(sound, createAlarmAttributes())
            setBypassDnd(true)
            enableVibration(true)
            enableLights(true)
        }
        nm.createNotificationChannel(ch)
        for (legacyId in LEGACY_CHANNEL_IDS) {
            nm.deleteNotificationChannel(legacyId)
        }
    }
    /**
     * Главная диспетчер-функция нативной отрисовки заказ-пуша.
     * Возвращает true, если пуш обработан (отмена или нарисованное/истёкшее
     * уведомление), false — если нативно не рисовали.
     * `allowed` — разрешено ли показывать уведомления (проверяет вызывающая сторона).
     */
    fun renderOrderPush(context: Context, data: Map<String, String>, allowed: Boolean): Boolean {
        val type = data["type"] ?: return false
        // A missing order_id becomes "", which the cancel branch skips and the render branches
        // reject.
        val orderId = data["order_id"] ?: ""

        // The cancel branch comes before the permission check, so cancels work even when showing
        // is not allowed.
        return when {
            // Сигнал отмены: гасим уведомление заказа на этом телефоне.
            type == "order_push_cancel" -> {
                if (orderId.isNotEmpty()) cancelOrderNotification(context, orderId)
                true
            }
            !allowed -> false     // разрешения нет — не рисуем
            !RENDERABLE_TYPES.contains(type) -> false   // не наш тип
            orderId.isEmpty() -> false
            // Приложение на переднем плане — нативно не рисуем.
            isAppInForeground() -> false
            else -> try {
                // Any exception while drawing is logged and reported as not rendered.
                drawOrderNotification(context, data, orderId)
            }  catch (e: Exception) {
                Log.e("OrderPushRenderer", "не нарисовали заказ $orderId", e)
                false
            }
        }
    }
    /** Процесс приложения на переднем плане. */
    fun isAppInForeground(): Boolean {
        val runningInfo = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills in the importance of this process. Lower values mean more
        // visible, so <= accepts only the foreground level or higher.
        ActivityManager.getMyMemoryState(runningInfo)
        return runningInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
    /** Стабильный id уведомления заказа — хеш order_id. */
    fun notificationIdFor(orderId: String): Int = orderId.hashCode()

    /** Срок жизни уведомления (мс) по ttl_seconds и expires_at сервера; null, если нет ни того, ни другого. */
    fun computeLifetimeMillis(
        data: Map<String, String>,
        nowMs: Long,
        // Смещение серверных часов относительно телефона (мс) или null.
        serverClockOffsetMs: Long?,
    ): Long? {
        val ttlSeconds = data["ttl_seconds"]?.toLongOrNull()
        // Example: ttl_seconds "90" gives 90,000. A non-numeric value gives null and counts as
        // absent.
        val ttlMs = ttlSeconds?.let { it * 1000 }
        val expiresMs = try {
            // An empty expires_at counts as absent. A string without a zone offset makes parse
            // throw; this is logged and treated as absent.
            data["expires_at"]?.takeIf { it.isNotEmpty() }?.let { isoStr ->
                OffsetDateTime.parse(isoStr).toInstant().toEpochMilli()
            }
        } catch (e: Exception) {
            Log.w("OrderPushRenderer", "expires_at не разобран: ${data["expires_at"]}", e)
            null
        }
        if (expiresMs != null) {
            // Со смещением часов дедлайн переводим в локальное время, если он
            // не расходится с ttl больше допустимого.
            if (serverClockOffsetMs != null) {
                // Example with a local deadline: now=1,000,000, offset=5,000, expires=1,100,000
                // and ttl=90,000 give expiresAtLocal=1,095,000. The check value is
                // 1,095,000-90,000-1,000,000=5,000, which is within the guard, so the result is
                // 95,000. The check has only an upper bound; past it, the unadjusted checks below
                // run.
                val expiresAtLocal = expiresMs - serverClockOffsetMs
                if (ttlMs == null || expiresAtLocal - ttlMs - nowMs <= TTL_DIVERGENCE_GUARD_MS) {
                    return expiresAtLocal - nowMs
                }
            }
            // Example: now=1,000,000, ttl=90,000. With expires=1,100,000,
            // |1,000,000-1,010,000|=10,000 is within the guard and 100,000 is returned. With
            // expires=1,500,000 the gap is 410,000, so ttl (90,000) is returned.
            if (ttlMs != null && abs(nowMs - (expiresMs - ttlMs)) > TTL_DIVERGENCE_GUARD_MS) {
                return ttlMs
            }
            return expiresMs - nowMs
        }
        // With no usable expires_at the result is ttl alone, or null, which the caller replaces
        // with the fallback. Results can be zero or negative.
        return ttlMs
    }

    /** Рисует уведомление о заказе; true — пуш обработан. */
    fun drawOrderNotification(context: Context, data: Map<String, String>, orderId: String): Boolean {
        // One timestamp serves both the offset age check and the lifetime math, so the two agree.
        val nowMs = System.currentTimeMillis()
        val serverClockOffsetMs = readServerClockOffset(context, nowMs)
        val lifetimeMs = computeLifetimeMillis(data, nowMs, serverClockOffsetMs) ?: FALLBACK_LIFETIME_MS
        // An already expired order returns true with nothing shown, so the push counts as handled.
        if (lifetimeMs <= 0) {
            Log.i("OrderPushRenderer", "заказ $orderId истёк до доставки — не рисуем")
            return true
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 this sound is applied through the channel; on older versions it is set on
        // the builder.
        val soundUri = Uri.parse(
            "android.resource://${context.packageName}/raw/new_order_gull",
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(nm, CHANNEL_ID, soundUri)
        }
        val notifId = notificationIdFor(orderId)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setTimeoutAfter exists only from API 26, so older notifications have no automatic
            // expiry.
            NotificationBuilders.createBuilder(context, CHANNEL_ID)
                .setTimeoutAfter(lifetimeMs)   // системный авто-dismiss по сроку жизни
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
                .setPriority(Notification.PRIORITY_MAX)
                .setSound(soundUri, createAlarmAttributes())
        }
        builder
            .setSmallIcon(NotificationIcons.smallIcon)
            .setContentTitle(data["title"]?.takeIf { it.isNotEmpty() } ?: "Новый заказ")
            .setContentText(data["body"] ?: "")
            .setStyle(Notification.BigTextStyle().bigText(data["body"] ?: ""))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(buildContentIntent(context, notifId, data))
            .setGroup("metro_order_$orderId")
        val notification = builder.build()
        // Звук повторяется, пока уведомление не убрано.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The flag is added after build(), and only on API 26 and later.
            notification.flags = notification.flags or  Notification.FLAG_INSISTENT
        }
        nm.notify(notifId, notification)
        Log.i("OrderPushRenderer", "заказ $orderId нарисован, живёт ${lifetimeMs / 1000} с")
        return true
    }
    /** Смещение серверных часов (мс) из FlutterSharedPreferences.
     *  Null, если его нет, оно не читается или записано не в последние 15 минут. */

    fun readServerClockOffset(context: Context, nowMs: Long): Long? {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The offset is trusted only when both the value and its write time are present.
        if (!(prefs.contains("flutter.server_clock_offset_ms")
            && prefs.contains("flutter.server_clock_offset_at_ms"))
        ) return null
        return try {
            // getLong throws ClassCastException when a key holds another type; the catch below
            // turns that into null.
            val atMs = prefs.getLong("flutter.server_clock_offset_at_ms", 0)
            val age = nowMs - atMs
            // Accepted ages are 0 to 900,000 ms. Example: written 10 minutes ago gives an age of
            // 600,000, which is used. A write time in the future is rejected.
            if (age < 0 || age > 15 * 60_000L) null
            else prefs.getLong("flutter.server_clock_offset_ms", 0L)
        } catch (e: ClassCastException) {
            Log.w("OrderPushRenderer", "смещение часов не прочитано", e)
            null
        }
    }

    /** Intent запуска приложения с data-payload и notificationId в extras. */
    fun buildContentIntent(context: Context, notifId: Int, data: Map<String, String>): PendingIntent? {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return null
        launchIntent.apply {
            action = "SELECT_NOTIFICATION"
            putExtra("notificationId", notifId)
            // The whole push map is serialized into one JSON string so the activity receives every
            // field.
            putExtra("payload", JSONObject(data).toString())
            // SINGLE_TOP lets an activity already at the top receive the intent instead of a new
            // instance being created.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Using notifId as the request code gives each order its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same order is pushed again.
        return PendingIntent.getActivity(
            context,
            notifId,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
