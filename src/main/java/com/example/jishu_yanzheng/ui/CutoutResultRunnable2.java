/*
 * Delivers a CustomPetActivity.CutoutResult and an Exception to one of four CustomPetActivity
 * methods picked by the action code.
 */
package com.example.jishu_yanzheng.ui;

public final class CutoutResultRunnable2 implements Runnable {
    public final int action;

    public final CustomPetActivity activity;

    public final CustomPetActivity.CutoutResult result;

    /**
     * Travels beside result; both are stored and forwarded exactly as the creator passed them,
     * null included.
     */
    public final Exception error;

    public CutoutResultRunnable2(CustomPetActivity activity, CustomPetActivity.CutoutResult result, Exception error, int i) {
        this.action = i;
        this.activity = activity;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        // Codes 0, 1 and 2 each have their own handler; 3 and every other value reach
        // dispatchFullGenerationEnqueue.
        switch (this.action) {
            case 0:
                CustomPetActivity.forwardSingleStageFailure50(this.activity, this.result, this.error);
                return;
            case 1:
                CustomPetActivity.dispatchResumeFullGeneration(this.activity, this.result, this.error);
                return;
            case 2:
                CustomPetActivity.forwardQuickOneTapLegacyFailure45(this.activity, this.result, this.error);
                return;
            default:
                CustomPetActivity.dispatchFullGenerationEnqueue(this.activity, this.result, this.error);
                return;
        }
    }
}
