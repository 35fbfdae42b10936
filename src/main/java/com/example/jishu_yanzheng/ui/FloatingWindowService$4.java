/*
 * Handles the result of one co-care poll for a given pet. Both outcomes first clear the service's
 * poll-in-flight state so a later poll can start. Events are then logged by count and forwarded to
 * the service; a failure is only logged.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;

import java.util.List;

import cocare.PollListener;

class FloatingWindowService$4 implements PollListener {
    final FloatingWindowService host;
    final String petId;

    public FloatingWindowService$4(FloatingWindowService service, String petId) {
        this.host = service;
        this.petId = petId;
    }

    @Override
    public void onEvents(List<Object> events) {
        FloatingWindowService.resetCoCarePollInFlight(this.host);
        // Null events are logged as a count of 0 but are still forwarded as-is.
        FloatingWindowService.invokeCoCareDebugLog(this.host, "poll events: count=" + (events == null ? 0 : events.size()));
        FloatingWindowService.invokeSharedInteractionEvents(this.host, this.petId, events);
    }

    public void onFailure(String reason) {
        FloatingWindowService.resetCoCarePollInFlight(this.host);
        Log.d("AMiCoCare", "co-care poll skipped: " + reason);
    }
}
