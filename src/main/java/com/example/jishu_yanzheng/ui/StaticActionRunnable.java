/*
 * Runs one of fifteen static, argument-free methods selected by kind. No object references are
 * held, so instances carry no state beyond the code and can be shared or reused freely. The calls
 * span preview players, the interaction sheet and three activities, so this one class supplies the
 * no-argument callbacks they schedule.
 */
package com.example.jishu_yanzheng.ui;

public final class StaticActionRunnable implements Runnable {
    public final int kind;

    public StaticActionRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kinds 0 through 13 map to named methods. Kind 14 and any value outside 0 to 14 run
        // runActionPreview. For example, kind 9 calls CustomPetDetailActivity.runIdleTask().
        switch (kind) {
            case 0:
                GalleryPublicationPreview.Player.gifNoop();
                break;
            case 1:
                GalleryPublicationPreview.Player.clipNoop();
                break;
            case 2:
                GalleryPublicationPreview.Player.imageNoopB();
                break;
            case 3:
                GalleryPublicationPreview.Player.imageNoopA();
                break;
            case 4:
                GalleryPublicationPreview$Player$1.readyNoopA();
                break;
            case 5:
                GalleryPublicationPreview$Player$1.readyNoopB();
                break;
            case 6:
                PetInteractionPreviewSheet.doNothing();
                break;
            case 7:
                CustomPetActivity.autoAddGeneratedPetAndReturn2();
                break;
            case 8:
                CustomPetActivity.forwardAutoAddGeneratedPetAndReturn();
                break;
            case 9:
                CustomPetDetailActivity.runIdleTask();
                break;
            case 10:
                GalleryPetDetailActivity.runLegacyIdleFrame();
                break;
            case 11:
                GalleryPetDetailActivity.runLegacyExpression();
                break;
            case 12:
                GalleryPetDetailActivity.runPublicationMediaStep();
                break;
            case 13:
                GalleryPetDetailActivity.runPendingStep();
                break;
            default:
                GalleryPetDetailActivity.runActionPreview();
                break;
        }
    }
}
