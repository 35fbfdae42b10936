/*
 * Measures how long the app stays in the foreground for a logged-in user and reports it as one
 * tracked event. Activity start and stop callbacks count started activities; the first start opens
 * a session and the last stop closes it. beginSession saves the trimmed user id and an
 * elapsed-realtime start, but only after consent, login and user-id checks pass. endSession
 * computes the duration, clears both fields, and tracks the event only if the user id still
 * matches.
 */
package com.example.jishu_yanzheng.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.example.jishu_yanzheng.MyApplication;
import com.example.jishu_yanzheng.config.UserSessionManager;

import java.util.HashMap;

public final class ForegroundSessionTracker implements Application.ActivityLifecycleCallbacks {
    public static final ForegroundSessionTracker instance = new ForegroundSessionTracker();

    public MyApplication app;
    public int startedCount;
    /**
     * Elapsed-realtime start of the open session; 0 means no session is open, which both
     * beginSession and endSession test.
     */
    public long resumedAtMillis;
    /**
     * Trimmed user id the open session belongs to; empty while no session is open.
     */
    public String currentSessionKey = "";

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the 0 to 1 transition opens a session, so switching activities, where the next one
        // starts before the previous one stops, does not restart the clock.
        if (startedCount == 1) {
            beginSession(activity.getApplicationContext());
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Clamped at zero so an unmatched stop cannot push the count negative and block later
        // sessions from starting.
        startedCount = Math.max(0, startedCount - 1);
        if (startedCount == 0) {
            endSession(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void beginSession(Context context) {
        UserSessionManager session = UserSessionManager.getInstance();
        // Consent counts from either the in-memory flag or the saved preference; with neither, no
        // session starts.
        if (!MyApplication.privacyAgreed
                && !context.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE)
                        .getBoolean("agreed_privacy_policy", false)) {
            return;
        }
        if (!session.isLoggedIn() || session.isUserCached(context)) {
            return;
        }
        String userId = session.resolveUserId(context);
        if (userId == null || userId.trim().isEmpty()) {
            return;
        }
        // 在后台发送尚未发送的埋点
        if (context != null) {
            OperationTracker.executor.execute(new DeferredTask(context.getApplicationContext(), 1));
        }
        String normalizedUserId = userId.trim();
        // With a session already open, the same user keeps it running. A different user calls
        // endSession, which resolves the new id, finds no match and drops the old session without
        // tracking it.
        if (resumedAtMillis > 0L) {
            if (currentSessionKey.equals(normalizedUserId)) {
                return;
            }
            endSession(context);
        }
        OperationTracker.flushOutbox(context);
        currentSessionKey = normalizedUserId;
        resumedAtMillis = SystemClock.elapsedRealtime();
    }

    public void endSession(Context context) {
        if (resumedAtMillis <= 0L) {
            return;
        }
        // Clamped so the duration is never negative; a start of 10,000 ms and an end of 70,000 ms
        // give 60,000 ms.
        long durationMillis = Math.max(0L, SystemClock.elapsedRealtime() - resumedAtMillis);
        String endingUserId = UserSessionManager.getInstance().resolveUserId(context);
        boolean matchesCurrentSession = endingUserId != null
                && currentSessionKey.equals(endingUserId.trim());
        // Cleared before the checks below, so a mismatched or skipped session is discarded rather
        // than left open.
        resumedAtMillis = 0L;
        currentSessionKey = "";
        if (!matchesCurrentSession) {
            return;
        }
        if (UserSessionManager.getInstance().isUserCached(context)) {
            return;
        }
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("source", "activity_lifecycle");
        attributes.put("duration_clock", "elapsed_realtime");
        attributes.put("session_scope", "app_foreground");
        OperationTracker.track(context, "app_foreground_session", "App 前台使用时长", durationMillis, attributes, null);
    }
}
