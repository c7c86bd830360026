/*
 * Keeps the suspended state of ValidationComponent.validate between resumptions. The saved
 * arguments and the rule stay in fields, and each resume runs validate again with this
 * object.
 */
package push.client.validation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.Continuation;

@DebugMetadata(l = {25, 30, 38, 45, 50, 55}, m = "validate", c = "ru.rustore.sdk.pushclient.internal.ValidationComponent", f = "ValidationComponent.kt")
public final class ValidationContinuation extends ContinuationImpl {
    public Object firstArg;
    public Object secondArg;
    public Object thirdArg;
    public ValidationRule rule;

    public int resumeLabel;
    public Object result;
    public final ValidationComponent owner;

    public ValidationContinuation(ValidationComponent validationComponent, Continuation<? super ValidationContinuation> continuation) {
        super((Continuation) continuation);
        this.owner = validationComponent;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks this object as a resumed frame rather than a new caller's
        // continuation.
        this.resumeLabel |= Integer.MIN_VALUE;
        // The arguments go in as null because the saved fields hold the values needed to continue.
        return this.owner.validate(null, null, null, this);
    }
}
