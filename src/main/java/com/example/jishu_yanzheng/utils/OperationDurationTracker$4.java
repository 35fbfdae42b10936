package com.example.jishu_yanzheng.utils;

import android.content.Context;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

/**
 * Update callback for an existing stat row. It logs failures and always calls onStatSyncFinished,
 * whatever the outcome.
 */
class OperationDurationTracker$4 extends UpdateListener {
    final Context val$context;
    final String val$stepId;

    public OperationDurationTracker$4(Context context, String stepId) {
        this.val$context = context;
        this.val$stepId = stepId;
    }

    @Override
    public void done(BmobException ex) {
        if (ex != null) {
            OperationTracker.logStatError(this.val$context, "update", this.val$stepId, ex);
        }
        OperationTracker.onStatSyncFinished();
    }
}
