/*
 * Checks three values in turn with one validation rule. validate is a suspend function written
 * out by hand: ValidationContinuation keeps the values and the rule while a check is suspended,
 * and resuming calls validate again with null values, which go on from the saved fields.
 */
package push.client.validation;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class ValidationComponent {
    private final ValidationRule rule;

    public ValidationComponent(ValidationRule rule) {
        this.rule = rule;
    }

    public final Object validate(Object first, Object second, Object third, Continuation<? super Unit> completion) {
        ValidationContinuation frame;
        // A frame with the sign bit set is this method's own continuation being resumed.
        if (completion instanceof ValidationContinuation
                && (((ValidationContinuation) completion).resumeLabel & Integer.MIN_VALUE) != 0) {
            frame = (ValidationContinuation) completion;
            frame.resumeLabel -= Integer.MIN_VALUE;
        } else {
            frame = new ValidationContinuation(this, (Continuation) completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Each label resumes after the check it names; a check that does not suspend falls through.
        switch (frame.resumeLabel) {
            case 0:
                frame.firstArg = first;
                frame.secondArg = second;
                frame.thirdArg = third;
                frame.rule = rule;
                frame.resumeLabel = 1;
                if (frame.rule.check(frame.firstArg, frame) == suspended) {
                    return suspended;
                }
            case 1:
                ResultKt.throwOnFailure(frame.result);
                frame.resumeLabel = 2;
                if (frame.rule.check(frame.secondArg, frame) == suspended) {
                    return suspended;
                }
            case 2:
                ResultKt.throwOnFailure(frame.result);
                frame.resumeLabel = 3;
                if (frame.rule.check(frame.thirdArg, frame) == suspended) {
                    return suspended;
                }
            case 3:
                ResultKt.throwOnFailure(frame.result);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
