/*
 * Delayed check run after a pet start. It reports a no_window_after_start summon failure only if
 * PetUsageTracker's active token and attempt id still match the ones captured here.
 */
package com.example.jishu_yanzheng.utils;

import com.example.jishu_yanzheng.ui.MainActivity;

public final class NoWindowCheckTask implements Runnable {
    public final MainActivity activity;
    public final String attemptId;
    public final long startToken;

    public NoWindowCheckTask(long startToken, String attemptId, MainActivity activity) {
        this.startToken = startToken;
        this.attemptId = attemptId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        long token = this.startToken;
        String id = this.attemptId;
        if (PetUsageTracker.activeToken == token && id.equals(PetUsageTracker.summonAttemptId)) {
            // A null source makes reportSummonFailure fall back to the stored summonSource, or
            // "unknown".
            PetUsageTracker.reportSummonFailure(this.activity, null, "no_window_after_start", id);
        }
    }
}
