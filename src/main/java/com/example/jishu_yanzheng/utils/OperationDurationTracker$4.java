/*
 * Update callback for an existing stat row: logs an update error with the step id on failure, then
 * calls onStatSyncFinished in both cases.
 */
package com.example.jishu_yanzheng.utils;

import android.content.Context;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

class OperationDurationTracker$4 extends UpdateListener {
    final Context context;
    final String stepId;

    public OperationDurationTracker$4(Context context, String stepId) {
        this.context = context;
        this.stepId = stepId;
    }

    @Override
    public void done(BmobException ex) {
        if (ex != null) {
            OperationTracker.logStatError(this.context, "update", this.stepId, ex);
        }
        OperationTracker.onStatSyncFinished();
    }
}
