/*
 * Save callback for a new stat row: logs a create error with the step id on failure, then calls
 * onStatSyncFinished whether or not the save worked.
 */
package com.example.jishu_yanzheng.utils;

import android.content.Context;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

class OperationDurationTracker$3 extends SaveListener<String> {
    final Context context;
    final String stepId;

    public OperationDurationTracker$3(Context context, String stepId) {
        this.context = context;
        this.stepId = stepId;
    }

    @Override
    public void done(String objectId, BmobException e) {
        if (e != null) {
            OperationTracker.logStatError(this.context, "create", this.stepId, e);
        }
        OperationTracker.onStatSyncFinished();
    }
}
