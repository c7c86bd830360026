/*
 * Holds the push SDK's analytics sender and sends the init event through it.
 * sendInitAnalyticsEvent is a suspend function written out by hand: AnalyticsContinuation keeps
 * the SDK and the sender while the sender is suspended, and resuming calls this method again.
 */
package push.client.validation;

import com.vk.push.common.analytics.AnalyticsSender;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class VkpnsClientSdk {
    private final AnalyticsSender analyticsSender;

    public VkpnsClientSdk(AnalyticsSender analyticsSender) {
        this.analyticsSender = analyticsSender;
    }

    public static Object sendInitAnalyticsEvent(VkpnsClientSdk sdk, Continuation<? super Unit> completion) {
        AnalyticsContinuation frame;
        // A frame with the sign bit set is this method's own continuation being resumed.
        if (completion instanceof AnalyticsContinuation
                && (((AnalyticsContinuation) completion).resumeLabel & Integer.MIN_VALUE) != 0) {
            frame = (AnalyticsContinuation) completion;
            frame.resumeLabel -= Integer.MIN_VALUE;
        } else {
            frame = new AnalyticsContinuation(sdk, (Continuation) completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (frame.resumeLabel) {
            case 0:
                frame.sdk = sdk;
                frame.analyticsSender = sdk.analyticsSender;
                frame.resumeLabel = 1;
                if (frame.analyticsSender.send("init", frame) == suspended) {
                    return suspended;
                }
                // A send that did not suspend goes on as a resumed one.
            case 1:
                ResultKt.throwOnFailure(frame.result);
                return Unit.INSTANCE;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
