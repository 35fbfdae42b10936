/*
 * Defers a pipeline failure so that CustomPetDetailActivity can deal with it later. The activity,
 * pet record, file and failure are captured at construction, and run() passes all four to one of
 * two static handlers. Mode 0 reports the failure; any other mode handles it.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.pipeline.PipelineFailure;

import java.io.File;

/** Hands a pipeline failure back to the activity; the mode picks the handler. */
public final class PipelineFailureRunnable implements Runnable {
    public final int mode;
    public final CustomPetDetailActivity activity;
    public final PetRecord config;
    public final File file;
    public final PipelineFailure failure;

    /**
     * The fields are typed, so unlike the Object-slot runnables no cast can fail when the task
     * runs.
     */
    public PipelineFailureRunnable(CustomPetDetailActivity activity, PetRecord config, File file,
        PipelineFailure failure, int mode) {
    this.mode = mode;
        this.activity = activity;
        this.config = config;
        this.file = file;
        this.failure = failure;
    }

    @Override
    public final void run() {
    switch (mode) {
        case 0:
            CustomPetDetailActivity.reportPipelineFailure(activity, config, file, failure);
            break;
        // Covers every mode except 0.
        default:
            CustomPetDetailActivity.handlePipelineFailure(activity, config, file, failure);
            break;
    }
    }
}
