package com.example.jishu_yanzheng.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * Small analytics helpers: leaving the generation wait page (probe prefs AMI_GEN_STAGE_PROBE,
 * written on entry by CustomPetActivity), install source, and which package entries may be shared.
 */
public final class AnalyticsTracker {
    private AnalyticsTracker() {}

    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Trimmed lower case; null or blank becomes "unknown". */
    public static String normalizeValue(String value) {
        String v = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return v.isEmpty() ? "unknown" : v;
    }

    /**
     * The user leaves the generation wait page for reason. Reports generation_stage_leave with the
     * time since entry, and generation_back_hint_used when the exit hint was shown and generation
     * goes on. The entry marks are cleared, so the next start does not take the visit for a kill;
     * with generation still running, the takeover result is reported on return.
     */
    public static void track(Context context, String reason, boolean generating) {
        SharedPreferences probe = context.getApplicationContext()
                .getSharedPreferences("AMI_GEN_STAGE_PROBE", Context.MODE_PRIVATE);
        long enterElapsed = probe.getLong("enter_elapsed", 0L);
        if (enterElapsed <= 0L) return;
        long stayedMs = Math.max(0L, SystemClock.elapsedRealtime() - enterElapsed);
        HashMap<String, Object> params = new HashMap<>();
        params.put("stage", probe.getString("stage", ""));
        params.put("job_id", probe.getString("job_id", ""));
        params.put("generation_attempt_id", probe.getString("attempt_id", ""));
        params.put("leave_reason", normalizeValue(reason));
        params.put("still_generating", generating);
        params.put("stayed_ms", stayedMs);
        params.put("stayed_seconds", stayedMs / 1000L);
        OperationTracker.track(context, "generation_stage_leave", "离开生成等待页", stayedMs, params, null);
        if (generating && probe.getBoolean("hint_shown", false)) {
            OperationTracker.track(context, "generation_back_hint_used", "生成页退出引导生效", stayedMs,
                    new HashMap<>(params), null);
        }
        probe.edit().remove("enter_elapsed").remove("enter_wall")
                .putBoolean("pending_takeover", generating).apply();
    }

    public static void trackAction(Context context, String reason, boolean generating) {
        track(context, reason, generating);
    }

    public static void trackNavigation(Context context, String reason, boolean generating) {
        track(context, reason, generating);
    }

    public static void reportAppState(Context context, String reason, boolean generating) {
        track(context, reason, generating);
    }

    /** The package that installed this app, or "" when none is recorded. */
    public static String getInstallerPackage(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String installer = Build.VERSION.SDK_INT >= 30
                    ? pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(context.getPackageName());
            return installer == null ? "" : installer;
        } catch (Exception e) {
            return "";
        }
    }

    /** preinstalled (system image), store (an installer is recorded) or sideload. */
    public static String getInstallSource(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) return "preinstalled";
        return getInstallerPackage(context).isEmpty() ? "sideload" : "store";
    }

    /**
     * Whether a package entry with this status may go into a share: entries that are deleted,
     * hidden, failed, still generating or pending, private or rejected stay out.
     */
    public static boolean isShareable(String status, JSONObject item) {
        switch (normalizeValue(status)) {
            case "deleted":
            case "hidden":
            case "failed":
            case "generating":
            case "pending":
            case "private":
            case "rejected":
                return false;
            default:
                return item != null;
        }
    }
}
