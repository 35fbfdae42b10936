/*
 * Defers one of four preview-result handlers of the activity until it runs, so a caller can post
 * the pair of activity and result to another thread or queue as a plain Runnable.
 */
package com.example.jishu_yanzheng.ui;

/** Hands a preview result to one of the activity's handlers, chosen by {@code action}. */
public final class CustomPetResultRunnable implements Runnable {
    public final int action;
    public final CustomPetActivity activity;
    public final CustomPetActivity.PreviewResult result;

    public CustomPetResultRunnable(CustomPetActivity activity, CustomPetActivity.PreviewResult result, int action) {
        this.action = action;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        // Codes 0 to 2 pick one handler each. Any other value, whether negative or large, falls to
        // the default and goes to the fast-preview dispatcher.
        switch (action) {
            case 0:
                CustomPetActivity.invokeStartShapePreviewGeneration(activity, result);
                return;
            case 1:
                CustomPetActivity.forwardShapePreviewResult(activity, result);
                return;
            case 2:
                CustomPetActivity.handlePreviewResult(activity, result);
                return;
            default:
                CustomPetActivity.dispatchFastPreviewResult(activity, result);
                return;
        }
    }
}
