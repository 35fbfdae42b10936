/*
 * Static tracker for pet summon attempts and daily pet usage. The summon attempt lives in static
 * fields: id, source, cached params and a pending NoWindowCheckTask. beginSummon starts an
 * attempt, and reportSummonFailure records pet_summon_failed and clears the attempt. Daily usage
 * sits in the USER_OPERATION_MONITOR preferences as date, usage_ms, session_start and
 * interaction_count. recordInteraction, reportUsageSummary and reportSessionEnd first call
 * rollOverDailyUsage, so a new day logs the previous day's summary and resets the counters. Events
 * go to the local log through PetSummonHelpers or remotely through OperationTracker.recordEvent.
 */
package com.example.jishu_yanzheng.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.support.PetSummonHelpers;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.MainActivity;
import host.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class PetUsageTracker {
    public static String summonAttemptId;
    public static String summonSource;
    public static NoWindowCheckTask pendingCheck;
    public static HashMap cachedParams;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * NoWindowCheckTask compares its captured token with this value, so a check from an older
     * start does nothing.
     */
    public static long activeToken = 0;

    public static boolean canSummon(Context context, PetRecord account) {
        // Null accounts and accounts that do not match the current session are refused before
        // event tracking is consulted.
        if (account == null || !UserSessionManager.getInstance().matchesSession(account)) {
            return false;
        }
        return PetSummonHelpers.canTrackEvents(context);
    }

    public static HashMap buildBaseParams(Context context, String source) {
        HashMap params = new HashMap();
        params.put("source", source);
        // A null context records false instead of asking for the overlay permission.
        params.put("overlay_enabled", context != null && Settings.canDrawOverlays(context));
        return params;
    }

    public static void beginSummon(String source) {
        // Cancelling first stops a check from the previous attempt firing under the new attempt
        // id. Clearing cachedParams makes a failure rebuild the common params.
        cancelPendingCheck();
        summonAttemptId = UUID.randomUUID().toString();
        summonSource = source;
        cachedParams = null;
    }

    public static void cancelPendingCheck() {
        if (pendingCheck != null) {
            mainHandler.removeCallbacks(pendingCheck);
            pendingCheck = null;
        }
    }

    public static HashMap buildUsageParams(Context context, String source, SharedPreferences sharedPreferences) {
        HashMap baseParams = buildBaseParams(context, source);
        // Falls back to today's date when no date is stored yet.
        baseParams.put("date", sharedPreferences.getString("date", todayDate()));
        long usageMs = sharedPreferences.getLong("usage_ms", 0L);
        long sessionStart = sharedPreferences.getLong("session_start", 0L);
        // An open session counts toward the total. With usage_ms 120000 and a session started 30 s
        // ago this is (120000 + 30000) / 1000 = 150. With session_start 0 it is 120. The max keeps
        // a backward clock from subtracting time.
        baseParams.put("usage_seconds", (sessionStart > 0 ? usageMs + Math.max(0L, System.currentTimeMillis() - sessionStart) : usageMs) / 1000);
        baseParams.put("interaction_count", Integer.valueOf(sharedPreferences.getInt("interaction_count", 0)));
        return baseParams;
    }

    public static void rollOverDailyUsage(Context context, SharedPreferences sharedPreferences) {
        String todayDate = todayDate();
        String storedDate = sharedPreferences.getString("date", null);
        // Returns at once on the same day, so counters reset at most once per calendar date.
        if (todayDate.equals(storedDate)) {
            return;
        }
        long sessionStart = sharedPreferences.getLong("session_start", 0L);
        long usageMs = sharedPreferences.getLong("usage_ms", 0L);
        // Time from an open session up to now is credited to the day being closed.
        if (sessionStart > 0) {
            usageMs = usageMs + Math.max(0L, System.currentTimeMillis() - sessionStart);
        }
        // A null stored date means first use, so nothing is summarised and the preferences are
        // only initialised.
        if (storedDate != null) {
            HashMap summaryParams = buildBaseParams(context, "date_rollover");
            summaryParams.put("date", storedDate);
            summaryParams.put("usage_seconds", Long.valueOf(usageMs / 1000));
            summaryParams.put("interaction_count", Integer.valueOf(sharedPreferences.getInt("interaction_count", 0)));
            PetSummonHelpers.logEventLocally(context, "daily_pet_usage_summary", summaryParams);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit().putString("date", todayDate).putLong("usage_ms", 0L).putInt("interaction_count", 0);
        // An open session restarts at now, so the time just credited to the old day is not counted
        // again.
        if (sessionStart > 0) {
            editor.putLong("session_start", System.currentTimeMillis());
        } else {
            editor.putLong("session_start", 0L);
        }
        editor.apply();
    }

    public static void recordInteraction(Context context, String eventName) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("USER_OPERATION_MONITOR", Context.MODE_PRIVATE);
        // Rolling over first lets the first interaction of a new day get count 1.
        rollOverDailyUsage(context, sharedPreferences);
        int interactionCount = sharedPreferences.getInt("interaction_count", 0) + 1;
        sharedPreferences.edit().putInt("interaction_count", interactionCount).apply();
        String interactionType;
        // Known event names map to shorter interaction types, such as pet_tap to tap. Any other
        // name is used unchanged.
        switch (eventName) {
            case "pet_long_press":
                interactionType = "long_press";
                break;
            case "pet_tap":
                interactionType = "tap";
                break;
            case "edge_wake":
                interactionType = "edge_wake";
                break;
            case "pet_drag":
                interactionType = "drag";
                break;
            case "action_play":
                interactionType = "action_play";
                break;
            default:
                interactionType = eventName;
                break;
        }
        // The local event carries usage params plus common params. The remote event carries only
        // common params with the source, and the day's count appears under two keys.
        HashMap localParams = buildUsageParams(context, eventName, sharedPreferences);
        localParams.putAll(CommonParams.buildCommonParams(context));
        localParams.put("interaction_type", interactionType);
        localParams.put("interaction_sequence_today", Integer.valueOf(interactionCount));
        PetSummonHelpers.logEventLocally(context, "pet_interaction", localParams);
        Map remoteParams = OperationTracker.withSource(CommonParams.buildCommonParams(context), eventName);
        remoteParams.put("interaction_type", interactionType);
        remoteParams.put("interaction_sequence_today", Integer.valueOf(interactionCount));
        remoteParams.put("daily_interaction_count", Integer.valueOf(interactionCount));
        OperationTracker.recordEvent(context, "pet_interaction", "pet interaction", 0L, remoteParams, null);
    }

    public static void failPendingSummon(MainActivity mainActivity, String source, String failReason) {
        String attemptId = summonAttemptId;
        // Acts only while an attempt is open, and the stored attempt id is passed on.
        if (attemptId != null && !attemptId.isEmpty()) {
            reportSummonFailure(mainActivity, source, failReason, summonAttemptId);
        }
    }

    public static void reportSummonFailure(MainActivity mainActivity, String source, String failReason, String attemptId) {
        // Cancelling the delayed check keeps one attempt from being reported twice.
        cancelPendingCheck();
        HashMap cached = cachedParams;
        // Copying keeps the puts below out of the cached map.
        Map params = cached != null ? new HashMap(cached) : CommonParams.buildCommonParams(mainActivity);
        if (source == null) {
            source = summonSource;
            if (source == null) {
                source = "unknown";
            }
        }
        params.put("result_status", "failed");
        params.put("fail_reason", failReason);
        // A null attempt id is recorded as an empty string.
        params.put("summon_attempt_id", attemptId == null ? "" : attemptId);
        params.put("source", source);
        OperationTracker.recordEvent(mainActivity, "pet_summon_failed", "召唤失败", 0L, params, null);
        // Clearing the id ends the attempt, so a later NoWindowCheckTask fails its id comparison
        // and stays silent.
        summonAttemptId = null;
        summonSource = null;
        cachedParams = null;
    }

    public static void reportOverlayPermission(BaseActivity activity, String source) {
        HashMap params = buildBaseParams(activity, source);
        // The event name follows the overlay permission as it is at this moment.
        PetSummonHelpers.logEventLocally(activity, Settings.canDrawOverlays(activity) ? "overlay_permission_on" : "overlay_permission_off", params);
    }

    public static void reportUsageSummary(ContextWrapper context, String source) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("USER_OPERATION_MONITOR", Context.MODE_PRIVATE);
        rollOverDailyUsage(context, sharedPreferences);
        String todayDate = todayDate();
        // Logs today's running totals, including time from a session still open.
        PetSummonHelpers.logEventLocally(context, "daily_pet_usage_summary", buildUsageParams(context, source, sharedPreferences));
        sharedPreferences.edit().putString("reported_date", todayDate).apply();
    }

    public static void reportSessionEnd(FloatingWindowService service) {
        SharedPreferences sharedPreferences = service.getApplicationContext().getSharedPreferences("USER_OPERATION_MONITOR", Context.MODE_PRIVATE);
        rollOverDailyUsage(service, sharedPreferences);
        long now = System.currentTimeMillis();
        long sessionStart = sharedPreferences.getLong("session_start", 0L);
        long sessionDurationMs = 0;
        // Closes the open session. For example, usage_ms 60000 and a 90 s session become usage_ms
        // 150000 with session_start 0, so buildUsageParams below counts the time once.
        if (sessionStart > 0) {
            sessionDurationMs = Math.max(0L, now - sessionStart);
            sharedPreferences.edit().putLong("usage_ms", sharedPreferences.getLong("usage_ms", 0L) + sessionDurationMs).putLong("session_start", 0L).apply();
        }
        HashMap params = buildUsageParams(service, "service_destroy", sharedPreferences);
        params.put("session_duration_seconds", Long.valueOf(sessionDurationMs / 1000));
        PetSummonHelpers.logEventLocally(service, "pet_session_end", params);
        // The summary rolls over again, which does nothing unless the date changed since the call
        // above.
        reportUsageSummary(service, "service_destroy");
    }

    public static String todayDate() {
        // Locale.CHINA fixes the format's symbols. The date follows the device's default time
        // zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
}
