/*
 * The validation rule that ValidationComponent applies to each value in turn. check returns
 * Unit.INSTANCE when the value passes, or COROUTINE_SUSPENDED when it will resume the continuation
 * later; a value that fails throws.
 */
package push.client.validation;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ValidationRule {
    Object check(Object value, Continuation<? super Unit> continuation);
}
