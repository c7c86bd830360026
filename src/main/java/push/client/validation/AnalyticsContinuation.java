/*
 * Keeps the suspended state of VkpnsClientSdk.sendInitAnalyticsEvent. The SDK and the sender are
 * kept across the suspension, and each resume calls the static method again with the owner and
 * this object.
 */
package push.client.validation;

import com.vk.push.common.analytics.AnalyticsSender;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.Continuation;

@DebugMetadata(l = {211}, m = "sendInitAnalyticsEvent", c = "ru.rustore.sdk.pushclient.internal.VkpnsClientSdk", f = "VkpnsClientSdk.kt")
public final class AnalyticsContinuation extends ContinuationImpl {
    public VkpnsClientSdk sdk;
    public AnalyticsSender analyticsSender;
    public Object result;

    public int resumeLabel;
    public final VkpnsClientSdk owner;

    public AnalyticsContinuation(VkpnsClientSdk vkpnsClientSdk, Continuation<? super AnalyticsContinuation> continuation) {
        super((Continuation) continuation);
        this.owner = vkpnsClientSdk;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Stores the value the coroutine resumed with, which may be a failure.
        this.result = obj;
        // Flags a resumption so the call below continues the pending step instead of starting
        // over.
        this.resumeLabel |= Integer.MIN_VALUE;
        return VkpnsClientSdk.sendInitAnalyticsEvent(this.owner, this);
    }
}
