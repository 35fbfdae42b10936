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

/**
 * Static summon-attempt state, plus daily usage counters in USER_OPERATION_MONITOR. The keys date,
 * usage_ms, session_start and interaction_count always describe one calendar day.
 */
public abstract class PetUsageTracker {
    public static String summonAttemptId;
    public static String summonSource;
    public static NoWindowCheckTask pendingCheck;
    public static HashMap cachedParams;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Together with summonAttemptId, this tells a delayed NoWindowCheckTask whether its attempt is
     * still the active one.
     */
    public static long activeToken = 0;

    public static boolean canSummon(Context modernActivity, PetRecord modelClass) {
        if (modelClass == null || !UserSessionManager.getInstance().matchesSession(modelClass)) {
            return false;
        }
        return PetSummonHelpers.canTrackEvents(modernActivity);
    }

    public static HashMap buildBaseParams(Context modernActivity, String str) {
        HashMap hashMap = new HashMap();
        hashMap.put("source", str);
        // overlay_enabled is false for a null context instead of throwing.
        hashMap.put("overlay_enabled", modernActivity != null && Settings.canDrawOverlays(modernActivity));
        return hashMap;
    }

    /**
     * Cancels the previous attempt's check and creates a new id, so a stale check cannot fail this
     * attempt.
     */
    public static void beginSummon(String str) {
        cancelPendingCheck();
        summonAttemptId = UUID.randomUUID().toString();
        summonSource = str;
        cachedParams = null;
    }

    public static void cancelPendingCheck() {
        if (pendingCheck != null) {
            mainHandler.removeCallbacks(pendingCheck);
            pendingCheck = null;
        }
    }

    public static HashMap buildUsageParams(Context modernActivity, String str, SharedPreferences sharedPreferences) {
        HashMap baseParams = buildBaseParams(modernActivity, str);
        baseParams.put("date", sharedPreferences.getString("date", todayDate()));
        long j = sharedPreferences.getLong("usage_ms", 0L);
        long j2 = sharedPreferences.getLong("session_start", 0L);
        // Includes the still-open session, and a negative elapsed time counts as 0. Example:
        // usage_ms 120000 and a session started 30 s ago give 150 seconds, with division
        // truncating.
        baseParams.put("usage_seconds", (j2 > 0 ? j + Math.max(0L, System.currentTimeMillis() - j2) : j) / 1000);
        baseParams.put("interaction_count", Integer.valueOf(sharedPreferences.getInt("interaction_count", 0)));
        return baseParams;
    }

    /**
     * Call before reading or writing the counters. On a new day, the stored day's totals are
     * logged once and the counters reset. With no stored date, nothing is logged.
     */
    public static void rollOverDailyUsage(Context context, SharedPreferences sharedPreferences) {
        String todayDate = todayDate();
        String string = sharedPreferences.getString("date", null);
        if (todayDate.equals(string)) {
            return;
        }
        long j = sharedPreferences.getLong("session_start", 0L);
        long j2 = sharedPreferences.getLong("usage_ms", 0L);
        long j3 = j2;
        if (j > 0) {
            j3 = j2 + Math.max(0L, System.currentTimeMillis() - j);
        }
        if (string != null) {
            HashMap buildBaseParams = buildBaseParams(context, "date_rollover");
            buildBaseParams.put("date", string);
            buildBaseParams.put("usage_seconds", Long.valueOf(j3 / 1000));
            buildBaseParams.put("interaction_count", Integer.valueOf(sharedPreferences.getInt("interaction_count", 0)));
            PetSummonHelpers.logEventLocally(context, "daily_pet_usage_summary", buildBaseParams);
        }
        SharedPreferences.Editor putInt = sharedPreferences.edit().putString("date", todayDate).putLong("usage_ms", 0L).putInt("interaction_count", 0);
        // An open session restarts at now, so time already counted in the summary is not counted
        // again today.
        if (j > 0) {
            putInt.putLong("session_start", System.currentTimeMillis());
        } else {
            putInt.putLong("session_start", 0L);
        }
        putInt.apply();
    }

