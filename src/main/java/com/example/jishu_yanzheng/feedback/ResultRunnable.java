/*
 * Delivers a stored result to a callback when run. Mode 0 is the path used by
 * FeedbackSupport.postResult and skips a null callback. Any other mode casts the callback to
 * CallbackRouter and calls it, so there the callback must be a CallbackRouter.
 */
package com.example.jishu_yanzheng.feedback;

import com.example.jishu_yanzheng.ui.CallbackRouter;

public final class ResultRunnable implements Runnable {
    public final int mode;
    public final FeedbackCallback callback;
    public final String message;
    public final String detail;
    public final boolean success;

    public ResultRunnable(FeedbackCallback callback, boolean success, String message, String detail, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.success = success;
        this.message = message;
        this.detail = detail;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                FeedbackCallback feedbackCallback = this.callback;
                // A null callback means no one receives the result, and it is dropped.
                if (feedbackCallback != null) {
                    feedbackCallback.onResult2(this.message, this.detail, this.success);
                    return;
                }
                return;
            default:
                ((CallbackRouter) this.callback).onResult2(this.message, this.detail, this.success);
                return;
        }
    }
}
