package com.example.jishu_yanzheng.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.work.a0_2;

import cn.bmob.v3.Bmob;

import com.example.jishu_yanzheng.data.PetIdentity;

import java.util.LinkedHashMap;

/**
 * The one-time Bmob start after privacy consent, the floating pet's lifecycle notes in
 * AMI_FLOATING_LIFECYCLE, and the share links written into a shared pet's manifest.
 */
public final class ShareLinks {
    /** The first commit carries no Bmob application id. */
    private static final String BMOB_APPLICATION_ID = "";
    private static boolean initialized;

    private ShareLinks() {}

    /**
     * Runs Bmob.initialize once per process, and only once privacy consent is given; every caller
     * calls this right before its first Bmob use.
     */
    public static synchronized void initialize(Context context) {
        if (initialized || context == null || !a0_2.isPrivacyAgreed(context)) return;
        Bmob.initialize(context.getApplicationContext(), BMOB_APPLICATION_ID);
        initialized = true;
    }

    public static String shareUrl(String petId) {
        return "https://share.example/?share_id=" + Uri.encode(petId);
    }

    public static String deepLink(String petId) {
        return "ami://share?share_id=" + Uri.encode(petId);
    }

    private static SharedPreferences lifecycle(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("AMI_FLOATING_LIFECYCLE", Context.MODE_PRIVATE);
    }

    public static void recordCheckpoint(Context context, String checkpoint) {
        lifecycle(context).edit()
                .putString("floating_last_checkpoint", checkpoint)
                .putLong("floating_last_checkpoint_at", System.currentTimeMillis())
                .apply();
    }

    /** The service reads this reason when it closes (and onCreate removes it). */
    public static void recordStopReason(Context context, String reason) {
        lifecycle(context).edit().putString("floating_pending_close_reason", reason).apply();
    }

    public static void markSwitchPet(Context context, String reason) {
        recordStopReason(context, reason);
    }

    /** A normal close: the service is no longer expected to run. */
    public static void clearPlaybackState(Context context) {
        lifecycle(context).edit()
                .putBoolean("floating_expected_running", false)
                .putLong("floating_last_normal_close_at", System.currentTimeMillis())
                .apply();
    }

    public static boolean isValidPetId(String petId) {
        return PetIdentity.isWellFormed(petId);
    }

    /** A summon attempt id or an event name counts when it is not blank. */
    public static boolean isKnownReason(String reason) {
        return reason != null && !reason.trim().isEmpty();
    }

    public static LinkedHashMap<String, Object> buildSummonParams(String petId, String eventName) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("pet_id", petId);
        params.put("source", eventName);
        params.put("result_status", "success");
        return params;
    }
}
