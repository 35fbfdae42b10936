/*
 * Cancellation handle for one in-flight OkHttp call, with every method synchronized on the
 * instance. Cancelling is permanent, so attach afterwards cancels the new call and throws. detach
 * clears the slot only if that same call is still attached.
 */
package com.example.jishu_yanzheng.data;

import java.io.IOException;

import okhttp3.Call;

public final class GalleryReadRequest {
    private Call active;
    private boolean cancelled;

    public synchronized void attach(Call call) throws IOException {
        if (cancelled) {
            call.cancel();
            throw new IOException("cancelled");
        }
        active = call;
    }

    public synchronized void cancel() {
        cancelled = true;
        Call call = active;
        if (call != null) call.cancel();
    }

    public synchronized void detach(Call call) {
        if (active == call) active = null;
    }

    public synchronized boolean isCancelled() { return cancelled; }
}
