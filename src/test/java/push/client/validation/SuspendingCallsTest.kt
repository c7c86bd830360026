/*
 * The hand-written suspend functions called from a coroutine: a suspended step resumes through
 * its continuation class and the call goes on from the saved state; a failure handed to the
 * resume ends the call.
 */
package push.client.validation

import com.vk.push.common.analytics.AnalyticsSender
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class SuspendingCallsTest {
    /**
     * Stays null until the coroutine finishes, so null means it is still suspended.
     */
    private var outcome: Result<Unit>? = null
    private val checked = mutableListOf<Any?>()
    /**
     * Holds the continuation of whichever call suspended last, for the test to resume by hand.
     */
    private var kept: Continuation<Unit>? = null

    /**
     * startCoroutine runs the block on this thread until its first suspension, and completion
     * stores the Result.
     */
    private fun launch(block: suspend () -> Unit) =
        block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })

    // Правило, которое приостанавливается на значении "b".
    private val rule = object : ValidationRule {
        // This Kotlin suspend function implements the Java check(Object, Continuation), so its
        // suspension returns COROUTINE_SUSPENDED to validate.
        override suspend fun check(value: Any?) {
            checked += value
            if (value == "b") suspendCoroutine<Unit> { kept = it }
        }
    }

    @Test
    fun validateGoesOnFromTheSavedValuesAfterASuspendedCheck() {
        // "a" passes at once, and "b" suspends with label 2 already set, so "c" is not checked
        // yet.
        launch { ValidationComponent(rule).validate("a", "b", "c") }
        assertEquals(listOf("a", "b"), checked)
        assertNull(outcome)
        // The resume re-enters validate at case 2, then checks the saved third value.
        kept!!.resume(Unit)
        assertEquals(listOf("a", "b", "c"), checked)
        assertEquals(Result.success(Unit), outcome)
    }

    @Test
    fun aFailedCheckEndsValidateWithThatFailure() {
        val failure = IllegalArgumentException("b rejected")
        launch { ValidationComponent(rule).validate("a", "b", "c") }
        // The failure reaches throwOnFailure in case 2, so "c" is never checked and the same
        // exception ends the coroutine.
        kept!!.resumeWithException(failure)
        assertEquals(listOf("a", "b"), checked)
        assertSame(failure, outcome!!.exceptionOrNull())
    }

    @Test
    fun initEventIsSentAndASuspendedSendResumesToUnit() {
        // This sender suspends on every send, so the case-1 resume path in sendInitAnalyticsEvent
        // is the one exercised.
        val sender = object : AnalyticsSender() {
            override suspend fun send(event: String) {
                checked += event
                suspendCoroutine<Unit> { kept = it }
            }
        }
        launch {
            // Passes the coroutine's own continuation to the Java method and returns its result,
            // either COROUTINE_SUSPENDED or Unit, as the block's outcome.
            suspendCoroutineUninterceptedOrReturn { VkpnsClientSdk.sendInitAnalyticsEvent(VkpnsClientSdk(sender), it) }
        }
        assertNull(outcome)
        kept!!.resume(Unit)
        assertEquals(listOf("init"), checked)
        assertEquals(Result.success(Unit), outcome)
    }
}
