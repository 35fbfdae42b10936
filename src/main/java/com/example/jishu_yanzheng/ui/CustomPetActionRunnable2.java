/*
 * Runs one of ten CustomPetActivity static handlers on a captured path, with kind choosing the
 * handler when run is called. Kinds 0 through 8 each name one handler. Any other value, including
 * 9 or a negative number, falls through to forwardShapePreviewPath.
 */
package com.example.jishu_yanzheng.ui;

public final class CustomPetActionRunnable2 implements Runnable {
    /**
     * Fixed at construction; the switch in run gives the mapping.
     */
    public final int kind;
    public final CustomPetActivity activity;
    /**
     * The single string passed to every handler, whichever one kind selects.
     */
    public final String path;

    public CustomPetActionRunnable2(CustomPetActivity activity, String path, int kind) {
        this.kind = kind; this.activity = activity; this.path = path;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: CustomPetActivity.dispatchRedeemCode2(activity, path); break;
            case 1: CustomPetActivity.dispatchImageProcessFailed(activity, path); break;
            case 2: CustomPetActivity.forwardImageProcessFailed(activity, path); break;
            case 3: CustomPetActivity.reportShapePreviewFailure(activity, path); break;
            case 4: CustomPetActivity.dispatchStagedGeneration(activity, path); break;
            case 5: CustomPetActivity.dispatchRedeemCode(activity, path); break;
            case 6: CustomPetActivity.onPendingCancelRetried(activity, path); break;
            case 7: CustomPetActivity.dispatchResumeShapePreview(activity, path); break;
            case 8: CustomPetActivity.forwardResumeFullGenerationJob(activity, path); break;
            default: CustomPetActivity.forwardShapePreviewPath(activity, path);
        }
    }
}
