/*
 * Defers one of two LoginActivity updates, so that a time value and a text captured at scheduling
 * can be applied when a handler runs the task. Kind 0 calls applyDelayedUpdate and every other
 * kind calls applyDelayedFinish. Both receive the same three arguments in the same order.
 */
package com.example.jishu_yanzheng.ui;

public final class LoginDelayedRunnable implements Runnable {
    public final int kind;
    public final LoginActivity activity;
    public final long time;
    public final String text;

    public LoginDelayedRunnable(LoginActivity activity, long time, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.time = time;
        this.text = text;
    }

    @Override
    public final void run() {
        // Only the method name changes between the branches; the activity, time and text are
        // forwarded unchanged in both.
        switch (kind) {
            case 0:
                LoginActivity.applyDelayedUpdate(activity, time, text);
                break;
            default:
                LoginActivity.applyDelayedFinish(activity, time, text);
                break;
        }
    }
}
