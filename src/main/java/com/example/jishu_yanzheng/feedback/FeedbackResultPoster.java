/*
 * Forwards a feedback result to a CallbackRouter. It does not call the router directly: it wraps
 * the result in a mode-1 ResultRunnable and hands that to UserSessionManager.runIfCurrent together
 * with the PetRecord captured at construction, so whether the router is reached is decided there.
 */
package com.example.jishu_yanzheng.feedback;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.ui.CallbackRouter;

public final class FeedbackResultPoster implements FeedbackCallback {
    public final CallbackRouter callbackRouter;
    /**
     * The PetRecord passed to runIfCurrent with every result.
     */
    public final PetRecord downloadPaymentService;
    public final UserSessionManager dispatchTaskRouter;

    public FeedbackResultPoster(UserSessionManager userSessionManager, PetRecord petRecord, CallbackRouter callbackRouter) {
        this.dispatchTaskRouter = userSessionManager;
        this.downloadPaymentService = petRecord;
        this.callbackRouter = callbackRouter;
    }

    @Override
    public final void onResult2(String message, String detail, boolean success) {
        ResultRunnable resultRunnable = new ResultRunnable(this.callbackRouter, success, message, detail, 1);
        this.dispatchTaskRouter.runIfCurrent(this.downloadPaymentService, resultRunnable);
    }
}
