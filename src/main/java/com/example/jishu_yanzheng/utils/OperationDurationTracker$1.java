/*
 * Bmob save callback for one outbox record. done hands the error, context and record to a
 * TrackingTask on OperationTracker.executor, and the static dispatch methods expose the private
 * handlers. handleUploadResult clears the uploading flag. On success it removes the record from
 * the outbox and persists it. It tells any callback registered under the key whether the server
 * save worked, then flushes the outbox again at once, or retries after 30 seconds if the save or
 * the local acknowledgement failed.
 */
package com.example.jishu_yanzheng.utils;

import android.content.Context;
import android.util.Log;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

class OperationDurationTracker$1 extends SaveListener<String> {
    final Context context;
    final PendingRecord entry;

    public OperationDurationTracker$1(Context context, PendingRecord pendingRecord) {
        this.context = context;
        this.entry = pendingRecord;
    }

    public static void dispatchRetryFlush(Context context) {
        retryFlush(context);
    }

    public static void dispatchUploadResult(BmobException e, Context context, PendingRecord pendingRecord) {
        handleUploadResult(e, context, pendingRecord);
    }

    private static void retryFlush(Context context) {
        OperationTracker.flushOutbox(context);
    }

    private static void handleUploadResult(BmobException e, Context context, PendingRecord pendingRecord) {
        // Cleared on every outcome, before any flush or retry below.
        OperationTracker.uploading = false;
        boolean acked;
        if (e == null) {
            try {
                OutboxStore outbox = OperationTracker.getOutbox(context);
                String key = pendingRecord.key;
                // Drop the acknowledged entry; put it back if persisting fails
                synchronized (outbox) {
                    // Removal and persist share the outbox lock. If persisting throws, the record
                    // goes back, so memory still matches disk, and the catch below turns this into
                    // a 30 s retry.
                    PendingRecord removed = (PendingRecord) outbox.entries.remove(key);
                    // A key already gone is still counted as acknowledged, with nothing to
                    // persist.
                    if (removed != null) {
                        try {
                            outbox.persist();
                        } catch (IOException ioException) {
                            outbox.entries.put(key, removed);
                            throw ioException;
                        }
                    }
                }
                acked = true;
            } catch (Exception ex) {
                if (OperationTracker.isDebugLogging(context)) {
                    Log.w("AMI_OperationTracker", "outbox ack failed", ex);
                }
                acked = false;
            }
        } else {
            acked = false;
        }
        // The callback is removed even on failure. It sees the server result only, so a failed
        // local acknowledgement still reports true.
        InstallIdReporter callback = OperationTracker.pendingCallbacks.remove(pendingRecord.key);
        if (callback != null) {
            callback.saveReported(e == null);
        }
        if (acked) {
            OperationTracker.flushOutbox(context);
        } else {
            OperationTracker.executor.schedule(new DeferredTask(context, 0), 30L, TimeUnit.SECONDS);
        }
    }

    @Override
    public void done(String objectId, BmobException e) {
        Executor executor = OperationTracker.executor;
        executor.execute(new TrackingTask(e, this.context, this.entry));
    }
}
