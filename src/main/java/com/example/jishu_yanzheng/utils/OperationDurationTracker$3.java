package com.example.jishu_yanzheng.utils;

import android.content.Context;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

/**
 * Create callback for a new stat row. It logs failures and always calls onStatSyncFinished, like
 * the update path.
 */
class OperationDurationTracker$3 extends SaveListener<String> {
    final Context val$context;
    final String val$stepId;

    public OperationDurationTracker$3(Context context, String stepId) {
        this.val$context = context;
        this.val$stepId = stepId;
    }

    @Override
    public void done(String objectId, BmobException e) {
        if (e != null) {
            OperationTracker.logStatError(this.val$context, "create", this.val$stepId, e);
        }
        OperationTracker.onStatSyncFinished();
    }
}
