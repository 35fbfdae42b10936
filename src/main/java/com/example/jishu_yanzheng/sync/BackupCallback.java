/*
 * A Runnable that writes the outcome of a resource backup into the backup status store, with the
 * outcome chosen by a numeric kind.
 */
package com.example.jishu_yanzheng.sync;

import android.content.Context;

import com.example.jishu_yanzheng.config.BackupStatusStore;

public final class BackupCallback implements Runnable {
    public final int kind;
    public final Context context;
    public final String packageId;

    public BackupCallback(Context context, String packageId, int kind) {
        this.kind = kind;
        this.context = context;
        this.packageId = packageId;
    }

    @Override
    public void run() {
        // Only kind 0 records a failure, with the fixed reason resource_queue_failed. Every other
        // value, such as the 1 the worker passes after a clean upload, writes the success fields.
        switch (kind) {
            case 0:
                BackupStatusStore.recordFailure(context, packageId, "resource_queue_failed");
                break;
            default:
                BackupStatusStore.preferences(context)
                        .edit()
                        .putString("last_backup_status", "success")
                        .putString("last_backup_message", "已同步")
                        .putString("last_backup_package_id", packageId == null ? "" : packageId)
                        .putLong("last_backup_time", System.currentTimeMillis())
                        .apply();
                break;
        }
    }
}
