/*
 * The push entry as the app runs it: each push goes as a broadcast to the manifest-registered
 * PushReceiver, which draws or cancels the order notification and sends the shift-key heartbeat
 * to a loopback server.
 */
package app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushReceiverTest {
    /**
     * Each field reads the same Robolectric application, so the stored keys and posted
     * notifications are the ones PushReceiver sees.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * The server handler runs on its own thread, so additions are synchronized; assertions run
     * after deliverPush has joined the threads that the push started.
     */
    private val requests = mutableListOf<String>()
    /**
     * Stopped after each test; heartbeatReplyRules also stops and recreates it between replies.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /**
     * Later pairs replace the defaults in map addition, so order("type" to "chat_message") changes
     * only the type.
     */
    private fun order(vararg fields: Pair<String, String>) =
        mapOf("type" to "new_order_available", "order_id" to "42", "title" to "Заказ", "body" to "Ленина 1") + fields

    /** Бэкенд пульса на loopback с заданным ответом; ключ и адрес — в хранилище, как на смене. */
    private fun pingServer(status: Int, reply: String) {
        // Port 0 lets the system pick a free port, which is read back for the stored URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                synchronized(requests) { requests += String(exchange.requestBody.readAllBytes()) }
                val bytes = reply.toByteArray()
                // A length of -1 sends no body, and 0 would mean a chunked one, so an empty reply
                // uses -1.
                exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // The shift key and the heartbeat URL are stored under the flutter.-prefixed names in the
        // shared preferences file that the Dart side writes.
        prefs.edit().putString("flutter.driver_bg_ping_key", "K1")
            .putString("flutter.driver_bg_ping_url", "http://127.0.0.1:${server!!.address.port}/").commit()
    }

    @Test
    fun orderPushIsDrawnAsAnInsistentAlarmThatOpensTheApp() {
        // An older channel at high importance already exists; the assertions expect it to be
        // deleted and the order to be posted on the v3 channel.
        nm.createNotificationChannel(NotificationChannel("yogo_new_order_v2", "old", NotificationManager.IMPORTANCE_HIGH))
        Launch.deliverPush(context, order("ttl_seconds" to "60"))

        // The notification id is the order_id's hashCode, and the same value returns in the tap
        // intent's notificationId extra.
        val n = shadowOf(nm).getNotification("42".hashCode())
        assertEquals("yogo_new_order_v3", n.channelId)
        assertEquals("android.resource://app.push/raw/new_order_gull", nm.getNotificationChannel(n.channelId).sound.toString())
        assertNull(nm.getNotificationChannel("yogo_new_order_v2"))
        assertEquals("Заказ", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ленина 1", n.extras.getString(Notification.EXTRA_TEXT))
        // ttl_seconds 60 becomes a 60_000 ms timeout.
        assertEquals(60_000L, n.timeoutAfter)
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("SELECT_NOTIFICATION", tap.action)
        assertEquals("42".hashCode(), tap.getIntExtra("notificationId", 0))
        assertEquals("42", JSONObject(tap.getStringExtra("payload")!!).getString("order_id"))
    }

    @Test
    fun orderPushIsNotDrawnWhenItMustNotBe() {
        // Nothing is drawn when the process is in the foreground, when order_id is missing, when
        // the type is not new_order_available, or when notifications are off. The last of these
        // setNotificationsEnabled(false) calls stays in force for the pushes after it.
        Launch.deliverPush(context, order(), background = false)
        Launch.deliverPush(context, order() - "order_id")
        Launch.deliverPush(context, order("type" to "chat_message"))
        shadowOf(nm).setNotificationsEnabled(false)
        Launch.deliverPush(context, order())
        assertEquals(0, nm.activeNotifications.size)
    }

    @Test
    fun expiredOrderPushIsNotDrawn() {
        // expires_at lies 30 s in the past, so no lifetime is left.
        Launch.deliverPush(context, order("expires_at" to Instant.now().minusSeconds(30).toString()))
        assertEquals(0, nm.activeNotifications.size)
    }

    @Test
    fun cancelPushRemovesBothNotificationsOfTheOrder() {
        Launch.deliverPush(context, order())
        // A second notification with tag "42" and id 0 is posted directly, so the cancel must
        // remove the tagged one as well as the id one.
        nm.notify("42", 0, Notification.Builder(context, "yogo_new_order_v3").setSmallIcon(1).build())
        assertEquals(2, nm.activeNotifications.size)
        // The cancel still works with notifications off, so it does not depend on the allowed
        // flag.
        shadowOf(nm).setNotificationsEnabled(false)
        Launch.deliverPush(context, mapOf("type" to "order_push_cancel", "order_id" to "42"))
        assertEquals(0, nm.activeNotifications.size)
    }

    @Test
    fun heartbeatAskingForTheAppPostsTheUnresponsiveNotification() {
        pingServer(200, """{"app_required": true}""")
        // Any push, even one that is not an order, starts the heartbeat; its body is the stored
        // key as JSON.
        Launch.deliverPush(context, mapOf("type" to "chat_message"))
        assertEquals(listOf("""{"key":"K1"}"""), requests)
        // The notification is looked up by the fixed id 32020.
        val n = shadowOf(nm).getNotification(32020)
        assertEquals("Приложение не отвечает", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun heartbeatReplyRules() {
        pingServer(200, """{"app_required": false}""")
        Launch.deliverPush(context, emptyMap())
        assertNull(shadowOf(nm).getNotification(32020))
        // Each restart binds a new port and pingServer overwrites the stored URL, so every push
        // reaches the current server.
        stopServer()
        pingServer(500, "")
        Launch.deliverPush(context, emptyMap())
        // A 500 reply keeps the shift key, while the 403 below removes it; one request per push
        // gives three in all.
        assertTrue(prefs.contains("flutter.driver_bg_ping_key"))
        stopServer()
        pingServer(403, "")
        Launch.deliverPush(context, emptyMap())
        assertFalse(prefs.contains("flutter.driver_bg_ping_key"))
        assertEquals(3, requests.size)
    }

    @Test
    fun noShiftKeyNoHeartbeat() {
        pingServer(200, """{"app_required": true}""")
        // With the key gone no request is sent, and the URL is left in place.
        prefs.edit().remove("flutter.driver_bg_ping_key").commit()
        Launch.deliverPush(context, emptyMap())
        assertEquals(0, requests.size)
        assertNotNull(prefs.getString("flutter.driver_bg_ping_url", null))
    }
}
