/*
 * Either runs a timed pet-file task on CustomPetDetailActivity (mode 0) or records an operation
 * through OperationTracker (mode 1). Mode comes from the constructor used: the activity
 * constructor gives 0, and the Context constructor with a Map gives 1. The payload and extras
 * slots are Object because they hold a PetRecord and a File in mode 0, but a String and a Map in
 * mode 1.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.utils.OperationTracker;

import java.io.File;
import java.util.Map;

public final class SafeTrackingRunnable implements Runnable {
    public final int mode;
    public final Context context;
    public final String appId;
    public final String key;
    public final Object payload;
    public final long startTime;
    public final long endTime;
    public final Object extras;

    public SafeTrackingRunnable(Context context, String appId, String key, String payload, long startTime, long endTime, Map extras) {
        mode = 1;
        this.context = context;
        this.appId = appId;
        this.key = key;
        this.payload = payload;
        this.startTime = startTime;
        this.endTime = endTime;
        this.extras = extras;
    }

    @Override
    public final void run() {
        switch (mode) {
            // No try/catch in this branch, so an exception from runTimedPetFileTask propagates to
            // whatever runs this task.
            case 0:
                {
                    CustomPetDetailActivity activity = (CustomPetDetailActivity) this.context;
                    PetRecord payload = (PetRecord) this.payload;
                    File extras = (File) this.extras;
                    String key = this.key;
                    // Argument order is startTime, pet, endTime, appId, file, key, the same order
                    // as the mode 0 constructor.
                    CustomPetDetailActivity.runTimedPetFileTask(activity, this.startTime, payload, this.endTime, this.appId, extras, key);
                    return;
                }
            default:
                {
                    Context context = this.context;
                    String appId = this.appId;
                    String key = this.key;
                    String payload = (String) this.payload;
                    long startTime = this.startTime;
                    long endTime = this.endTime;
                    Map extras = (Map) this.extras;
                    // Any Throwable from track, Errors included, is caught and recorded through
                    // trackFailure, so only an exception thrown by trackFailure itself can escape
                    // this branch.
                    try {
                        OperationTracker.track(context, appId, key, payload, startTime, endTime, extras);
                    } catch (Throwable error) {
                        OperationTracker.trackFailure();
                    }
                    return;
                }
        }
    }

    public SafeTrackingRunnable(CustomPetDetailActivity activity, long startTime, PetRecord payload, long endTime,
            String appId, File extras, String key) {
        mode = 0;
        this.context = activity;
        this.startTime = startTime;
        this.payload = payload;
        this.endTime = endTime;
        this.appId = appId;
        this.extras = extras;
        this.key = key;
    }
}
