/*
 * Turns each preview sheet step into a Runnable bound to a single sheet instance, so posting a
 * step needs only the sheet and a code.
 */
package com.example.jishu_yanzheng.ui;

/** Runs one of the preview sheet callbacks, chosen by {@code action}. */
public final class PreviewSheetRunnable implements Runnable {
    /**
     * Chosen by the caller. Codes 0 to 11 select a named step, and every other value, not only 12,
     * runs finishPreview.
     */
    public final int action;
    public final PetInteractionPreviewSheet sheet;

    public PreviewSheetRunnable(PetInteractionPreviewSheet sheet, int action) {
        this.action = action;
        this.sheet = sheet;
    }

    @Override
    public final void run() {
        // Each branch passes only the sheet, so any data a step needs must already be held by the
        // sheet when the runnable runs, not when it is created.
        switch (action) {
            case 0:
                PetInteractionPreviewSheet.refreshPreviewState(sheet);
                return;
            case 1:
                PetInteractionPreviewSheet.startPreviewPlayback(sheet);
                return;
            case 2:
                PetInteractionPreviewSheet.stopPreviewPlayback(sheet);
                return;
            case 3:
                PetInteractionPreviewSheet.showPreviewLoading(sheet);
                return;
            case 4:
                PetInteractionPreviewSheet.hidePreviewLoading(sheet);
                return;
            case 5:
                PetInteractionPreviewSheet.updatePreviewFrame(sheet);
                return;
            case 6:
                PetInteractionPreviewSheet.dismissSheet(sheet);
                return;
            case 7:
                PetInteractionPreviewSheet.resetPreview(sheet);
                return;
            case 8:
                PetInteractionPreviewSheet.showPreviewError(sheet);
                return;
            case 9:
                PetInteractionPreviewSheet.applyPreviewResult(sheet);
                return;
            case 10:
                PetInteractionPreviewSheet.scheduleNextFrame(sheet);
                return;
            case 11:
                PetInteractionPreviewSheet.releasePreview(sheet);
                return;
            default:
                PetInteractionPreviewSheet.finishPreview(sheet);
                return;
        }
    }
}
