/*
 * Lets the custom pet screen queue any of its no-argument steps as a Runnable. Each instance
 * stores the activity and a kind code, and run calls the static CustomPetActivity method chosen by
 * that code, with the activity as its only argument.
 */
package com.example.jishu_yanzheng.ui;

// Runs one of the custom pet screen tasks, selected by kind.
public final class CustomPetActivityTask implements Runnable {
    /**
     * Fixed when the task is posted; callers pick the step by number, so renumbering a case
     * changes what existing call sites run.
     */
    public final int kind;
    /**
     * Passed to every step; the task holds it strongly until the task has run and been released.
     */
    public final CustomPetActivity activity;

    public CustomPetActivityTask(CustomPetActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0 to 19 each name one step; every other value, including 20 and negatives, falls
        // to openImagePickerBridge.
        switch (kind) {
            case 0 -> CustomPetActivity.forwardRedeemCode94(activity);
            case 1 -> CustomPetActivity.forwardRequestStagedGeneration81(activity);
            case 2 -> CustomPetActivity.onRedeemCodeComplete(activity);
            case 3 -> CustomPetActivity.invokeShowRedeemCodeDialog(activity);
            case 4 -> CustomPetActivity.forwardRequestStagedGeneration82(activity);
            case 5 -> CustomPetActivity.refreshPetSelectorShelf(activity);
            case 6 -> CustomPetActivity.relayGenerationFailedCleanup(activity);
            case 7 -> CustomPetActivity.runSingleStageGenerationTask(activity);
            case 8 -> CustomPetActivity.dispatchRestoreQuickOneTapCard(activity);
            case 9 -> CustomPetActivity.dispatchDuplicateDelivery(activity);
            case 10 -> CustomPetActivity.forwardCandidatesComplete(activity);
            case 11 -> CustomPetActivity.forwardCandidateTileHeights(activity);
            case 12 -> CustomPetActivity.relayFullGenerationStart(activity);
            case 13 -> CustomPetActivity.forwardResumeShapePreviewJob(activity);
            case 14 -> CustomPetActivity.invokeFinalizeDelete(activity);
            case 15 -> CustomPetActivity.forwardEnqueueFullGeneration(activity);
            case 16 -> CustomPetActivity.invokePollEmotionBackgroundUpgrade(activity);
            case 17 -> CustomPetActivity.invokePollPreviewJob(activity);
            case 18 -> CustomPetActivity.finalizeAddGeneratedPetBridge(activity);
            case 19 -> CustomPetActivity.invokeRequestStagedGenerationFromPreview(activity);
            default -> CustomPetActivity.openImagePickerBridge(activity);
        }
    }
}
