/*
 * A day holds 1440 minutes.
 */
package app.time

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeConstantsTest {
    @Test
    fun minutesPerDay() {
        // 24 hours × 60 minutes = 1440.
        assertEquals(1440, TimeConstants.minutesPerDay)
    }
}
