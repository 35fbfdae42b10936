package com.example.jishu_yanzheng.sync;

import android.content.Context;

import com.example.jishu_yanzheng.config.BackupStatusStore;
import com.example.jishu_yanzheng.data.AccountResourceClient;

/**
 * Records a failed resource upload for the package. The worker runs it only while the pinned
 * session is still current, as it does BackupCallback.
 */
public final class BackupFailureCallback implements Runnable {
    public final Context context;
    public final String packageId;
    public final Exception error;

    public BackupFailureCallback(Context context, String packageId, Exception error) {
        this.context = context;
        this.packageId = packageId;
        this.error = error;
    }

    @Override
    public void run() {
        BackupStatusStore.recordFailure(context, packageId, reason(error));
    }

    /**
     * An HTTP failure gives "resource_upload_http_" plus its status; a message that is already a
     * reason code (such as "resource_identity_invalid") is kept; anything else is
     * "resource_upload_failed".
     */
    static String reason(Exception error) {
        if (error instanceof AccountResourceClient.ApiFailure) {
            return "resource_upload_http_" + ((AccountResourceClient.ApiFailure) error).status;
        }
        String message = error == null ? null : error.getMessage();
        return message != null && message.matches("[a-z0-9_]+") ? message : "resource_upload_failed";
    }
}
