/*
 * The rules of an order notification's lifetime: ttl_seconds, expires_at, the server clock offset
 * and its 15-minute freshness, and the 120 s guard between them.
 */
package app.push

import android.content.Context
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrderPushRulesTest {
    /**
     * A fixed clock in epoch milliseconds, so each expires_at below sits at a known distance from
     * now and results do not depend on the wall clock.
     */
    private val now = 1_000_000L

    /**
     * Every call carries ttl_seconds 90; expires_at is a raw string if one is given, otherwise the
     * ISO instant of expiresAtMs, and it is left out when both are null.
     */
    private fun lifetime(expiresAtMs: Long?, offsetMs: Long?, expiresAt: String? = null): Long? {
        val data = mutableMapOf("ttl_seconds" to "90")
        (expiresAt ?: expiresAtMs?.let { Instant.ofEpochMilli(it).toString() })?.let { data["expires_at"] = it }
        return OrderPushRenderer.computeLifetimeMillis(data, now, offsetMs)
    }

    @Test
    fun lifetimeWithClockOffset() {
        // Внутри порога — локальный дедлайн.
        assertEquals(95_000L, lifetime(1_100_000L, 5_000L))
        // За порогом — обычный расчёт без смещения.
        assertEquals(100_000L, lifetime(1_100_000L, -200_000L))
    }

    @Test
    fun lifetimeWithoutClockOffset() {
        // expires_at is 100_000 away and the ttl is 90_000; they differ by 10_000, within 120 s,
        // so 100_000 is expected.
        assertEquals(100_000L, lifetime(1_100_000L, null))
        // expires_at расходится с ttl больше порога — верим ttl.
        assertEquals(90_000L, lifetime(1_500_000L, null))
    }

    @Test
    fun lifetimeWithoutUsableExpiresAt() {
        // A timestamp with no zone is not an instant, so only the 90 s ttl is expected to count.
        assertEquals(90_000L, lifetime(null, null, expiresAt = "2026-12-16T10:00:00"))
        assertNull(OrderPushRenderer.computeLifetimeMillis(emptyMap(), now, null))
    }

    @Test
    fun serverClockOffsetIsReadOnlyWithinFifteenMinutes() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Nothing stored yet, so no offset is expected.
        assertNull(OrderPushRenderer.readServerClockOffset(context, now))
        prefs.edit().putLong("flutter.server_clock_offset_ms", 7_000L)
            .putLong("flutter.server_clock_offset_at_ms", now - 10 * 60_000L).commit()
        assertEquals(7_000L, OrderPushRenderer.readServerClockOffset(context, now))
        // Six minutes later the stored offset is 16 minutes old, past the 15-minute limit.
        assertNull(OrderPushRenderer.readServerClockOffset(context, now + 6 * 60_000L))
    }
}
