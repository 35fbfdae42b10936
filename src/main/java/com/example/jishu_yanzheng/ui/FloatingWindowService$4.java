package com.example.jishu_yanzheng.ui;

import android.util.Log;

import java.util.List;

import cocare.PollListener;

/**
 * Poll listener bound to one service and one pet id.
 */
class FloatingWindowService$4 implements PollListener {
    final FloatingWindowService this$0;
    final String val$petId;

    public FloatingWindowService$4(FloatingWindowService service, String petId) {
        this.this$0 = service;
        this.val$petId = petId;
    }

    @Override
    public void onEvents(List<Object> events) {
        // Both callbacks clear the in-flight flag first, so the next poll can start whatever
        // happens to this result.
        FloatingWindowService.resetCoCarePollInFlight(this.this$0);
        // Null events are logged as a count of 0 but still passed on unchanged.
        FloatingWindowService.invokeCoCareDebugLog(this.this$0, "poll events: count=" + (events == null ? 0 : events.size()));
        FloatingWindowService.invokeSharedInteractionEvents(this.this$0, this.val$petId, events);
    }

    public void onFailure(String reason) {
        FloatingWindowService.resetCoCarePollInFlight(this.this$0);
        Log.d("AMiCoCare", "co-care poll skipped: " + reason);
    }
}
