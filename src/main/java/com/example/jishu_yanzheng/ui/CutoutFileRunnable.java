/*
 * Forwards an activity, two files and a cutout result to one of four static CustomPetActivity
 * methods, picked by mode. Every branch passes the same four arguments in the same order, so only
 * the target method differs. Nothing is computed here, and all fields are final, so running the
 * same instance again repeats the same call.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;

public final class CutoutFileRunnable implements Runnable {
    /**
     * 0 calls forwardSingleStageResult, 1 forwardFullGenerationResult, 2
     * dispatchLegacyOneTapCutout, and any other value dispatchFullGenerationQueued.
     */
    public final int mode;
    public final CustomPetActivity activity;
    public final File file;
    public final File secondFile;
    public final CustomPetActivity.CutoutResult result;

    public CutoutFileRunnable(CustomPetActivity activity, File file, File secondFile, CustomPetActivity.CutoutResult result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.file = file;
        this.secondFile = secondFile;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    File secondFile = this.secondFile;
                    CustomPetActivity.CutoutResult result = this.result;
                    CustomPetActivity.forwardSingleStageResult(activity, file, secondFile, result);
                    return;
                }
            case 1:
                {
                    File secondFile = this.secondFile;
                    CustomPetActivity.CutoutResult result = this.result;
                    CustomPetActivity.forwardFullGenerationResult(activity, file, secondFile, result);
                    return;
                }
            case 2:
                {
                    File secondFile = this.secondFile;
                    CustomPetActivity.CutoutResult result = this.result;
                    CustomPetActivity.dispatchLegacyOneTapCutout(activity, file, secondFile, result);
                    return;
                }
            // Any mode other than 0, 1 or 2 ends up here, so an unexpected value runs the queued
            // dispatch rather than failing.
            default:
                {
                    File secondFile = this.secondFile;
                    CustomPetActivity.CutoutResult result = this.result;
                    CustomPetActivity.dispatchFullGenerationQueued(activity, file, secondFile, result);
                    return;
                }
        }
    }
}