    public static void recordInteraction(Context context, String str) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("USER_OPERATION_MONITOR", 0);
        rollOverDailyUsage(context, sharedPreferences);
        // Incremented after the rollover, so the first interaction of a new day is 1.
        int intExtra = sharedPreferences.getInt("interaction_count", 0) + 1;
        sharedPreferences.edit().putInt("interaction_count", intExtra).apply();
        String str2;
        // Known event names map to short types, and anything else passes through unchanged. The
        // raw name is still used as source.
        switch (str) {
            case "pet_long_press":
                str2 = "long_press";
                break;
            case "pet_tap":
                str2 = "tap";
                break;
            case "edge_wake":
                str2 = "edge_wake";
                break;
            case "pet_drag":
                str2 = "drag";
                break;
            case "action_play":
                str2 = "action_play";
                break;
            default:
                str2 = str;
                break;
        }
        HashMap buildUsageParams = buildUsageParams(context, str, sharedPreferences);
        buildUsageParams.putAll(CommonParams.buildCommonParams(context));
        buildUsageParams.put("interaction_type", str2);
        buildUsageParams.put("interaction_sequence_today", Integer.valueOf(intExtra));
        PetSummonHelpers.logEventLocally(context, "pet_interaction", buildUsageParams);
        // The remote event uses its own map; daily_interaction_count equals the sequence number.
        Map commonParams = OperationTracker.withSource(CommonParams.buildCommonParams(context), str);
        commonParams.put("interaction_type", str2);
        commonParams.put("interaction_sequence_today", Integer.valueOf(intExtra));
        commonParams.put("daily_interaction_count", Integer.valueOf(intExtra));
        OperationTracker.recordEvent(context, "pet_interaction", "pet interaction", 0L, commonParams, null);
    }

    public static void failPendingSummon(MainActivity mainActivity, String str, String str2) {
        String str3 = summonAttemptId;
        // Reports only while an attempt is active. A null or empty id means nothing is pending.
        if (str3 != null && !str3.isEmpty()) {
            reportSummonFailure(mainActivity, str, str2, summonAttemptId);
        }
    }

    public static void reportSummonFailure(MainActivity mainActivity, String str, String str2, String str3) {
        cancelPendingCheck();
        HashMap hashMap = cachedParams;
        // Copies cachedParams so the added failure fields leave the cached map unchanged.
        Map hashMap2 = hashMap != null ? new HashMap((Map) hashMap) : CommonParams.buildCommonParams(mainActivity);
        // Source order: the explicit value, then the attempt's source, then "unknown".
        String str4 = str;
        if (str4 == null) {
            str4 = summonSource;
            if (str4 == null) {
                str4 = "unknown";
            }
        }
        hashMap2.put("result_status", "failed");
        hashMap2.put("fail_reason", str2);
        hashMap2.put("summon_attempt_id", str3 == null ? "" : str3);
        hashMap2.put("source", str4);
        OperationTracker.recordEvent(mainActivity, "pet_summon_failed", "召唤失败", 0L, hashMap2, null);
        // Clears the attempt so a later check or failPendingSummon cannot report it twice.
        summonAttemptId = null;
        summonSource = null;
        cachedParams = null;
    }

    public static void reportOverlayPermission(BaseActivity modernActivity, String str) {
        HashMap buildBaseParams = buildBaseParams(modernActivity, str);
        PetSummonHelpers.logEventLocally(modernActivity, Settings.canDrawOverlays(modernActivity) ? "overlay_permission_on" : "overlay_permission_off", buildBaseParams);
    }

    public static void reportUsageSummary(ContextWrapper contextWrapper, String str) {
        SharedPreferences sharedPreferences = contextWrapper.getApplicationContext().getSharedPreferences("USER_OPERATION_MONITOR", 0);
        rollOverDailyUsage(contextWrapper, sharedPreferences);
        String todayDate = todayDate();
        PetSummonHelpers.logEventLocally(contextWrapper, "daily_pet_usage_summary", buildUsageParams(contextWrapper, str, sharedPreferences));
        // Records the day of the last summary.
        sharedPreferences.edit().putString("reported_date", todayDate).apply();
    }

    public static void reportSessionEnd(FloatingWindowService floatingWindowService) {
        SharedPreferences sharedPreferences = floatingWindowService.getApplicationContext().getSharedPreferences("USER_OPERATION_MONITOR", 0);
        rollOverDailyUsage(floatingWindowService, sharedPreferences);
        long currentTimeMillis = System.currentTimeMillis();
        long j = sharedPreferences.getLong("session_start", 0L);
        long j2 = 0;
        // Closes the open session. Its length goes into usage_ms and session_start is cleared
        // before params are built, so usage_seconds does not count it twice.
        if (j > 0) {
            long max = Math.max(0L, currentTimeMillis - j);
            j2 = max;
            sharedPreferences.edit().putLong("usage_ms", sharedPreferences.getLong("usage_ms", 0L) + max).putLong("session_start", 0L).apply();
        }
        HashMap buildUsageParams = buildUsageParams(floatingWindowService, "service_destroy", sharedPreferences);
        buildUsageParams.put("session_duration_seconds", Long.valueOf(j2 / 1000));
        PetSummonHelpers.logEventLocally(floatingWindowService, "pet_session_end", buildUsageParams);
        // Also logs the daily summary, with source service_destroy.
        reportUsageSummary(floatingWindowService, "service_destroy");
    }

    public static String todayDate() {
        // Uses the device's default time zone, so the day boundary follows the device clock. The
        // fixed locale keeps the key format independent of device settings.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
}
