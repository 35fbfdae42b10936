/*
 * Passes an Activity, a SessionCheckRepository.Result and a message to
 * SessionExpiryHelper.confirmSession for action 0, or to recheckSession for any other action.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;

import com.example.jishu_yanzheng.data.SessionCheckRepository;

public final class SessionExpiryRunnable implements Runnable {
    public final int action;

    /**
     * Typed as a plain Activity, so instances can be built for any screen class.
     */
    public final Activity activity;

    public final SessionCheckRepository.Result result;

    public final String message;

    public SessionExpiryRunnable(Activity activity, SessionCheckRepository.Result result, String message, int i) {
        this.action = i;
        this.activity = activity;
        this.result = result;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                SessionExpiryHelper.confirmSession(this.activity, this.result, this.message);
                return;
            default:
                SessionExpiryHelper.recheckSession(this.activity, this.result, this.message);
                return;
        }
    }
}
