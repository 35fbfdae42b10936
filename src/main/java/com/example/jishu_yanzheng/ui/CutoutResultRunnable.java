/*
 * Hands an activity and a cutout result to one of four static CustomPetActivity methods, chosen by
 * mode, with the same two arguments in every branch.
 */
package com.example.jishu_yanzheng.ui;

public final class CutoutResultRunnable implements Runnable {
    /**
     * Values 0, 1 and 2 map to their own cases, and every other value runs
     * dispatchFullGenerationResult.
     */
    public final int mode;
    public final CustomPetActivity activity;
    public final CustomPetActivity.CutoutResult result;

    public CutoutResultRunnable(CustomPetActivity activity, CustomPetActivity.CutoutResult result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CustomPetActivity.dispatchSingleStageGeneration(activity, result);
                return;
            case 1:
                CustomPetActivity.resumeFullGenerationJobBridge(activity, result);
                return;
            case 2:
                CustomPetActivity.forwardQuickOneTapLegacyGeneration43(activity, result);
                return;
            default:
                CustomPetActivity.dispatchFullGenerationResult(activity, result);
                return;
        }
    }
}
