package com.example.jishu_yanzheng.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Last outcome of the cloud backup of a custom pet: last_backup_status ("success" or "failed"),
 * last_backup_message, last_backup_package_id and last_backup_time (ms). The settings screen shows
 * it; BackupCallback and the backup worker's failure callback write it.
 */
public final class BackupStatusStore {
    private BackupStatusStore() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("pet_cloud_backup", Context.MODE_PRIVATE);
    }

    /** The reason is a short code such as "resource_queue_failed"; it becomes the message. */
    public static void recordFailure(Context context, String packageId, String reason) {
        preferences(context).edit()
                .putString("last_backup_status", "failed")
                .putString("last_backup_message", reason == null || reason.isEmpty() ? "backup_failed" : reason)
                .putString("last_backup_package_id", packageId == null ? "" : packageId)
                .putLong("last_backup_time", System.currentTimeMillis())
                .apply();
    }
}
