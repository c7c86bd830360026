/*
 * Stand-in for the push SDK's analytics sender, which no registry serves. It logs the event it is
 * given and returns at once, without suspending.
 */
package com.vk.push.common.analytics;

import android.util.Log;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public class AnalyticsSender {
    public Object send(String event, Continuation<? super Unit> continuation) {
        Log.i("AnalyticsSender", "analytics event: " + event);
        return Unit.INSTANCE;
    }
}
